package com.inet.plugin.extensionpoint.abstracts;

import java.util.Properties;

/**
 * Base extension class for all Actions.
 */
public abstract class ActionExtension extends AbstractExtension implements IconExtension
{
    /**
     * Key for the selectable flag in the action properties.
     * @see ActionExtension#getActionProperties
     */
    public static final String KEY_SELECTABLE = "selectableAction";

    /**
     * Stored only as a class name. Nothing here loads it or checks that it is an AbstractAction.
     */
    private String actionClass;

    private String text;
    private String iconPath;
    private String toolTipMessage;
    private String actionCommand;
    /**
     * False unless setSelectable is called.
     */
    private boolean selectable;

    /**
     * Stays null until the first addActionProperty call creates it.
     */
    private Properties actionProperties;

    /**
     * Not called from the shown code. It leaves the ID, class, text and icon null.
     */
    @SuppressWarnings("unused")
    private ActionExtension()
    {
        super( null );
    }

    /**
     * Defines an {@link ActionExtension}.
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
    public ActionExtension(String extensionID, String actionClass, String text, String iconPath)
    {
        super( extensionID );
        this.actionClass = actionClass;
        this.text = text;
        this.iconPath = iconPath;
    }

    /**
     * Sets the tooltip which will be shown for the button.
     *
     * @param toolTipMessage
     *            The tooltip as a simple text
     */
    public void setToolTip(String toolTipMessage)
    {
        this.toolTipMessage = toolTipMessage;
    }

    /**
     * Set the action command that should be set for the action.
     *
     * @param actionCommand
     *            the action command
     */
    public void setActionCommand(String actionCommand)
    {
        this.actionCommand = actionCommand;
    }

    /**
     * Set this flag if the action should be used as toggle button to indicate a state.
     *
     * @param selectable
     *            true to indicate a state, false to show it normal
     */
    public void setSelectable(boolean selectable)
    {
        this.selectable = selectable;
    }

    /**
     * Returns the implemented action class, this class needs to be a subclass of AbstractAction.
     *
     * @return the action class
     */
    public String getActionClass()
    {
        return actionClass;
    }

    /**
     * Returns the text that should be shown as label for the menu entry.
     *
     * @return the text
     */
    public String getText()
    {
        return text;
    }

    /**
     * Returns the path to an icon that should be shown for the menu entry.
     *
     * @return the icon path
     */
    @Override
    public String getIconPath()
    {
        return iconPath;
    }

    /**
     * Returns the tooltip.
     *
     * @return The tooltip
     */
    public String getToolTipMessage()
    {
        return toolTipMessage;
    }

    /**
     * Returns the action command.
     *
     * @return The action command
     */
    public String getActionCommand()
    {
        return actionCommand;
    }

    /**
     * Returns whether the action is selectable or not.
     *
     * @return true if the action is selectable, false if not.
     */
    public boolean isSelectable()
    {
        return selectable;
    }

    /**
     * Add a propertie to the action which can be used for internal configuration.
     *
     * @param key The unique key of the propertie.
     * @param value The value of the propertie.
     * @see ActionExtension#getActionProperties
     */
    public void addActionProperty( String key, String value )
    {
        if( actionProperties == null )
        {
            actionProperties = new Properties();
        }
        // Properties rejects a null key or null value with a NullPointerException. A repeated key
        // replaces the earlier value.
        actionProperties.setProperty( key, value );
    }

    /**
     * Return all properties added with {@link #addActionProperty}.
     *
     * @return the properties, an empty object if none were added.
     */
    public Properties getActionProperties()
    {
        // If nothing was added, a new empty object is returned that is not stored, so writes to it
        // are lost. Otherwise the live object is returned and writes to it take effect.
        return actionProperties != null ? actionProperties : new Properties();
    }
}
