package com.inet.helpdesk.plugins.taskplanner.server;

import com.inet.id.GUID;
import com.inet.taskplanner.server.api.field.TextField;

/** Stand-in for the host server (not part of the plug-ins): the help desk placeholders a task form offers. */
public class HDPlaceholders {

    /** Offers the ticket placeholders in the field's picker; the stand-in has no picker, so nothing changes. */
    public static void setPlaceholderDynamicallyForTextFieldInAction( GUID group, TextField field ) {
    }
}
