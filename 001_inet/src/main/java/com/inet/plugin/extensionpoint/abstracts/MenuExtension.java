package com.inet.plugin.extensionpoint.abstracts;

/**
 * Base extension for all menu related extension.
 */
public abstract class MenuExtension extends ActionExtension
{

    /**
     * Null until setGroup is called.
     */
    private String group;

    private String[] menuPath;

    /**
     * Not called from the shown code. It passes null for the ID, class, text and icon.
     */
    @SuppressWarnings("unused")
    private MenuExtension()
    {
        super( null, null, null, null );
    }

    /**
     * Defines an {@link MenuExtension}.
     *
     * @param extensionID
     *            the extensionID
     * @param actionClass
     *            The implemented Action class, this class must be a subclass of AbstractAction.
     * @param text
     *            text that should be shown as label for the action.
     * @param iconPath
     *            path to an icon which should be shown with the text
     */
    public MenuExtension(String extensionID, String actionClass, String text, String iconPath)
    {
        super( extensionID, actionClass, text, iconPath );
    }

    /**
     * Sets a group which needs to be added to the menu.
     *
     * @param group
     *            the group name
     */
    public void setGroup(String group)
    {
        this.group = group;
    }

    /**
     * Sets the path where the menu item needs to be added, one array element per menu level.
     *
     * @param menuPath
     *            array of menu path.
     */
    public void setMenuPath(String[] menuPath)
    {
        // The array is kept as given, not copied. Its first element is the top menu level.
        this.menuPath = menuPath;

    }

    /**
     * Returns the name of a group which needs to be part of a menu.
     *
     * @return the group name
     */
    public String getGroup()
    {
        return this.group;
    }

    /**
     * Returns an array of the menu path.
     *
     * @return the menu path
     */
    public String[] getMenuPath()
    {
        // Returns the stored array itself, or null if setMenuPath was never called.
        return this.menuPath;
    }
}
