/*
 * Holds a team's channel list as parsed JSON, with each channel kept as a map whose "displayName"
 * and "channelId" entries are read through typed getters. Private constructors block instantiation
 * from other classes.
 */
package com.inet.plugin.taskplanner.cowork.server.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Java representation of the json data of the channels of a team
 */
@JsonData
public class CoWorkChannels extends ArrayList<CoWorkChannels.CoWorkChannel> {

    private CoWorkChannels() {
    }

    @JsonData
    public static class CoWorkChannel extends HashMap<String, Object> {

        private CoWorkChannel() {
        }

        public String getDisplayName() {
            return (String)get("displayName");
        }

        public GUID getChannelId() {
            // The stored channel id string is turned into a GUID on every call; it is not cached.
            return GUID.valueOf((String)get("channelId"));
        }
    }
}
