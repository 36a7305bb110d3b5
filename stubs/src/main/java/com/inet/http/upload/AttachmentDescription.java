package com.inet.http.upload;

import com.inet.annotations.JsonData;
import com.inet.shared.http.upload.AttachmentType;

/** Stand-in for the host server (not part of the plug-ins): the description of an uploaded attachment. */
@JsonData
public class AttachmentDescription {

    private String name;

    private long lastModified;

    private AttachmentType type;

    private AttachmentDescription() {
    }

    public AttachmentDescription( String name, long lastModified, AttachmentType type ) {
        this.name = name;
        this.lastModified = lastModified;
        this.type = type;
    }

    public String getName() {
        return name;
    }
}
