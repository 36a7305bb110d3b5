package com.inet.plugin.extensionpoint.abstracts;

/**
 * Extension for an additional component block which is shown inside the info panel to add more functionality. The
 * extension class needs to be a {@link JComponent}. This class will be added below any other components.
 */
public class AdditionalComponentsExtension extends CreateInstanceExtension
{
    /**
     * Creates a new Extension.
     *
     * @param extensionID
     *            the extensionID
     * @param className
     *            The class that should be instantiated as an Additional Component, this class must be a subclass of
     *            {@link JComponent}.
     */
    public AdditionalComponentsExtension(String extensionID, String className)
    {
        // Only passes the values on. Nothing here checks that the class is a JComponent, so a
        // wrong type goes unnoticed in this class.
        super( extensionID, className );
    }
}
