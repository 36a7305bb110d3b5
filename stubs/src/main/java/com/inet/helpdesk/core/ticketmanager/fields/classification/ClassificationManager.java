package com.inet.helpdesk.core.ticketmanager.fields.classification;

import java.util.List;

/** Stand-in for the host server (not part of the plug-ins): the classifications. */
public class ClassificationManager {

    private static final ClassificationManager INSTANCE = new ClassificationManager();

    private final List<ClassificationVO> all = List.of( new ClassificationVO( 1, "Hardware", "Devices and cables" ), new ClassificationVO( 2, "Software", "Programs" ) );

    public static ClassificationManager getInstance() {
        return INSTANCE;
    }

    public ClassificationVO get( int id ) {
        return all.stream().filter( classification -> classification.id() == id ).findFirst().orElse( null );
    }

    /** Host part: all classifications. */
    public List<ClassificationVO> getAll() {
        return all;
    }
}
