package com.inet.plugin.extensionpoint.abstracts;

/**
 * Extension for an additional tab item which will be shown in every info panel. The extension class needs to be a
 * {@link IAdditionalDataPanel}
 */
public class AdditionalDataPanelExtension extends CreateInstanceExtension
{

    /**
     * Creates a new Extension.
     *
     * @param extensionID
     *            the id
     * @param className
     *            The class that should be instantiated as an Additional Data Panel, this class must be a subclass of
     *            {@link IAdditionalDataPanel}.
     */
    public AdditionalDataPanelExtension(String extensionID, String className)
    {
        // Only passes the values on. Nothing here checks that the class implements
        // IAdditionalDataPanel.
        super( extensionID, className );
    }

}
