package com.inet.setupwizard.api;

/** Stand-in for the host server (not part of the plug-ins): the order of a setup step; lower values run first. */
public record SetupStepPriority( int value ) {
}
