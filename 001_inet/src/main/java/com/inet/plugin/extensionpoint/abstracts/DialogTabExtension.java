package com.inet.plugin.extensionpoint.abstracts;

/**
 * Extension for a configuration dialog tab panel.
 */
public abstract class DialogTabExtension extends AbstractExtension
{

    /**
     * Set once. Nothing here checks that the class extends IDialogTab.
     */
    private final String dialogTabClass;

    /**
     * Creates a new Extension.
     *
     * @param extensionID
     *            the extension id
     * @param dialogTabClass
     *            the subclass name extending {@link IDialogTab}
     */
    public DialogTabExtension(String extensionID, String dialogTabClass)
    {
        super( extensionID );
        this.dialogTabClass = dialogTabClass;
    }

    /**
     * Returns the class name which extends {@link IDialogTab}.
     *
     * @return the class name
     */
    public String getDialogTabClass()
    {
        return dialogTabClass;
    }
}
