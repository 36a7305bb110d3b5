package com.inet.setupwizard.basicsteps;

import com.inet.setupwizard.api.SetupStep;

/** Stand-in for the host server (not part of the plug-ins): waits until the user manager is ready; here it always is. */
public class UserManagerWait {

    public static void waitForUserManagerVeto( Object progressListener, SetupStep<?> step ) {
        // the user manager of the stand-in is ready from the start
    }
}
