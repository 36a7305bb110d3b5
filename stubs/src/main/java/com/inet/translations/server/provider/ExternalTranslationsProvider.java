package com.inet.translations.server.provider;

import com.inet.classloader.translations.TranslationKey;
import com.inet.plugin.NamedExtension;
import com.inet.translations.server.model.TranslationsEntry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host's translations extension point: a service that translates the texts of
 * resource bundles. The defaults cut the entries into chunks of lines and write the translations of
 * the lines back to the entries.
 */
public interface ExternalTranslationsProvider extends NamedExtension
{
    /**
     * @return the name shown to the user
     */
    String getDisplayName();

    /**
     * @return true if the service is set up and can be used
     */
    boolean isAvailable();

    /**
     * @return the language codes the service translates into
     */
    List<String> getSupportedLanguages();

    /**
     * Translates the entries and sets their translations.
     * @param languageFrom the language of the originals, may be empty
     * @param languageTo the language to translate into
     * @param content the entries by key
     * @throws IOException if the service fails
     */
    void doTranslation( String languageFrom, String languageTo, Map<TranslationKey, TranslationsEntry> content ) throws IOException;

    /**
     * Joins the originals of the entries with the separator into chunks of at most maxLength
     * characters. An original longer than that forms a chunk of its own; blank originals are left out.
     * @param entries the entries
     * @param maxLength the maximum length of a chunk
     * @param separator the separator between two originals
     * @return the chunks
     */
    default Collection<String> createTranslationChunks( Collection<TranslationsEntry> entries, int maxLength, String separator )
    {
        List<String> chunks = new ArrayList<>();
        StringBuilder chunk = new StringBuilder();
        for( TranslationsEntry entry : entries )
        {
            String text = entry.getOriginal();
            if( text == null || text.isBlank() )
            {
                continue;
            }
            if( chunk.length() > 0 && chunk.length() + separator.length() + text.length() > maxLength )
            {
                chunks.add( chunk.toString() );
                chunk.setLength( 0 );
            }
            if( chunk.length() > 0 )
            {
                chunk.append( separator );
            }
            chunk.append( text );
        }
        if( chunk.length() > 0 )
        {
            chunks.add( chunk.toString() );
        }
        return chunks;
    }

    /**
     * Sets the translation of each entry whose every non-blank line has a translation; the others
     * stay as they are.
     * @param entries the entries
     * @param translations the translation of each trimmed line
     */
    default void setTranslations( Collection<TranslationsEntry> entries, Map<String, String> translations )
    {
        for( TranslationsEntry entry : entries )
        {
            String text = entry.getOriginal();
            if( text == null || text.isBlank() )
            {
                continue;
            }
            List<String> lines = new ArrayList<>();
            for( String line : text.split( "\n" ) )
            {
                String key = trim( line );
                String translated = key.isEmpty() ? line : translations.get( key );
                if( translated == null )
                {
                    lines = null;
                    break;
                }
                lines.add( translated );
            }
            if( lines != null )
            {
                entry.setTranslation( String.join( "\n", lines ) );
            }
        }
    }

    /**
     * @param text a line
     * @return the line without leading and trailing white space, "" for null
     */
    static String trim( String text )
    {
        return text == null ? "" : text.strip();
    }
}
