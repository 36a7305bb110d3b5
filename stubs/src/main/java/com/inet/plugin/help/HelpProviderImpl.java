package com.inet.plugin.help;

import com.inet.permissions.Permission;

/** Stand-in for the host server (not part of the plug-ins): a help section that needs one of the given permissions. */
public class HelpProviderImpl {

    private final String helpKey;

    private final int helpId;

    private final Permission[] permissions;

    public HelpProviderImpl( String helpKey, int helpId, Permission... permissions ) {
        this( helpKey, helpId, false, permissions );
    }

    public HelpProviderImpl( String helpKey, int helpId, boolean inRootOnly, Permission... permissions ) {
        this.helpKey = helpKey;
        this.helpId = helpId;
        this.permissions = permissions;
    }

    public String getHelpKey() {
        return helpKey;
    }

    /** @return true if the page is shown to the current user: he has one of the permissions (or none is needed) */
    public boolean isVisible( HelpPage helpPage ) {
        if( permissions.length == 0 ) {
            return true;
        }
        for( Permission permission : permissions ) {
            if( com.inet.permissions.SystemPermissionChecker.checkAccess( permission ) ) {
                return true;
            }
        }
        return false;
    }
}
