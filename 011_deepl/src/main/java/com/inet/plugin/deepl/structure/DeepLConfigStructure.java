/*
 * Adds a DeepL settings page to the server configuration and defines the two settings that the
 * communicator and the chat bot read: the API key and the endpoint URL. The page hangs together
 * through one chain of ids. addCategoriesTo puts category cowork.deepl into the communication
 * group, getCategoryIcon and addPropertyGroupsTo answer for that category, and addPropertiesTo
 * fills property group cowork.deepl.settings. The API key is encrypted in save and decrypted
 * wherever it is shown or used. getLanguages supplies the language codes and localized names that
 * resolve chat commands.
 */
package com.inet.plugin.deepl.structure;

import com.inet.config.ConfigKey;
import com.inet.config.structure.ConfigStructure;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.config.structure.provider.AbstractStructureProvider;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.lib.util.Encryption;
import com.inet.plugin.deepl.DeepLServerPlugin;

import java.net.URL;
import java.util.ArrayList;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Registered as a ConfigStructureProvider by DeepLServerPlugin.registerExtension.
 */
public class DeepLConfigStructure extends AbstractStructureProvider
{

    /**
     * Holds the encrypted API key, so every reader must pass it through Encryption.decrypt before
     * use.
     */
    public static final ConfigKey API_KEY = new ConfigKey( "deepl.apikey", "", String.class );

    /**
     * Endpoint the communicator posts to; the default is DeepL's free-tier translate URL, and
     * administrators can replace it on the settings page.
     */
    public static final ConfigKey API_URL = new ConfigKey( "deepl.url", "https://api-free.deepl.com/v2/translate", String.class );

    /**
     * @return the selectable target languages with their display names
     */
    public static ArrayList<LocalizedKey<String>> getLanguages()
    {
        // Builds a new list on each call, keyed by language code, with each display name taken
        // from the i18n entry of the same code. Order matters because the chat bot takes the first
        // display-name match, so when two names share a typed prefix the earlier entry wins.
        ArrayList<LocalizedKey<String>> languages = new ArrayList<LocalizedKey<String>>();
        languages.add( new LocalizedKey( "BG", DeepLServerPlugin.MSG.getMsg( "BG" ) ) );
        languages.add( new LocalizedKey( "CS", DeepLServerPlugin.MSG.getMsg( "CS" ) ) );
        languages.add( new LocalizedKey( "DA", DeepLServerPlugin.MSG.getMsg( "DA" ) ) );
        languages.add( new LocalizedKey( "DE", DeepLServerPlugin.MSG.getMsg( "DE" ) ) );
        languages.add( new LocalizedKey( "EL", DeepLServerPlugin.MSG.getMsg( "EL" ) ) );
        languages.add( new LocalizedKey( "EN-GB", DeepLServerPlugin.MSG.getMsg( "EN-GB" ) ) );
        languages.add( new LocalizedKey( "EN-US", DeepLServerPlugin.MSG.getMsg( "EN-US" ) ) );
        languages.add( new LocalizedKey( "ES", DeepLServerPlugin.MSG.getMsg( "ES" ) ) );
        languages.add( new LocalizedKey( "ET", DeepLServerPlugin.MSG.getMsg( "ET" ) ) );
        languages.add( new LocalizedKey( "FI", DeepLServerPlugin.MSG.getMsg( "FI" ) ) );
        languages.add( new LocalizedKey( "FR", DeepLServerPlugin.MSG.getMsg( "FR" ) ) );
        languages.add( new LocalizedKey( "HU", DeepLServerPlugin.MSG.getMsg( "HU" ) ) );
        languages.add( new LocalizedKey( "ID", DeepLServerPlugin.MSG.getMsg( "ID" ) ) );
        languages.add( new LocalizedKey( "IT", DeepLServerPlugin.MSG.getMsg( "IT" ) ) );
        languages.add( new LocalizedKey( "JA", DeepLServerPlugin.MSG.getMsg( "JA" ) ) );
        languages.add( new LocalizedKey( "KO", DeepLServerPlugin.MSG.getMsg( "KO" ) ) );
        languages.add( new LocalizedKey( "LT", DeepLServerPlugin.MSG.getMsg( "LT" ) ) );
        languages.add( new LocalizedKey( "LV", DeepLServerPlugin.MSG.getMsg( "LV" ) ) );
        languages.add( new LocalizedKey( "NB", DeepLServerPlugin.MSG.getMsg( "NB" ) ) );
        languages.add( new LocalizedKey( "NL", DeepLServerPlugin.MSG.getMsg( "NL" ) ) );
        languages.add( new LocalizedKey( "PL", DeepLServerPlugin.MSG.getMsg( "PL" ) ) );
        languages.add( new LocalizedKey( "PT-BR", DeepLServerPlugin.MSG.getMsg( "PT-BR" ) ) );
        languages.add( new LocalizedKey( "PT-PT", DeepLServerPlugin.MSG.getMsg( "PT-PT" ) ) );
        languages.add( new LocalizedKey( "RO", DeepLServerPlugin.MSG.getMsg( "RO" ) ) );
        languages.add( new LocalizedKey( "RU", DeepLServerPlugin.MSG.getMsg( "RU" ) ) );
        languages.add( new LocalizedKey( "SK", DeepLServerPlugin.MSG.getMsg( "SK" ) ) );
        languages.add( new LocalizedKey( "SL", DeepLServerPlugin.MSG.getMsg( "SL" ) ) );
        languages.add( new LocalizedKey( "SV", DeepLServerPlugin.MSG.getMsg( "SV" ) ) );
        languages.add( new LocalizedKey( "TR", DeepLServerPlugin.MSG.getMsg( "TR" ) ) );
        languages.add( new LocalizedKey( "UK", DeepLServerPlugin.MSG.getMsg( "UK" ) ) );
        languages.add( new LocalizedKey( "ZH", DeepLServerPlugin.MSG.getMsg( "ZH" ) ) );
        return languages;
    }

    /**
     * Adds no group of its own; the category goes into the existing communication group instead.
     */
    @Override
    public void addGroupsTo( @Nonnull Set<ConfigGroup> groups, boolean isSaas, @Nonnull ConfigStructureSettings context )
    {
    }

    @Override
    public void addCategoriesTo( @Nonnull Set<ConfigCategory> categories, @Nonnull String group, boolean isSaas, @Nonnull ConfigStructureSettings context )
    {
        if( group.equals( "categorygroup.communication" ) )
        {
            // The id cowork.deepl is what getCategoryIcon and addPropertyGroupsTo compare against,
            // so renaming it here means renaming it there too.
            categories.add( new ConfigCategory( 201, "cowork.deepl", "DeepL", "communication.deepl" ) );
        }
    }

    @Override
    public URL getCategoryIcon( @Nonnull String id )
    {
        if( "cowork.deepl".equals( id ) )
        {
            // Resolved from the classpath next to the plugin's classes; null is returned for every
            // other category id.
            return getClass().getResource( "/com/inet/plugin/deepl/plugindeepl_config_48.png" );
        }
        return null;
    }

    @Override
    public void addPropertyGroupsTo( @Nonnull Set<ConfigPropertyGroup> configPropertyGroups, @Nonnull String category, boolean isSaas, @Nonnull ConfigStructureSettings context )
    {
        switch( category )
        {
            case "cowork.deepl":
                // The only property group, and its id is the one addPropertiesTo matches.
                configPropertyGroups.add( new ConfigPropertyGroup( 100, "cowork.deepl.settings" ) );
                break;
        }
    }

    @Override
    public void addPropertiesTo( @Nonnull Set<ConfigProperty> properties, @Nonnull String propertyGroup, boolean isSaas, @Nonnull ConfigStructureSettings context )
    {
        if( "cowork.deepl.settings".equals( propertyGroup ) )
        {
            // The key is added by name together with its decrypted value, so the password field
            // holds the real key and not the ciphertext; the URL uses the ConfigKey overload with
            // its stored value.
            addTo( properties, API_KEY.getKey(), "Password", Encryption.decrypt( context.getValue( API_KEY ) ), context );
            addTo( properties, API_URL, "SimpleText", context );
        }
    }

    /**
     * Performs no checks, so any key or URL is accepted and a wrong one shows up only as the
     * generic error at translation time.
     */
    @Override
    public void validate( @Nullable String category, @Nonnull ArrayList<ConfigValidationMsg> messages, @Nonnull ArrayList<ConfigConditionAction> conditionActions,
                          @Nonnull ConfigStructureSettings context )
    {

    }

    @Override
    public ConfigStructure.SaveState save( String id, String value, @Nonnull ConfigStructureSettings context )
    {
        // Only the API key is intercepted, encrypted before storing and reported as saved; every
        // other id, including the URL, goes through the inherited save.
        if( id.equals( API_KEY.getKey() ) )
        {
            context.save( id, Encryption.encrypt( value ) );
            return ConfigStructure.SaveState.SAVE;
        }
        return super.save( id, value, context );
    }
}
