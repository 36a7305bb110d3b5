package com.inet.setupwizard.api;

/** Stand-in for the host server (not part of the plug-ins): the unique key of a setup step. */
public record StepKey( String key ) {
}
