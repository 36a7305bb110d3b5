/*
 * Holds the team list as parsed JSON, with each team kept as a map whose "displayName" and "id"
 * entries are read through typed getters. Private constructors block instantiation from other
 * classes.
 */
package com.inet.plugin.taskplanner.cowork.server.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Java representation of the json data of the teams
 */
@JsonData
public class CoWorkTeams extends ArrayList<CoWorkTeams.CoWorkTeam> {

    private CoWorkTeams() {
    }

    @JsonData
    public static class CoWorkTeam extends HashMap<String, Object> {

        private CoWorkTeam() {
        }

        public String getDisplayName() {
            return (String)get("displayName");
        }

        public GUID getId() {
            // The "id" string is parsed into a GUID on each call, and the result is used to
            // request the team's channels.
            return GUID.valueOf((String)get("id"));
        }
    }
}
