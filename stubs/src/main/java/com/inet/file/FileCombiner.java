package com.inet.file;

import com.inet.classloader.I18nMessages;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/** Stand-in for the host server (not part of the plug-ins): combines resource files of plug-ins into one file that the remote GUI loads. */
public class FileCombiner {

    /** Data that is produced when the file is requested */
    public interface RuntimeData {
        /** @return the data, null for none */
        InputStream getDataStream();
    }

    /** One combined file with its parts */
    public static class CombinedFile {

        private final String contentType;

        private final List<URL> resources = new ArrayList<>();

        private final List<I18nMessages> messages = new ArrayList<>();

        private final List<RuntimeData> runtimeData = new ArrayList<>();

        public CombinedFile( String contentType ) {
            this.contentType = contentType;
        }

        public CombinedFile( String contentType, URL[] resources ) {
            this( contentType );
            this.resources.addAll( List.of( resources ) );
        }

        /** Adds a resource relative to the class */
        public void add( Class<?> owner, String resource ) {
            resources.add( owner.getResource( resource ) );
        }

        public void addMessages( I18nMessages msg ) {
            messages.add( msg );
        }

        public void addRuntimeData( RuntimeData data ) {
            runtimeData.add( data );
        }

        public String getContentType() {
            return contentType;
        }
    }
}
