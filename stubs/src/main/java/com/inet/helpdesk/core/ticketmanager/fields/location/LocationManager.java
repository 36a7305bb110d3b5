package com.inet.helpdesk.core.ticketmanager.fields.location;

import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for the helpdesk plug-in of the host server: the locations, held in memory. */
public class LocationManager {

    private static final LocationManager INSTANCE = new LocationManager();

    private final Map<Integer, LocationVO> locations = new ConcurrentHashMap<>();

    public static LocationManager getInstance() {
        return INSTANCE;
    }

    /** @return the location, null if unknown */
    public LocationVO get( Integer id ) {
        return id == null ? null : locations.get( id );
    }

    /** @return the location of the name, null if none */
    public LocationVO getByDisplayName( String name, boolean includeDeleted ) {
        return locations.values().stream().filter( vo -> vo.getDisplayValue().equalsIgnoreCase( name ) ).findFirst().orElse( null );
    }

    /** @return the id of the added location */
    public synchronized int add( LocationVO location ) throws SQLException {
        int id = locations.size() + 1;
        locations.put( id, new LocationVO( id, location.getDisplayValue(), null, null, null, 0, false ) );
        return id;
    }
}
