package com.inet.plugin.client;

import com.inet.lib.json.Json;
import com.inet.plugin.extensionpoint.abstracts.AbstractExtension;

import java.util.ArrayList;

/**
 * Data object with all information of plugins for the client.
 */
public class ClientPlugin {

    /**
     * Identifies the plugin. The constructor does not check it, so a null ID passed in is returned
     * unchanged by getID.
     */
    private String id;
    private String basePackage;
    private String jarFile;

    private ArrayList<ExtensionContainer> extensions;

    /**
     * Not called from the shown code. It leaves every field null, which is why getExtensions
     * checks for a null list.
     */
    @SuppressWarnings("unused")
    private ClientPlugin() {
    }

    /**
     * Create a new object.
     * 
     * @param id the id of plugin. The ID must not be <code>null</code>.
     * @param basePackage the basePackage of the plugin
     * @param jarFile the file name of plugin package
     * @param extensions a list of all extension points of the plugin.
     */
    public ClientPlugin( String id, String basePackage, String jarFile, ArrayList<AbstractExtension> extensions ) {
        this.id = id;
        this.basePackage = basePackage;
        this.jarFile = jarFile;
        // Each extension is turned into JSON right here. Changes made to the extension objects
        // after construction do not reach this plugin.
        this.extensions = new ArrayList<>();
        // A null list gives a plugin with no extensions rather than an exception.
        if( extensions != null ) {
            for( AbstractExtension ex : extensions ) {
                this.extensions.add( new ExtensionContainer( ex ) );
            }
        }
    }

    /**
     * The ID must not be <code>null</code>.
     * 
     * @return the plugin ID
     */
    public String getID() {
        return id;
    }

    /**
     * Return the base package of the plugin.
     *
     * @return the base package
     */
    public String getBasePackage() {
        return basePackage;
    }

    /**
     * Return the file name of plugin JAR package.
     * 
     * @return file name
     */
    public String getJarFile() {
        return jarFile;
    }

    /**
     * Return a list with all extension points of the plugin.
     * @return a list of all extension points.
     */
    public ArrayList<ExtensionContainer> getExtensions() {
        // Returns a new list on every call, so adding or removing entries does not change this
        // plugin. The container objects themselves are shared.
        ArrayList<ExtensionContainer> res = new ArrayList<>();
        if( extensions != null ) {
            for( ExtensionContainer ex : extensions ) {
                res.add( ex );
            }
        }
        return res;
    }

    /**
     * Container to transfer an extension from Json data.
     */
    public static class ExtensionContainer {

        private String className;
        private String extensionAsJson;

        /**
         * The transient keyword keeps the resolved instance out of Java serialization. Only
         * className and extensionAsJson describe the extension.
         */
        private transient AbstractExtension extension;

        @SuppressWarnings("unused")
        private ExtensionContainer() {
        }

        /**
         * Create a container to transfer the extension. To instantiate the container
         * we need the class name of the provided class and the serialized JSon
         * representation.
         * 
         * @param extension the extension to transfer via Json transition
         */
        public ExtensionContainer( AbstractExtension extension )   {
            // The extension must not be null. The concrete class name is recorded so that the same
            // subclass can be restored from the JSON.
            this.className = extension.getClass().getName();
            this.extensionAsJson = new Json().toJson( extension );
        }

        /**
         * Return the extension represented by the container. If the represented class
         * isn't found then <code>null</code> is returned i.e. the addon isn't loaded on
         * the client now.
         * 
         * @return an extension or <code>null</code>
         */
        public synchronized AbstractExtension getExtension() {
            // Resolved once, under the lock, so concurrent callers share one instance. On
            // ClassNotFoundException the JSON is kept and a later call tries again.
            if( extension == null ) {
                try {
                    // The class is looked up through the calling thread's context class loader, so
                    // the result can differ from thread to thread.
                    Class<?> c = Class.forName( className, true, Thread.currentThread().getContextClassLoader() );
                    extension = (AbstractExtension)(new Json().fromJson( extensionAsJson, c ));
                    // The JSON is dropped only after a successful restore. From then on the cached
                    // instance is the only copy.
                    extensionAsJson = null;
                } catch( ClassNotFoundException ex ) {
                    // ignore that the plugin is not loaded on client
                }
            }
            return extension;
        }

    }
}
