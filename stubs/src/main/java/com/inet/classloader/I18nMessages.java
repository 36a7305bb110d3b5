package com.inet.classloader;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

/**
 * Stand-in for the host server (not part of the plug-ins): translated messages from a resource bundle. Where the bundle or the key is missing, the key is returned, followed
 * by the arguments, if any.
 */
public class I18nMessages {

    private final String bundleName;

    private final ClassLoader loader;

    public I18nMessages( String bundleName, Class<?> owner ) {
        this.bundleName = bundleName;
        this.loader = owner.getClassLoader();
    }

    public String getMsg( String key, Object... args ) {
        return getMsg( Locale.getDefault(), key, args );
    }

    public String getMsg( Locale locale, String key, Object... args ) {
        try {
            String pattern = ResourceBundle.getBundle( bundleName, locale == null ? Locale.ROOT : locale, loader ).getString( key );
            return args.length == 0 ? pattern : MessageFormat.format( pattern, args );
        } catch( MissingResourceException e ) {
            return args.length == 0 ? key : key + ": " + Arrays.stream( args ).map( String::valueOf ).collect( Collectors.joining( ", " ) );
        }
    }
}
