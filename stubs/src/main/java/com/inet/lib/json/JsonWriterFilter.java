package com.inet.lib.json;

/** Stand-in for the host server (not part of the plug-ins): decides per field whether and how {@link Json} writes it. */
public interface JsonWriterFilter {

    /** @return true if the field is left out */
    default boolean fieldShouldBeIgnored( DeclaredField field, Object value ) {
        return false;
    }

    /** @return the name the field is written under */
    default String transformFieldName( DeclaredField field ) {
        return field.getName();
    }

    /** @return the value that is written for the field */
    default Object transformValue( DeclaredField field, Object value ) {
        return value;
    }

    /** A filter that leaves out fields whose value is null */
    class ExcludeNullJsonWriterFilter implements JsonWriterFilter {
        @Override
        public boolean fieldShouldBeIgnored( DeclaredField field, Object value ) {
            return value == null;
        }
    }
}
