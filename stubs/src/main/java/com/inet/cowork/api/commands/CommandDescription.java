package com.inet.cowork.api.commands;

/**
 * Stand-in for the host's description of one chat command: its syntax and what it does.
 */
public class CommandDescription
{
    private final String syntax;

    private final String description;

    /**
     * @param syntax the syntax, e.g. "gpt &lt;text&gt;"
     * @param description what the command does
     */
    public CommandDescription( String syntax, String description )
    {
        this.syntax = syntax;
        this.description = description;
    }

    public String getSyntax()
    {
        return syntax;
    }

    public String getDescription()
    {
        return description;
    }
}
