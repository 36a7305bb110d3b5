/*
 * Reads the provider list as a JSON array of string maps from one configuration value and picks
 * entries out of it. A lookup by name parses the whole list again through getAllAIProviderProps on
 * each call. Display names are matched without regard to case, with spaces treated as hyphens.
 * Provider types come from the AIProviderType extensions registered with the plugin manager and
 * are matched by name against an entry's "key" field.
 */
package com.inet.plugin.ai.structure;

import com.inet.config.ConfigValue;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonParameterizedType;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.ai.AIServerPlugin;
import com.inet.plugin.ai.api.AIProviderType;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Implementation of a class used to retrieve AI Provider properties from the configuration.
 */
public class AIConnectionStoreImpl implements AIConnectionStore {

    /**
     * This static handle on the providers setting is read through get() each time
     * getAllAIProviderProps runs.
     */
    private static final ConfigValue<String> providerListValue = new ConfigValue<>( AIConfigKeys.PROVIDERS_KEY );

    /**
     * {@inheritDoc}
     */
    @Override
    public HashMap<String, String> getAIProviderProps( String providername ) throws IllegalStateException {
        ArrayList<HashMap<String, String>> jsondata = getAllAIProviderProps();
        // An empty list, including one from unparseable JSON, makes this throw
        // IllegalStateException.
        if( jsondata.isEmpty() ) {
            throw new IllegalStateException( AIServerPlugin.MSG.getMsg( "botcommand.unknownprovider", providername, "" ) );
        }
        // The first entry serves as the default: it is returned for an empty name and whenever
        // only one provider exists, even if the given name does not match it.
        HashMap<String, String> data = jsondata.get( 0 );
        if( !"".equals( providername ) && jsondata.size() > 1 ) {
            // Spaces become hyphens on both sides, so "my gpt" and "My-GPT" both become "my-gpt"
            // apart from case, and equalsIgnoreCase then matches them.
            String formattedSearchString = providername.replace( ' ', '-' );
            // When display names collide, findFirst returns the earliest entry, so a later entry
            // with the same name cannot be reached by name.
            Optional<HashMap<String, String>> optional = jsondata.stream()
                    .filter( x -> x.getOrDefault( "displayname", "" ).replace( ' ', '-' ).equalsIgnoreCase( formattedSearchString ) )
                    .findFirst();
            if( !optional.isPresent() ) {
                // The message lists every known display name joined by ", ", and an entry without
                // one shows as an empty name.
                throw new IllegalStateException( AIServerPlugin.MSG.getMsg( "botcommand.unknownprovider", providername,
                        jsondata.stream().map( x -> x.getOrDefault( "displayname", "" ) ).collect( Collectors.joining( ", " ) ) ) );
            }
            data = optional.get();
        }
        return data;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ArrayList<HashMap<String, String>> getAllAIProviderProps() {
        ArrayList<HashMap<String, String>> jsondata;
        try {
            String jsonstring = providerListValue.get();
            jsondata = new Json().fromJson( jsonstring, new JsonParameterizedType( ArrayList.class, new Type[] { HashMap.class } ), new HashMap<>() );
        } catch( Exception e ) {
            // A read or parse exception yields an empty list rather than propagating to the
            // caller.
            jsondata = new ArrayList<>();
        }
        return jsondata;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nullable AIProviderType getAIProvider( HashMap<String, String> props ) {
        List<AIProviderType> providerList = ServerPluginManager.getInstance().get( AIProviderType.class );
        for( AIProviderType provider : providerList ) {
            // An entry without "key" gives null here, which no name equals, so such an entry gets
            // null.
            if( provider.getName().equals( props.get( "key" ) ) ) {
                return provider;
            }
        }
        return null;
    }

}
