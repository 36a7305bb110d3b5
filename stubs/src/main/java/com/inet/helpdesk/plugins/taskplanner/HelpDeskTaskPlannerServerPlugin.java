package com.inet.helpdesk.plugins.taskplanner;

import com.inet.classloader.I18nMessages;

/** Stand-in for the host server (not part of the plug-ins): the help desk's task planner plug-in, here only its messages. */
public class HelpDeskTaskPlannerServerPlugin {

    public static final I18nMessages MSG = new I18nMessages( "com.inet.helpdesk.plugins.taskplanner.i18n.LanguageResources", HelpDeskTaskPlannerServerPlugin.class );
}
