package com.inet.setupwizard.api;

/** Stand-in for the host server (not part of the plug-ins): supplies the message shown while a step runs. */
@FunctionalInterface
public interface InfoMessageGetter {
    String getMessage();
}
