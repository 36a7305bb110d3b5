package com.inet.config.structure.model;

/** Stand-in for the host server (not part of the plug-ins): what a page does with a property when a condition holds. */
public record ConfigConditionAction( Action action, String key, ConfigCondition condition ) {

    public enum Action {
        Enable, Disable, Show, Hide
    }
}
