/*
 * Registers the annotation help page in every mode, and does endpoint discovery only in help
 * center mode. Discovery reads a class-name index from each available plugin, sorted by id,
 * through that plugin's class loader. It keeps only classes that resolve back to the same plugin
 * and carry the endpoint annotation directly. For each kept class it registers a registration that
 * reports itself unavailable, then rebuilds the registry from the complete list. Read and load
 * failures are logged and skipped, so one bad plugin or line does not stop the others.
 */
package com.inet.plugin.webapi.server.annotation;

import com.inet.config.ConfigurationManager;
import com.inet.help.api.model.VirtualHelpPage;
import com.inet.plugin.ServerPluginDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.webapi.WebAPICoreServerPlugin;
import com.inet.plugin.webapi.api.ApiEndpointRegistration;
import com.inet.plugin.webapi.api.annotation.ApiEndpoint;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Registers annotation-based endpoints from plugin indexes.
 *
 * <p>Each indexed class is accepted only if Web API resolves it to the plugin that declared it in the index.</p>
 */
public final class ApiEndpointBootstrap {

    /**
     * Creates and registers all discovered annotation endpoint registrations.
     *
     * @param pluginManager active plugin manager
     */
    public static void register(@Nonnull ServerPluginManager pluginManager) {
        // Registered before the mode check, so the help page exists even when no endpoints are
        // registered.
        pluginManager.register(VirtualHelpPage.class, new ApiHelpPage());
        // Outside help center mode, nothing is registered as an endpoint and the registry is not
        // rebuilt.
        if (!ConfigurationManager.isHelpCenterMode()) {
            return;
        }
        List<ApiEndpointRegistration> registrations = new ArrayList<>();
        for (Class<?> endpointClass : findEndpointClasses(pluginManager)) {
            ApiEndpointRegistration registration = createRegistration(endpointClass);
            registrations.add(registration);
            pluginManager.register(ApiEndpointRegistration.class, registration);
        }
        // Runs after the loop so the registry is rebuilt once from every registration, not
        // incrementally.
        ApiEndpointRegistry.rebuild(registrations);
    }

    static @Nonnull ApiEndpointRegistration createRegistration(@Nonnull Class<?> endpointClass) {
        return new UnavailableEndpointRegistration(endpointClass);
    }

    /**
     * Scans the annotation index of all resolved plugins.
     */
    static @Nonnull Set<Class<?>> findEndpointClasses(@Nonnull ServerPluginManager pluginManager) {
        Set<Class<?>> endpoints = new LinkedHashSet<>();
        String[] pluginIds = pluginManager.getAvailablePlugins();
        // Sorting fixes the scan order, and so the insertion order of the linked set; ids "b", "a"
        // are scanned as "a" then "b".
        Arrays.sort(pluginIds);
        List<ServerPluginDescription> plugins = new ArrayList<>(pluginIds.length);
        for (String pluginId : pluginIds) {
            ServerPluginDescription plugin = pluginManager.getPluginDescription(pluginId);
            // Ids without a description are skipped. The full list is passed to every index load
            // so ownership is judged against all plugins.
            if (plugin != null) {
                plugins.add(plugin);
            }
        }

        for (ServerPluginDescription plugin : plugins) {
            loadEndpointIndex(plugin, plugins, endpoints);
        }
        return Collections.unmodifiableSet(endpoints);
    }

    private static void loadEndpointIndex(@Nonnull ServerPluginDescription plugin,
                                          @Nonnull List<ServerPluginDescription> plugins,
                                          @Nonnull Set<Class<?>> endpoints) {
        ClassLoader classLoader = plugin.getClassLoader();
        try (InputStream input = classLoader.getResourceAsStream("META-INF/inet-webapi/index.txt")) {
            if (input == null) {
                return;
            }
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Each line holds one class name; surrounding whitespace is trimmed before
                    // lookup.
                    registerIndexedClass(plugin, plugins, classLoader, line.trim(), endpoints);
                }
            }
        } catch (IOException | RuntimeException ex) {
            // An exception here abandons the rest of this plugin's index, but classes already
            // added stay in the set and later plugins are still scanned.
            WebAPICoreServerPlugin.LOGGER.error(
                    "Could not read annotation WebAPI endpoint index of plugin " + plugin.getId() + '.', ex);
        }
    }

    private static void registerIndexedClass(@Nonnull ServerPluginDescription plugin,
                                             @Nonnull List<ServerPluginDescription> plugins,
                                             @Nonnull ClassLoader loader,
                                             @Nonnull String className,
                                             @Nonnull Set<Class<?>> endpoints) {
        // Blank or whitespace-only index lines are ignored.
        if (className.isEmpty()) {
            return;
        }
        try {
            // Passing false loads the class without running its static initializers.
            Class<?> endpointClass = Class.forName(className, false, loader);
            ServerPluginDescription owner = ApiPluginResolver.findOwningPlugin(endpointClass, plugins);
            // A class that cannot be attributed to one plugin, or that resolves to another plugin,
            // is dropped without logging.
            if (owner == null || !plugin.getId().equals(owner.getId())) {
                return;
            }
            // Only a directly declared annotation counts; one inherited from a superclass does not
            // qualify.
            if (endpointClass.getDeclaredAnnotation(ApiEndpoint.class) == null) {
                WebAPICoreServerPlugin.LOGGER.error("Ignoring non-endpoint class in annotation WebAPI index: "
                        + className);
                return;
            }
            endpoints.add(endpointClass);
        } catch (ClassNotFoundException | LinkageError | RuntimeException ex) {
            WebAPICoreServerPlugin.LOGGER.error("Could not load indexed annotation WebAPI endpoint " + className + '.', ex);
        }
    }

    /**
     * Every discovered endpoint is registered through this type, so all of them report themselves
     * as unavailable.
     */
    private static final class UnavailableEndpointRegistration extends ApiEndpointRegistration {

        private UnavailableEndpointRegistration(@Nonnull Class<?> endpointClass) {
            super(endpointClass);
        }

        @Override
        public boolean isAvailable() {
            return false;
        }
    }

}
