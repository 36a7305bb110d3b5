package com.inet.classloader.translations;

import java.util.Objects;

/**
 * Stand-in for the host's key of one translatable text: the resource bundle and the key in it.
 */
public class TranslationKey
{
    private final String bundle;

    private final String key;

    /**
     * @param bundle the name of the resource bundle
     * @param key the key within the bundle
     */
    public TranslationKey( String bundle, String key )
    {
        this.bundle = bundle;
        this.key = key;
    }

    @Override
    public boolean equals( Object obj )
    {
        return obj instanceof TranslationKey other && Objects.equals( bundle, other.bundle ) && Objects.equals( key, other.key );
    }

    @Override
    public int hashCode()
    {
        return Objects.hash( bundle, key );
    }

    @Override
    public String toString()
    {
        return bundle + ":" + key;
    }
}
