package com.inet.taskplanner.server.api.common;

import java.net.URL;
import java.util.List;

import com.inet.taskplanner.server.api.field.Field;

/** Stand-in for the host server (not part of the plug-ins): what the task planner shows of an extension: title, description, icon, category and fields. */
public class AbstractInfo {

    private final String extensionName;

    private final String displayName;

    private final String description;

    private final URL icon;

    private final String category;

    private final List<Field> fields;

    public AbstractInfo( String extensionName, String displayName, String description, URL icon, String category, List<Field> fields ) {
        this.extensionName = extensionName;
        this.displayName = displayName;
        this.description = description;
        this.icon = icon;
        this.category = category;
        this.fields = fields;
    }

    public String getExtensionName() {
        return extensionName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDescription() {
        return description;
    }

    public String getCategory() {
        return category;
    }

    public List<Field> getFields() {
        return fields;
    }
}
