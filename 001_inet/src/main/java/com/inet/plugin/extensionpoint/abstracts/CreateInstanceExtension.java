package com.inet.plugin.extensionpoint.abstracts;

/**
 * Extension to provide an instantiable class.
 */
public class CreateInstanceExtension extends AbstractExtension
{

    /**
     * Only a name. This class neither loads nor validates it.
     */
    private String className;

    /**
     * Not called from the shown code. It leaves both the extension ID and className null.
     */
    @SuppressWarnings("unused")
    private CreateInstanceExtension()
    {
        super( null );
    }

    /**
     * Creates a new Extension.
     *
     * @param extensionID
     *            the id
     * @param className
     *            The class that should be instantiated, this class must be a subclass of {@link Object}.
     */
    public CreateInstanceExtension(String extensionID, String className)
    {
        super( extensionID );
        this.className = className;
    }

    /**
     * Returns the class which should be instantiable.
     *
     * @return the class.
     */
    public String getClassToInstanciate()
    {
        return className;
    }
}
