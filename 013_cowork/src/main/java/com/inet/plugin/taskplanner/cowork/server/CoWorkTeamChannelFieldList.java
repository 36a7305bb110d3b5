/*
 * Builds the choices for the "teamChannel" task field by fetching every team from CoWorkClient,
 * then each team's channels, sorting both by display name without regard to case and emitting one
 * entry per team and channel pair. An optional search narrows the entries by a case-insensitive
 * substring match on the "Team - Channel" text. A non-empty stored value that matches no entry's
 * key or text is kept by adding it as an entry of its own.
 */
package com.inet.plugin.taskplanner.cowork.server;

import static com.inet.lib.util.StringFunctions.isEmpty;

import com.inet.plugin.taskplanner.cowork.TaskPlannerCoWorkMessageServerPlugin;
import com.inet.plugin.taskplanner.cowork.server.data.CoWorkChannels.CoWorkChannel;
import com.inet.plugin.taskplanner.cowork.server.data.CoWorkTeams;
import com.inet.plugin.taskplanner.cowork.server.data.CoWorkTeams.CoWorkTeam;
import com.inet.taskplanner.server.api.DataEntry;
import com.inet.taskplanner.server.api.field.Field;
import com.inet.taskplanner.server.api.field.TaskFieldListGenerator;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Field list generator for all team channels from their Teams
 */
public class CoWorkTeamChannelFieldList implements TaskFieldListGenerator {

    @Override
    public @Nullable List<DataEntry> getEntriesFor(String fieldName) {
        // Only the lookup that takes a search and a current value is supported; the single-name
        // form always throws.
        throw new UnsupportedOperationException("Use getEntriesFor( String fieldType, String filter ) instead.");
    }

    @Override
    public @Nullable List<DataEntry> getEntriesFor(String fieldName, String search, String value) {
        if (!"teamChannel".equals(fieldName)) {
            return null;
        }
        List<DataEntry> result = new ArrayList<>();

        if (!isEmpty(search)) {
            search = search.toLowerCase();
        }
        CoWorkTeams teams = null;
        try {
            teams = CoWorkClient.getTeams();
        } catch (Throwable t) {
            TaskPlannerCoWorkMessageServerPlugin.LOGGER.error(t);
        }
        // A failed team fetch returns null, not an empty list, so even a stored value is not
        // echoed back.
        if (teams == null) {
            return null;
        }
        teams.sort((a, b) -> a.getDisplayName().compareToIgnoreCase(b.getDisplayName()));
        boolean foundVal = false;
        for (CoWorkTeam team : teams) {

            List<CoWorkChannel> channels = null;
            try {
                channels = CoWorkClient.getChannels(team.getId());
            } catch (Throwable t) {
                TaskPlannerCoWorkMessageServerPlugin.LOGGER.error(t);
            }
            // A team whose channel fetch fails is skipped while the remaining teams are still
            // listed.
            if (channels == null) {
                continue;
            }

            channels.sort((a, b) -> a.getDisplayName().compareToIgnoreCase(b.getDisplayName()));
            for (CoWorkChannel channel : channels) {
                String text = team.getDisplayName() + " - " + channel.getDisplayName();
                if (!isEmpty(search) && !text.toLowerCase().contains(search)) {
                    continue;
                }
                // The key joins both ids with a dash, so team id A and channel id B give "A-B",
                // while the shown text reads like "Sales - General".
                String key = team.getId().toString() + "-" + channel.getChannelId().toString();
                result.add(new DataEntry(key, text, null, 0));
                // The current value is compared with the entry key and with the shown text.
                if (!isEmpty(value) && (value.equals(key) || value.equals(text))) {
                    foundVal = true;
                }
            }
        }
        if (!foundVal && !isEmpty(value)) {
            // Inserted at index 0 so a stored value that no current channel matches stays
            // selectable and appears first.
            result.add(0, new DataEntry(value, value, null, 0));
        }

        // An empty result, such as when the search matches nothing and no value was given, is
        // reported as null.
        return result.isEmpty() ? null : result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Field> generateFilterableFieldList() {
        return null; // Not filterable
    }

}
