package com.inet.field;

/** Stand-in for the host server (not part of the plug-ins): a typed data field, equal to every field of the same key. */
public abstract class Field<T> {

    private final String key;

    protected Field( String key ) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    /** @return the value of an unset field */
    public T getDefaultValue() {
        return null;
    }

    /** @return the type that converts text to values, null for plain values */
    public FieldType<T> getFieldType() {
        return null;
    }

    /** @return the value if it fits the field, else the default value */
    @SuppressWarnings( "unchecked" )
    public T getValidOrDefaultValue( Object value, Object context ) {
        return value == null ? getDefaultValue() : (T)value;
    }

    @Override
    public boolean equals( Object obj ) {
        return obj instanceof Field<?> other && key.equals( other.key );
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    /** Converts text to values of a field */
    public interface FieldType<T> {
        T valueOf( String text );
    }
}
