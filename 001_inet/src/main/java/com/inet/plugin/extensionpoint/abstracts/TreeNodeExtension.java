package com.inet.plugin.extensionpoint.abstracts;

/**
 * Extension to add new nodes to a tree node. The implementation class will be notified for events on the tree node and
 * the client will receive this responses.
 */
public abstract class TreeNodeExtension extends AbstractExtension implements IconExtension
{

    /**
     * All fields are final and fixed by the constructor.
     */
    private final String rpcCommand;

    private final String text;

    private final String iconPath;

    /**
     * Used as the tooltip text and may be null.
     */
    private final String description;

    /**
     * Creates a new Extension.
     *
     * @param extensionID
     *            the extension id
     * @param rpcCommand
     *            the rpc command which is passed to your extension class.
     * @param text
     *            The text of the node. May be <code>null</code>.
     * @param description
     *            A description for the tooltip text. May be <code>null</code>.
     * @param iconPath
     *            the path to the icon of the node. May be <code>null</code>.
     */
    public TreeNodeExtension(String extensionID, String rpcCommand, String text, String description, String iconPath)
    {
        // The parameters come in the order text, description, iconPath, which differs from the
        // order of the fields. Check call sites when changing them.
        super( extensionID );
        this.rpcCommand = rpcCommand;
        this.text = text;
        this.description = description;
        this.iconPath = iconPath;
    }

    /**
     * Returns the path to the icon.
     *
     * @return the path. May be <code>null</code>.
     */
    @Override
    public String getIconPath()
    {
        return this.iconPath;
    }

    /**
     * Returns the command which will be send to your extension class.
     *
     * @return the command.
     */
    public String getRpcCommand()
    {
        return this.rpcCommand;
    }

    /**
     * Returns the text of the node.
     *
     * @return the text. May be <code>null</code>.
     */
    public String getText()
    {
        return this.text;
    }

    /**
     * Returns the description of the node.
     *
     * @return the description. May be <code>null</code>.
     */
    public String getDescription()
    {
        return this.description;
    }
}
