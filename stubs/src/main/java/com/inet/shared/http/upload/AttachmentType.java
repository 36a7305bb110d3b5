package com.inet.shared.http.upload;

/** Stand-in for the host server (not part of the plug-ins): the kind of an attachment. */
public enum AttachmentType {
    Attachment, Embedded
}
