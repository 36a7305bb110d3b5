package com.inet.plugin.ai;

import com.inet.permissions.Permission;

/**
 * The permissions of the AI plug-in.
 */
public class AIPermissions
{

    /**
     * The right to use the AI, e.g. through the web API.
     */
    public static final Permission USE_AI = Permission.valueOfExistingOrCreate( "ai" );

    /**
     * The same permission under the name the help registration uses.
     */
    public static final Permission AI = USE_AI;

    private AIPermissions()
    {
    }
}
