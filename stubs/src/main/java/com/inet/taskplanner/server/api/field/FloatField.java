package com.inet.taskplanner.server.api.field;

/** Stand-in for the host server (not part of the plug-ins): an input of a decimal number. */
public class FloatField extends Field {

    public FloatField( String key, String label ) {
        super( key, label );
    }

    /** @return true if the value is a decimal number */
    public static boolean isValidValue( String value ) {
        try {
            Double.parseDouble( value.trim() );
            return true;
        } catch( NumberFormatException | NullPointerException e ) {
            return false;
        }
    }
}
