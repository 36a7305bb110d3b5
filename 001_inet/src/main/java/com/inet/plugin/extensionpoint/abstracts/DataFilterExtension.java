package com.inet.plugin.extensionpoint.abstracts;

/**
 * Extension to filter data of a table.
 */
public abstract class DataFilterExtension extends AbstractExtension
{

    private int type;

    /**
     * Null means the filter matches all values. The array is kept by reference, not copied.
     */
    private int[] values;

    /**
     * Creates a new Extension.
     *
     * @param extensionID
     *            the id
     * @param type
     *            mapping between Java types and SQL types
     * @param values
     *            array of values
     * @see java.sql.Types
     */
    public DataFilterExtension(String extensionID, int type, int[] values)
    {
        super( extensionID );
        this.type = type;
        this.values = values;
    }

    /**
     * Returns the type of this filter
     *
     * @return type, mapping between Java types and SQL types
     * @see java.sql.Types
     */
    public int getType()
    {
        return type;
    }

    /**
     * The array of values this filter matches to, null means all values
     *
     * @return array of values
     */
    public int[] getValues()
    {
        // Returns the stored array itself, so changing it changes the filter.
        return values;
    }
}
