package com.inet.plugin.webapi.server.annotation;

import com.inet.annotations.InternalApi;
import com.inet.plugin.DependencyClassLoader;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.webapi.WebAPICoreServerPlugin;

import java.net.URL;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Resolves the plugin responsible for an annotation endpoint.
 */
@InternalApi
final class ApiPluginResolver {

    private ApiPluginResolver() {
    }

    /**
     * Finds the plugin that owns the provided endpoint class at runtime.
     *
     * @param endpointClass endpoint candidate
     * @return resolved plugin or null, if Web API cannot clearly attribute it
     */
    static @Nullable ServerPluginDescription resolveOwningPlugin(@Nonnull Class<?> endpointClass) {
        ServerPluginManager pluginManager = ServerPluginManager.getInstance();
        // A class loaded by a plugin's DependencyClassLoader names its plugin id directly. If no
        // description exists for that id, resolution falls through to the code location and
        // package search below.
        if (endpointClass.getClassLoader() instanceof DependencyClassLoader dependencyClassLoader) {
            ServerPluginDescription ownerPlugin = pluginManager.getPluginDescription(dependencyClassLoader.getPluginId());
            if (ownerPlugin != null) {
                return ownerPlugin;
            }
        }

        // Only loaded plugins with a description are candidates. Ids whose description is null are
        // skipped.
        List<ServerPluginDescription> plugins = new ArrayList<>();
        for (String pluginId : pluginManager.getLoadedPlugins()) {
            ServerPluginDescription plugin = pluginManager.getPluginDescription(pluginId);
            if (plugin != null) {
                plugins.add(plugin);
            }
        }
        ServerPluginDescription owner = findOwningPlugin(endpointClass, plugins);
        if (owner == null) {
            WebAPICoreServerPlugin.LOGGER.warn("Could not uniquely determine the plugin for annotation WebAPI endpoint "
                    + endpointClass.getName() + '.');
        }
        return owner;
    }

    /**
     * Finds the plugin that owns the provided endpoint class.
     *
     * @param endpointClass endpoint candidate
     * @param plugins loaded plugins
     * @return unique owning plugin or null, if ownership cannot be determined without guessing
     */
    static @Nullable ServerPluginDescription findOwningPlugin(@Nonnull Class<?> endpointClass,
                                                              @Nonnull Collection<ServerPluginDescription> plugins) {
        URL endpointLocation = getClassLocation(endpointClass);
        if (endpointLocation != null) {
            List<ServerPluginDescription> sameLocation = new ArrayList<>();
            for (ServerPluginDescription plugin : plugins) {
                // getPluginLocation may return null, and equals(null) is false, so such a plugin
                // never matches by location.
                if (endpointLocation.equals(getPluginLocation(plugin))) {
                    sameLocation.add(plugin);
                }
            }
            // Zero or several plugins sharing the class's code location is not decisive. The
            // package scope decides instead of picking one of them.
            if (sameLocation.size() == 1) {
                return sameLocation.get(0);
            }
        }
        return findPluginByPackage(endpointClass.getPackageName(), plugins);
    }

    /**
     * Finds the only plugin whose declared package scope matches the provided package name.
     *
     * @param packageName package name of the endpoint class
     * @param plugins loaded plugins
     * @return unique matching plugin or null otherwise
     */
    static @Nullable ServerPluginDescription findPluginByPackage(@Nonnull String packageName,
                                                                 @Nonnull Collection<ServerPluginDescription> plugins) {
        ServerPluginDescription bestMatch = null;
        int bestLength = -1;
        boolean ambiguous = false;

        for (ServerPluginDescription plugin : plugins) {
            String[] packages = plugin.getPackages();
            if (packages == null) {
                continue;
            }
            for (String pluginPackage : packages) {
                if (!isPackagePrefix(pluginPackage, packageName)) {
                    continue;
                }
                // The longest matching scope wins. For package "a.b.c", scopes "a.b" (length 3)
                // and "a.b.c" (length 5) both match, and "a.b.c" is chosen. A longer match clears
                // any earlier ambiguity.
                if (pluginPackage.length() > bestLength) {
                    bestLength = pluginPackage.length();
                    bestMatch = plugin;
                    ambiguous = false;
                } else if (pluginPackage.length() == bestLength && bestMatch != plugin) {
                    ambiguous = true;
                }
            }
        }

        return ambiguous ? null : bestMatch;
    }

    private static boolean isPackagePrefix(@Nonnull String pluginPackage, @Nonnull String packageName) {
        // The dot boundary keeps "com.foo" from matching package "com.foobar".
        return packageName.equals(pluginPackage) || packageName.startsWith(pluginPackage + '.');
    }

    private static @Nullable URL getPluginLocation(@Nonnull ServerPluginDescription plugin) {
        ServerPlugin serverPlugin = plugin.getServerPlugin();
        // A description without a server plugin instance has no location to compare.
        if (serverPlugin == null) {
            return null;
        }
        return getClassLocation(serverPlugin.getClass());
    }

    private static @Nullable URL getClassLocation(@Nonnull Class<?> type) {
        try {
            CodeSource codeSource = type.getProtectionDomain().getCodeSource();
            return codeSource == null ? null : codeSource.getLocation();
        } catch (SecurityException ex) {
            return null;
        }
    }
}
