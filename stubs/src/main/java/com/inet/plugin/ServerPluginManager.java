package com.inet.plugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

/**
 * Stand-in for the host server (not part of the plug-ins): the registry of extensions that plug-ins register, and the list of loaded plug-ins.
 */
public class ServerPluginManager {

    public static final boolean DEBUG = Boolean.getBoolean( "plugin.debug" );

    public static final boolean IS_SERVLET_API = true;

    private static ServerPluginManager instance = new ServerPluginManager();

    private final Map<Class<?>, List<Object>> extensions = new LinkedHashMap<>();

    private final Set<String> loaded = new LinkedHashSet<>();

    private final Map<String, ServerPluginDescription> descriptions = new LinkedHashMap<>();

    public static ServerPluginManager getInstance() {
        return instance;
    }

    /** Host part: starts over with an empty registry. */
    public static void reset() {
        instance = new ServerPluginManager();
    }

    /** Host part: marks a plug-in as loaded. */
    public void setPluginLoaded( String pluginId ) {
        loaded.add( pluginId );
    }

    /** Marks the plug-in as loaded and keeps its description */
    public void setPluginLoaded( ServerPlugin plugin ) {
        ServerPluginDescription description = new ServerPluginDescription( plugin );
        descriptions.put( description.getId(), description );
        loaded.add( description.getId() );
    }

    /** @return the description of a loaded plug-in of the build, null for unknown ids and the host's own plug-ins */
    public ServerPluginDescription getPluginDescription( String pluginId ) {
        return descriptions.get( pluginId );
    }

    /** @return the ids of all loaded plug-ins */
    public String[] getAvailablePlugins() {
        return loaded.toArray( new String[0] );
    }

    public Set<String> getLoadedPlugins() {
        return new LinkedHashSet<>( loaded );
    }

    public boolean isPluginLoaded( String pluginId ) {
        return loaded.contains( pluginId );
    }

    public void runIfPluginLoaded( String pluginId, Executable executable ) {
        if( isPluginLoaded( pluginId ) ) {
            executable.execute();
        }
    }

    public void runIfPluginLoaded( String pluginId, Supplier<? extends Executable> supplier ) {
        if( isPluginLoaded( pluginId ) ) {
            supplier.get().execute();
        }
    }

    public synchronized <T> void register( Class<T> type, T extension ) {
        extensions.computeIfAbsent( type, k -> new ArrayList<>() ).add( extension );
    }

    /** Host part: removes a registered extension. */
    public synchronized <T> void unregister( Class<T> type, T extension ) {
        List<Object> list = extensions.get( type );
        if( list != null ) {
            list.remove( extension );
        }
    }

    @SuppressWarnings( "unchecked" )
    public synchronized <T> List<T> get( Class<T> type ) {
        return new ArrayList<>( (List<T>)extensions.getOrDefault( type, List.of() ) );
    }

    public <T> T getSingleInstance( Class<T> type ) {
        List<T> list = get( type );
        if( list.isEmpty() ) {
            throw new IllegalStateException( "No instance of " + type.getName() );
        }
        return list.get( 0 );
    }

    public <T> T getOptionalInstance( Class<T> type ) {
        List<T> list = get( type );
        return list.isEmpty() ? null : list.get( 0 );
    }

    public <T> T getSingleInstanceByName( Class<T> type, String name, boolean unused ) {
        for( T extension : get( type ) ) {
            if( name != null && name.equals( nameOf( extension ) ) ) {
                return extension;
            }
        }
        return null;
    }

    private static String nameOf( Object extension ) {
        if( extension instanceof NamedExtension ) {
            return ((NamedExtension)extension).getExtensionName();
        }
        for( String getter : new String[] { "getExtensionName", "getName" } ) {
            try {
                Method method = extension.getClass().getMethod( getter );
                return String.valueOf( method.invoke( extension ) );
            } catch( ReflectiveOperationException e ) {
                // try the next getter
            }
        }
        return null;
    }
}
