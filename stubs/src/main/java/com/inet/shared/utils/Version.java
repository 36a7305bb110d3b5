package com.inet.shared.utils;

/** Stand-in for the host server (not part of the plug-ins): a dotted version number such as "26.4.0". */
public final class Version {

    private final int[] parts;

    public Version( String version ) {
        String[] split = version.trim().split( "\\." );
        parts = new int[split.length];
        for( int i = 0; i < split.length; i++ ) {
            parts[i] = Integer.parseInt( split[i].replaceAll( "\\D.*", "" ).isEmpty() ? "0" : split[i].replaceAll( "\\D.*", "" ) );
        }
    }

    /** @return true if this version is higher than the other, compared part by part (missing parts count as 0) */
    public boolean isHigherThan( Version other ) {
        for( int i = 0; i < Math.max( parts.length, other.parts.length ); i++ ) {
            int a = i < parts.length ? parts[i] : 0;
            int b = i < other.parts.length ? other.parts[i] : 0;
            if( a != b ) {
                return a > b;
            }
        }
        return false;
    }
}
