package com.inet.taskplanner.server.api.field;

import java.util.List;

import com.inet.taskplanner.server.api.DataEntry;

/** Stand-in for the host server (not part of the plug-ins): fills the value lists of select fields. */
public interface TaskFieldListGenerator {

    List<DataEntry> getEntriesFor( String fieldName );

    List<DataEntry> getEntriesFor( String fieldName, String filter, String currentValue );

    List<Field> generateFilterableFieldList();
}
