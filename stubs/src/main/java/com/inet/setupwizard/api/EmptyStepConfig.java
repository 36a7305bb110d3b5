package com.inet.setupwizard.api;

/** Stand-in for the host server (not part of the plug-ins): the configuration of a step that needs none. */
public class EmptyStepConfig {
}
