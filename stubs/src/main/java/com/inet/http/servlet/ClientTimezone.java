package com.inet.http.servlet;

import java.util.TimeZone;

/**
 * Stand-in for the host's time zone of the current client: the time zone of this machine.
 */
public class ClientTimezone {

    /**
     * @return the time zone of the current client
     */
    public static TimeZone getTimeZone() {
        return TimeZone.getDefault();
    }
}
