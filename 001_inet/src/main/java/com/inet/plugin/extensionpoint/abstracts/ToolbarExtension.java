package com.inet.plugin.extensionpoint.abstracts;

/**
 * An Extension to represent buttons that should be added to the toolbar.
 */
public abstract class ToolbarExtension extends ActionExtension
{
    /**
     * Key for the action list provider class in the action properties.
     * 
     * @see ActionExtension#getActionProperties
     */
    public static final String KEY_ACTION_LIST_PROVIDER = "actionListProviderClass";

    /**
     * '\0' means no shortcut, and it is the value until setKey is called.
     */
    private char key = '\0';
    /**
     * Set once, and not necessarily unique, so it cannot be used on its own as a lookup key.
     */
    private final String customId;

    /**
     * Defines an {@link ToolbarExtension}.
     * 
     * @param extensionID
     *            the extensionID
     * @param actionClass
     *            The implemented Action class, this class must be a subclass of AbstractAction.
     * @param customId
     *            custom id to identify the extension. Not necessarily unique.
     * @param text
     *            text that should be shown as label for the action.
     * @param iconPath
     *            path to an icon which should be shown with the text
     */
    public ToolbarExtension(String extensionID, String actionClass, String customId, String text, String iconPath)
    {
        super( extensionID, actionClass, text, iconPath );
        this.customId = customId;
    }

    /**
     * Add actionListProviderClass as propertie to the action. This class is used to determine the expansion items for
     * the button.
     * <p>
     * See {@link ActionExtension#getActionProperties()} and
     * {@link ToolbarExtension#KEY_ACTION_LIST_PROVIDER}.
     * </p>
     * 
     * @param actionListProviderClass
     *            the class to determine the expansion actions
     */
    public void setActionListProviderClass( String actionListProviderClass )
    {
        // Stored in the shared action properties, so it also appears in getActionProperties and
        // replaces any earlier value. Passing null throws a NullPointerException from Properties.
        addActionProperty( KEY_ACTION_LIST_PROVIDER, actionListProviderClass );
    }

    /**
     * Return the value of the actionListProviderClass propertie
     * <p>
     * See {@link ActionExtension#getActionProperties()} and
     * {@link ToolbarExtension#KEY_ACTION_LIST_PROVIDER}.
     * </p>
     * <p>
     * The action list provider class is used to determine the expansion items for the button.
     * </p>
     * 
     * @return the action list provider class. It may be <code>null</code>.
     */
    public String getActionListProviderClass()
    {
        // Null when the property was never set, including when no properties were added at all.
        return getActionProperties().getProperty( KEY_ACTION_LIST_PROVIDER );
    }

    /**
     * Returns the id of the custom toolbar button.
     *
     * @return The custom id.
     */
    public String getCustomId()
    {
        return this.customId;
    }

    /**
     * Key that shall be bound to the action in the component which displays the extension.
     * 
     * @return key code for the menu shortcut or '\0' for no shortcut
     */
    public char getKey()
    {
        return this.key;
    }

    /**
     * Sets the key that shall be bound to the action in the component which displays the extension.
     * 
     * @param key
     *            the key to set
     */
    public void setKey( char key )
    {
        this.key = key;
    }
}
