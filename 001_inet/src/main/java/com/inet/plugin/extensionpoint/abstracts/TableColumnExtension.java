package com.inet.plugin.extensionpoint.abstracts;

/**
 * Extension for a table column definition.
 */
public abstract class TableColumnExtension extends AbstractExtension
{

    /**
     * Only a class name. Nothing here checks that it is an AbstractColumnDefinition.
     */
    private String columnDefinitionClass;

    private String headerString;

    /**
     * May be null, in which case the header shows only text.
     */
    private String headerImageName;

    /**
     * Creates a new Extension.
     * 
     * @param extensionID
     *            the extensionID
     * @param columnDefinitionClass
     *            The implemented AbstractColumnDefinition class, this class must be a subclass of
     *            AbstractColumnDefinition.
     * @param headerString
     *            the string that will be shown as a header for this table column.
     * @param headerImageName
     *            the name of an image shown as the header.
     */
    public TableColumnExtension(String extensionID, String columnDefinitionClass, String headerString, String headerImageName)
    {
        super( extensionID );
        this.columnDefinitionClass = columnDefinitionClass;
        this.headerString = headerString;
        this.headerImageName = headerImageName;
    }

    /**
     * Select which class implements the column definition behavior
     * 
     * @return the name of the column definition class
     */
    public String getExtensionClass()
    {
        // Despite its name, this getter returns the column definition class.
        return columnDefinitionClass;
    }

    /**
     * Entry for the text column in the table header
     * 
     * @return the display string
     */
    public String getHeaderDisplayString()
    {
        return this.headerString;
    }

    /**
     * returns the resource name for image found in the table header. If null is returned just a text is used for header
     * 
     * @return resource name of an image
     */
    public String getHeaderImageName()
    {
        return this.headerImageName;
    }
}
