package com.inet.taskplanner.server.api.job;

import java.util.List;

import com.inet.taskplanner.server.api.field.Field;

/** Stand-in for the host server (not part of the plug-ins): the fields of a job's condition. */
public record ConditionInfo( List<Field> fields ) {
}
