package com.inet.id;

import java.io.Serializable;
import java.util.UUID;

/** Stand-in for the host server (not part of the plug-ins): a globally unique id, written as 32 hex digits without '-'. */
public final class GUID implements Serializable, Comparable<GUID> {

    private final String value;

    private GUID( String value ) {
        this.value = value;
    }

    public static GUID generateNew() {
        return new GUID( UUID.randomUUID().toString().replace( "-", "" ) );
    }

    /** @return a GUID derived from the given text; the same text gives the same GUID */
    public static GUID generateFor( String text ) {
        return new GUID( UUID.nameUUIDFromBytes( text.getBytes( java.nio.charset.StandardCharsets.UTF_8 ) ).toString().replace( "-", "" ) );
    }

    /** @return a GUID derived from the number; the same number gives the same GUID */
    public static GUID generateFor( int number ) {
        return generateFor( String.valueOf( number ) );
    }

    public static GUID valueOf( String text ) {
        if( text == null || text.isBlank() ) {
            return null;
        }
        String hex = text.trim().replace( "-", "" ).toLowerCase();
        if( !hex.matches( "[0-9a-z]{1,64}" ) ) {
            throw new IllegalArgumentException( "Not a GUID: " + text );
        }
        return new GUID( hex );
    }

    /** @throws IllegalArgumentException if the text is no GUID */
    public static void checkID( String text ) {
        if( valueOf( text ) == null ) {
            throw new IllegalArgumentException( "Not a GUID: " + text );
        }
    }

    @Override
    public String toString() {
        return value;
    }

    @Override
    public boolean equals( Object obj ) {
        return obj instanceof GUID && ((GUID)obj).value.equals( value );
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public int compareTo( GUID other ) {
        return value.compareTo( other.value );
    }
}
