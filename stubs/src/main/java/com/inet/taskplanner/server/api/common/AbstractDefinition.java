package com.inet.taskplanner.server.api.common;

import java.util.HashMap;
import java.util.Map;

import com.inet.id.GUID;

/** Stand-in for the host server (not part of the plug-ins): the stored definition of a task part: the extension's name and its properties. */
public abstract class AbstractDefinition {

    private final String extensionName;

    private final Map<String, String> properties;

    protected AbstractDefinition( String extensionName, Map<String, String> properties ) {
        this.extensionName = extensionName;
        this.properties = properties == null ? new HashMap<>() : new HashMap<>( properties );
    }

    private GUID uid;

    /** @return the id of this part within its task, null if none was given */
    public GUID getUid() {
        return uid;
    }

    public void setUid( GUID uid ) {
        this.uid = uid;
    }

    public String getExtensionName() {
        return extensionName;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public String getProperty( String key ) {
        return properties.get( key );
    }

    public void setProperty( String key, String value ) {
        properties.put( key, value );
    }
}
