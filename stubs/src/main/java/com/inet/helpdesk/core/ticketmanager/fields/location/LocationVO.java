package com.inet.helpdesk.core.ticketmanager.fields.location;

/** Stand-in for the helpdesk plug-in of the host server: a location (organization) of users. */
public class LocationVO {

    private final int id;

    private final String displayValue;

    public LocationVO( int id, String displayValue, String description, String color, String icon, int sortOrder, boolean deleted ) {
        this.id = id;
        this.displayValue = displayValue;
    }

    public int getId() {
        return id;
    }

    public String getDisplayValue() {
        return displayValue;
    }
}
