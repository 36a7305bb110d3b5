package com.inet.plugin.ai.structure;

import com.inet.config.ConfigKey;
import com.inet.config.structure.ConfigStructure;
import com.inet.config.structure.model.ConfigAction;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigCondition;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigRowAction;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.model.ItemListConfigProperty;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.config.structure.provider.AbstractStructureProvider;
import com.inet.config.structure.provider.ConditionGenerator;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.config.structure.provider.ConfigValidator;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonParameterizedType;
import com.inet.lib.util.Encryption;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.ai.AIServerPlugin;
import com.inet.plugin.ai.api.AIProviderStructureSetting;
import com.inet.plugin.ai.api.AIProviderType;
import com.inet.plugin.ai.api.AIRequest;
import com.inet.plugin.ai.api.Communicator;
import com.inet.plugin.ai.api.ResponseHandler;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

/**
 * Structure provider for AI provider connections.
 */
public class AIConfigKeys extends AbstractStructureProvider
{
    /**
     * ConfigKey to store the connections (= AI-Providers)
     */
    @Nonnull
    public final static ConfigKey PROVIDERS_KEY = new ConfigKey( "ai.providers", "[]", String.class );

    /**
     * Adds the provider to the groups.
     *
     * @param groups   The set of groups to which this provider should add itself
     * @param advanced true, if the advanced properties has to be added, false if not.
     * @param settings provides settings and allows access to current properties values
     */
    @Override
    public void addGroupsTo( @Nonnull Set<ConfigGroup> groups, boolean advanced, @Nonnull ConfigStructureSettings settings )
    {
        groups.add( new ConfigGroup( 103, "categorygroup.ai", translate( settings, "categorygroup.ai" ), null ) );
    }

    /**
     * Adds the provider to the categories. Each has to define the group key with @link
     * ConfigCategory(int, String, String, String) the constructor.
     *
     * @param categories the set of categories to which this provider should add itself
     * @param groupKey   the key of the group
     * @param advanced   true, if the advanced properties has to be added, false if not.
     * @param settings   provides settings and allows access to current properties values
     */
    @Override
    public void addCategoriesTo( @Nonnull Set<ConfigCategory> categories, @Nonnull String groupKey, boolean advanced, @Nonnull ConfigStructureSettings settings )
    {
        switch( groupKey )
        {
            // These keys must match across addGroupsTo, addCategoriesTo, addPropertyGroupsTo,
            // getCategoryIcon and validate. A key that matches no case adds nothing.
            case "categorygroup.ai":
                categories.add( new ConfigCategory( 100, "category.ai.providers", translate( settings, "category.ai.providers" ), "ai-integration.ai-connections" ) );
                break;
        }
    }

    /**
     * Get icon URL of given category key
     *
     * @param categoryKey category key that was provided in @link
     *                    this#addCategoriesTo(Set, String, boolean, ConfigStructureSettings)
     * @return url of category icon or null
     */
    @Nullable
    @Override
    public URL getCategoryIcon( @Nonnull String categoryKey )
    {
        switch( categoryKey )
        {
            case "category.ai.providers":
                // The resource is resolved relative to this class's package; a missing file yields
                // null.
                return getClass().getResource( "ai_provider_48.svg" );
        }
        return null;
    }

    /**
     * Adds the property groups to the current category. Each group has to define category key with @link ConfigCategory(int, String, String, String) the constructor.
     *
     * @param configPropertyGroups the set of property groups to which this provider should add itself
     * @param categoryKey          the key of the category
     * @param advanced             true, if the advanced properties has to be added, false if not.
     * @param settings             provides settings and allows access to current properties values
     */
    @Override
    public void addPropertyGroupsTo( @Nonnull Set<ConfigPropertyGroup> configPropertyGroups, @Nonnull String categoryKey, boolean advanced, @Nonnull ConfigStructureSettings settings )
    {
        switch( categoryKey )
        {
            case "category.ai.providers":
                configPropertyGroups.add( new ConfigPropertyGroup( 100, "group.ai.providers", AIServerPlugin.MSG.getMsg( "aiprovider.title" ) ) );
                break;
        }
    }

    /**
     * Adds the properties to the current property group. Each property has to define property group key with
     * {@link ConfigProperty#ConfigProperty(int, String, String, String, String)} or
     * {@link ConfigProperty#ConfigProperty(int, String, String, String)} the constructor.
     *
     * @param configProperties   the set of properties to which this provider should add itself
     * @param propertyGroupKey   the key of the property group
     * @param advanced           true, if the advanced properties has to be added, false if not.
     * @param settings           provides settings and allows access to current properties values
     */
    @Override
    public void addPropertiesTo( @Nonnull Set<ConfigProperty> configProperties, @Nonnull String propertyGroupKey, boolean advanced, @Nonnull ConfigStructureSettings settings )
    {
        switch( propertyGroupKey )
        {
            case "group.ai.providers":
                configProperties.add(buildProvidersProperty(settings));
                break;
        }
    }

    /**
     * Builds the item list of stored connections plus one add-row template per registered
     * AIProviderType. Stored entries are marked newlyCreated "false" and get their apikey
     * decrypted for the form; save encrypts it again.
     */
    @Nonnull
    private ItemListConfigProperty buildProvidersProperty( @Nonnull ConfigStructureSettings settings )
    {
        final String actionKey = "ai-provider.action";

        ArrayList<HashMap> dataInit;
        try
        {
            String jsonstring = settings.getValue( PROVIDERS_KEY );
            dataInit = (ArrayList<HashMap>) new Json().fromJson( jsonstring, new JsonParameterizedType( ArrayList.class, HashMap.class ), new HashMap<>() );
            dataInit.forEach( h -> {
                h.put( "newlyCreated", "false" ); // entries loaded from the configuration are not newly created
                if( h.get( "apikey" ) != null )
                {
                    try
                    {
                        h.put( "apikey", Encryption.decrypt( (String) h.get( "apikey" ) ) );
                    }
                    catch( Exception e )
                    {
                        h.remove( "apikey" ); // a key that cannot be decrypted has to be entered again
                    }
                }
            } );
        }
        catch( Exception e )
        {
            // A configuration that fails to parse empties the whole list shown.
            dataInit = new ArrayList<>();
        }

        List<AIProviderType> aiProviderTypes = ServerPluginManager.getInstance().get( AIProviderType.class );

        ArrayList<ConfigRowAction> rowActionList = new ArrayList<>();
        ArrayList<ConfigPropertyGroup> groups = new ArrayList<>();
        // This groups list is a single instance shared by every row action; only values and
        // localActions differ per type.
        groups.add( new ConfigPropertyGroup( 0, actionKey ) );
        groups.add( new ConfigPropertyGroup( 1, "ACTION_CHECK_CONNECTION", AIServerPlugin.MSG.getMsg( "ai.checkConnection" ), new ConfigAction( "ACTION_CHECK_CONNECTION", AIServerPlugin.MSG.getMsg( "ai.checkConnection2" ) ) ) );
        for( AIProviderType aiProviderType : aiProviderTypes )
        {
            HashMap<String, Object> values = new HashMap<>();

            ArrayList<ConfigProperty> gptCPpropertys = new ArrayList<>();
            addTo( gptCPpropertys, "key", "Hidden", aiProviderType.getName(), settings );
            // New rows start with newlyCreated "true", which makes validate compare their display
            // name against the stored names.
            addTo( gptCPpropertys, "newlyCreated", "Hidden", String.valueOf( true ), settings );
            addTo( gptCPpropertys, "displayname", "SimpleText", aiProviderType.getDisplayName(), settings );
            for( AIProviderStructureSetting field : aiProviderType.getConfigProperties() )
            {
                addTo( gptCPpropertys, field.getKey(), field.getConfigPropertyType(), field.getDefaultValue(), settings );
            }
            values.put( actionKey, gptCPpropertys );
            values.put( "ACTION_CHECK_CONNECTION", new ArrayList<>() );

            ArrayList<ConfigConditionAction> localActions = new ArrayList<>();
            ConfigCondition configCondition = new ConfigCondition( ConfigCondition.Operation.Equals, "key", aiProviderType.getName() );

            ConfigAction action = new ConfigAction( actionKey, aiProviderType.getDisplayName() );

            // show the gptmodel-dropdown only when an api key is entered
            ConditionGenerator g = new ConditionGenerator();
            // The condition holds only when apikey equals the empty string, so its negation shows
            // gptmodel for any other value.
            ConfigCondition condition = g.createCondition().property( "apikey" ).equals().value( "" );
            localActions.add( g.visibleActionFor( g.createCondition().not( condition ), "gptmodel" ) );

            // Spaces in the type name become hyphens, e.g. "My Type" gives
            // "ai-integration.ai-connections.My-Type".
            String connectionCategory = "ai-integration.ai-connections." + aiProviderType.getName().replace( " ", "-" );
            ConfigCategory configCategory = new ConfigCategory( 0, actionKey, aiProviderType.getDisplayName(), connectionCategory );
            ConfigRowAction item = new ConfigRowAction( action, configCondition, configCategory, groups, values, localActions );
            // Several connections of the same type may be added.
            item.setAddMultipleEntriesAllowed( true );
            rowActionList.add( item );
        }
        ItemListConfigProperty addipa = new ItemListConfigProperty( 0, PROVIDERS_KEY.getKey(), "ItemListAIProvider", dataInit, translate( settings, "add" ), rowActionList.toArray( new ConfigRowAction[rowActionList.size()] ) );
        addipa.setManuallySortable( true );
        return addipa;
    }

    /**
     * Model choices for the gptmodel field, fetched live for the provider keys "GPT", "Claude" and
     * "Gemini"; any other key or field goes to the super implementation. Fetch failures are
     * swallowed, so the list can be empty or partial. query filters by case-insensitive substring;
     * a null query matches every model.
     */
    @Override
    public @Nullable List<LocalizedKey> getSelectValues( @Nonnull String key, String query, ConfigStructureSettings settings )
    {
        if( "gptmodel".equals( key ) )
        {
            if( "GPT".equals( settings.getValue( "key" ) ) )
            {
                final String current = settings.getValue( "gptmodel" );
                final String apiKey = settings.getValue( "apikey" );
                List<LocalizedKey> retval = new ArrayList<>();
                try
                {
                    if( apiKey != null && !apiKey.isBlank() )
                    {
                        List<String> models = fetchOpenAiModels( apiKey );
                        String filter = query == null ? "" : query.toLowerCase();
                        for( String model : models )
                        {
                            // Keeps ids starting with gpt, o3 or o4 and drops variants by
                            // substring; "-202" drops dated ids such as "gpt-4o-2024-08-06".
                            if( model.toLowerCase().contains( filter ) //
                                && ( model.toLowerCase().startsWith( "gpt" ) || model.toLowerCase().startsWith( "o3" ) || model.toLowerCase().startsWith( "o4" ) ) //
                                && !model.toLowerCase().contains( "instruct" ) //
                                && !model.toLowerCase().contains( "-202" ) //
                                && !model.toLowerCase().contains( "realtime" ) && !model.toLowerCase().contains( "audio" ) //
                                && !model.toLowerCase().contains( "preview" ) && !model.toLowerCase().contains( "image" ) //
                                && !model.toLowerCase().contains( "transcribe" ) //
                                && !model.toLowerCase().contains( "tts" ) && !model.toLowerCase().contains( "embed" ) //
                            )
                                retval.add( new LocalizedKey( model, model ) );
                        }
                    }
                }
                catch( Exception e )
                {
                    // ignore, return what was collected so far
                }
                // The stored model is put first when it is absent from the fetched list, even if
                // it does not match the query, so the current selection stays selectable after a
                // failed fetch.
                if( current != null && !current.isBlank() )
                {
                    if( retval.stream().noneMatch( k -> k.getKey().equals( current ) ) )
                        retval.add( 0, new LocalizedKey( current, current ) );
                }
                return retval;
            }
            if( "Claude".equals( settings.getValue( "key" ) ) )
            {
                final String current = settings.getValue( "gptmodel" );
                final String apiKey = settings.getValue( "apikey" );
                List<LocalizedKey> retval = new ArrayList<>();
                try
                {
                    if( apiKey != null && !apiKey.isBlank() )
                    {
                        List<String> models = fetchClaudeModels( apiKey );
                        String filter = query == null ? "" : query.toLowerCase();
                        for( String model : models )
                        {
                            // Claude ids are filtered only by the query and keep the order the API
                            // returned.
                            if( model.toLowerCase().contains( filter ) )
                                retval.add( new LocalizedKey( model, model ) );
                        }
                    }
                }
                catch( Exception e )
                {
                    // ignore, return what was collected so far
                }
                if( current != null && !current.isBlank() )
                {
                    if( retval.stream().noneMatch( k -> k.getKey().equals( current ) ) )
                        retval.add( 0, new LocalizedKey( current, current ) );
                }
                return retval;
            }
            else if( "Gemini".equals( settings.getValue( "key" ) ) )
            {
                final String current = settings.getValue( "gptmodel" );
                final String apiKey = settings.getValue( "apikey" );
                List<LocalizedKey> retval = new ArrayList<>();
                try
                {
                    if( apiKey != null && !apiKey.isBlank() )
                    {
                        List<String> models = fetchGeminiModels( apiKey );
                        String filter = query == null ? "" : query.toLowerCase();
                        for( String model : models )
                        {
                            // Same exclusions as for GPT but without the "-202" rule; ids must
                            // start with gemini once the "models/" prefix is stripped.
                            if( model.toLowerCase().contains( filter )//
                                && model.toLowerCase().startsWith( "gemini" ) //
                                && !model.toLowerCase().contains( "instruct" ) //
                                && !model.toLowerCase().contains( "realtime" ) && !model.toLowerCase().contains( "audio" ) //
                                && !model.toLowerCase().contains( "preview" ) && !model.toLowerCase().contains( "image" ) //
                                && !model.toLowerCase().contains( "transcribe" ) //
                                && !model.toLowerCase().contains( "tts" ) && !model.toLowerCase().contains( "embed" ) //
                            )
                                retval.add( new LocalizedKey( model, model ) );
                        }
                    }
                }
                catch( Exception e )
                {
                    // ignore, return what was collected so far
                }
                if( current != null && !current.isBlank() )
                {
                    if( retval.stream().noneMatch( k -> k.getKey().equals( current ) ) )
                        retval.add( 0, new LocalizedKey( current, current ) );
                }
                return retval;
            }
        }
        return super.getSelectValues( key, query, settings );
    }

    /**
     * Reads the body of a model list request, the error body on a non-2xx status, and closes the
     * stream and the connection. Returns null when there is no body to read.
     */
    @Nullable
    private static String readResponse( @Nonnull HttpURLConnection con ) throws IOException
    {
        try
        {
            int status = con.getResponseCode();
            InputStream stream = ( status >= 200 && status < 300 ) ? con.getInputStream() : con.getErrorStream();
            if( stream == null )
                return null;

            try( InputStream in = stream )
            {
                return new String( in.readAllBytes(), StandardCharsets.UTF_8 );
            }
        }
        finally
        {
            con.disconnect();
        }
    }

    /**
     * Lists OpenAI model ids, newest first. On a non-2xx status the error body is read instead; if
     * it has no data list the result is empty. A missing or non-Integer created value throws from
     * the comparator, and getSelectValues catches it.
     */
    @Nonnull
    List<String> fetchOpenAiModels( @Nonnull String apiKey ) throws IOException
    {
        HttpURLConnection con = (HttpURLConnection) new URL( System.getProperty( "ai.openai.url", "https://api.openai.com" ) + "/v1/models" ).openConnection();
        con.setRequestMethod( "GET" );
        con.setRequestProperty( "Authorization", "Bearer " + apiKey );
        con.setDoOutput( false );

        String response = readResponse( con );
        if( response == null )
            return new ArrayList<>();
        HashMap<String, Object> parsed = (HashMap<String, Object>) new Json().fromJson( response, HashMap.class );
        Object dataObj = parsed.get( "data" );
        if( !( dataObj instanceof List<?> ) )
            return new ArrayList<>();
        List<?> rawList = (List<?>) dataObj;
        // newest first
        List<HashMap<String, Object>> sorted = rawList.stream().map( o -> (HashMap<String, Object>) o ).sorted( new Comparator<HashMap<String, Object>>()
        {
            @Override
            public int compare( HashMap<String, Object> a, HashMap<String, Object> b )
            {
                // b is compared to a, not a to b, so the sort is descending by created.
                return ( (Integer) b.get( "created" ) ).compareTo( (Integer) a.get( "created" ) );
            }
        } ).collect( Collectors.toList() );
        List<String> result = new ArrayList<>();
        for( HashMap<String, Object> m : sorted )
        {
            if( m == null )
                continue;
            Object id = m.get( "id" );
            if( id instanceof String && !( (String) id ).isBlank() )
                result.add( (String) id );
        }
        return result;
    }

    /**
     * Lists Claude model ids in API order, with the same error-body and empty-result handling as
     * fetchOpenAiModels.
     */
    @Nonnull
    List<String> fetchClaudeModels( @Nonnull String apiKey ) throws IOException
    {
        HttpURLConnection con = (HttpURLConnection) new URL( System.getProperty( "ai.claude.url", "https://api.anthropic.com" ) + "/v1/models" ).openConnection();
        con.setRequestMethod( "GET" );
        con.setRequestProperty( "x-api-key", apiKey );
        // The Anthropic API requires this version header on its requests.
        con.setRequestProperty( "anthropic-version", "2023-06-01" );
        con.setDoOutput( false );

        String response = readResponse( con );
        if( response == null )
            return new ArrayList<>();
        HashMap<String, Object> parsed = (HashMap<String, Object>) new Json().fromJson( response, HashMap.class );
        Object dataObj = parsed.get( "data" );
        if( !( dataObj instanceof List<?> ) )
            return new ArrayList<>();
        List<?> rawList = (List<?>) dataObj;
        List<HashMap<String, Object>> idList = rawList.stream().map( o -> (HashMap<String, Object>) o ).collect( Collectors.toList() );
        List<String> result = new ArrayList<>();
        for( HashMap<String, Object> m : idList )
        {
            if( m == null )
                continue;
            Object id = m.get( "id" );
            if( id instanceof String && !( (String) id ).isBlank() )
                result.add( (String) id );
        }
        return result;
    }

    @SuppressFBWarnings( value = "URLCONNECTION_SSRF_FD", justification = "fix hardcoded URL" )
    @Nonnull
    List<String> fetchGeminiModels( @Nonnull String apiKey ) throws IOException
    {
        // The Gemini API takes the key as a query parameter instead of a header.
        URL url = new URL( System.getProperty( "ai.gemini.url", "https://generativelanguage.googleapis.com" ) + "/v1beta/models?key=" + apiKey );
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        con.setRequestMethod( "GET" );
        con.setDoOutput( false );

        String response = readResponse( con );
        if( response == null )
            return new ArrayList<>();
        HashMap<String, Object> parsed = (HashMap<String, Object>) new Json().fromJson( response, HashMap.class );
        Object modelsObj = parsed.get( "models" );
        if( !( modelsObj instanceof List<?> ) )
            return new ArrayList<>();
        List<?> rawList = (List<?>) modelsObj;
        List<HashMap<String, Object>> idList = rawList.stream().map( o -> (HashMap<String, Object>) o ).collect( Collectors.toList() );
        List<String> result = new ArrayList<>();
        for( HashMap<String, Object> m : idList )
        {
            if( m == null )
                continue;
            Object id = m.get( "name" );
            if( id instanceof String && !( (String) id ).isBlank() )
            {
                // "models/gemini-1.5-pro" becomes "gemini-1.5-pro", so the gemini prefix check in
                // getSelectValues can match.
                if( ( (String) id ).startsWith( "models/" ) )
                    id = ( (String) id ).substring( "models/".length() );
                result.add( (String) id );
            }
        }
        // reverse the order returned by the API
        Collections.reverse( result );
        return result;
    }

    /**
     * Check and return message if the entered information is correct.
     *
     * @param categoryKey path of the category that has to be validated
     * @param messages    The messages that should be displayed to the client
     * @param conditions  the ConditionActions that should be updated if one of the old conditions was fulfilled or changed
     * @param settings    provides settings and allows access to current properties values
     */
    @Override
    public void validate( @Nullable String categoryKey, @Nonnull ArrayList<ConfigValidationMsg> messages, @Nonnull ArrayList<ConfigConditionAction> conditions,
                          @Nonnull ConfigStructureSettings settings )
    {
        if( "ai-provider.action".equals( categoryKey ) )
        {
            ConfigValidator validator = new ConfigValidator(messages, settings);
            if( "true".equals( settings.getValue( "newlyCreated" ) ) ) /* only newly created entries are checked against the existing names */
            {
                ArrayList<HashMap> dataInit;
                try
                {
                    String jsonstring = settings.getValue( PROVIDERS_KEY );
                    dataInit = (ArrayList<HashMap>) new Json().fromJson( jsonstring, new JsonParameterizedType( ArrayList.class, HashMap.class ), new HashMap<>() );
                }
                catch( Exception e )
                {
                    dataInit = new ArrayList<>();
                }
                // This is an exact, case-sensitive match against the stored names. A missing
                // displayname compares as "".
                if( dataInit.stream().anyMatch( entry -> ( (String) entry.getOrDefault( "displayname", "" ) ).equals( settings.getValue( "displayname" ) ) ) )
                    messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid, AIServerPlugin.MSG.getMsg( "ai.duplicatename" ), "displayname" ) );
            }

            validator.checkNotEmpty( "displayname" );

            AIProviderType aiProviderType;
            Iterator<AIProviderType> iterator = ServerPluginManager.getInstance().get( AIProviderType.class ).iterator();
            // Finds the type whose name equals key. If none matches, validation returns after the
            // generic checks, with no type-specific validation.
            do
            {
                if( !iterator.hasNext() )
                {
                    return;
                }
                aiProviderType = iterator.next();
            }
            while( !aiProviderType.getName().equals( settings.getValue( "key" ) ) );
            aiProviderType.validate( validator, messages, settings );
        }
        else if( "category.ai.providers".equals( categoryKey ) )
        {
            ArrayList<HashMap> dataInit;
            try
            {
                String jsonstring = settings.getValue( PROVIDERS_KEY );
                dataInit = (ArrayList<HashMap>) new Json().fromJson( jsonstring, new JsonParameterizedType( ArrayList.class, HashMap.class ), new HashMap<>() );
            }
            catch( Exception e )
            {
                dataInit = new ArrayList<>();
            }
            // Counts distinct lower-cased names: "Chat" and "chat" give 1 distinct name for 2
            // entries and mark the list invalid. Entries without a displayname all count as "" and
            // collide with each other.
            if( dataInit.stream().map( entry -> ( (String) entry.getOrDefault( "displayname", "" ) ).toLowerCase() ).distinct().count() < dataInit.size() )
                messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid, AIServerPlugin.MSG.getMsg( "ai.duplicatename" ), PROVIDERS_KEY ) );
        }
    }

    /**
     * Saves the current settings for currentKey. You should only overwrite this, if you want to prevent the standard save behavior.
     *
     * @param currentKey the key that this provider changed.
     * @param value      the property value that was changed
     * @param settings   provides settings and allows access to current properties values.
     * @return Returns one of the constants of ConfigStructure.SaveState so that the framework knows how to proceed.
     * @see com.inet.config.structure.ConfigStructure.SaveState
     */
    @Override
    public ConfigStructure.SaveState save( String currentKey, String value, @Nonnull ConfigStructureSettings settings )
    {
        switch( currentKey )
        {
            // Non-blank api keys are encrypted before storing; blank or missing keys are stored as
            // given. Malformed JSON in value throws out of save.
            case "ai.providers":
                Json json = new Json();
                ArrayList<HashMap> connections = (ArrayList<HashMap>) json.fromJson( value, new JsonParameterizedType( ArrayList.class, HashMap.class ), new HashMap<>() );
                connections = connections.stream().peek( con -> {
                    String apiKey = (String) con.get( "apikey" );
                    if( apiKey != null && !apiKey.isBlank() )
                        con.put( "apikey", Encryption.encrypt( apiKey ) );
                } ).collect( Collectors.toCollection( ArrayList::new ) );
                value = json.toJson( connections );
                settings.save( PROVIDERS_KEY, value );
                return ConfigStructure.SaveState.SAVE;
        }
        return super.save( currentKey, value, settings );
    }

    /**
     * Do an action.
     *
     * @param actionKey Key of action
     * @param messages  The messages that should be displayed to the client
     * @param settings  provides settings and allows access to current properties values
     */
    @Override
    public void action( @Nonnull String actionKey, @Nonnull ArrayList<ConfigValidationMsg> messages, @Nonnull ConfigStructureSettings settings )
    {
        if( actionKey.equals( "ACTION_CHECK_CONNECTION" ) )
        {
            ConnectionTestTool testTool = new ConnectionTestTool();
            final Object lck2 = new Object();
            final AtomicBoolean finished = new AtomicBoolean( false );
            // Non-empty response text counts as connected, and testTool.isTestSuccessful() then
            // picks Valid or Warning. Empty text reports the error text, or
            // ai.connection.error.unknown when that is blank. finished is set before notifyAll so
            // the waiting thread sees it on wake-up.
            ResponseHandler handler = response -> {
                String text = response.getResponseText();
                ConfigValidationMsg msg;
                if( text != null && !text.isEmpty() )
                {
                    if( testTool.isTestSuccessful() )
                    {
                        msg = new ConfigValidationMsg( ConfigValidationMsg.Type.Valid, translate( settings, "ai.connected" ), "" );
                    }
                    else
                    {
                        msg = new ConfigValidationMsg( ConfigValidationMsg.Type.Warning, translate( settings, "ai.connected_no_tool" ), "" );
                    }
                }
                else
                {
                    String error = response.getErrorText();
                    if( error == null || error.isBlank() )
                        error = translate( settings, "ai.connection.error.unknown" );
                    msg = new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid, translate( settings, "ai.notconnection", error ), "" );
                }
                synchronized( lck2 )
                {
                    if( finished.compareAndSet( false, true ) )
                        messages.add( msg );
                    lck2.notifyAll();
                }
            };
            // The lock is held from before the request starts until wait releases it, so a handler
            // running on another thread blocks on lck2 until this thread waits, and its notifyAll
            // cannot be lost. A handler called on this same thread re-enters the lock and notifies
            // before the wait begins, so the wait runs to the timeout; finished is then already
            // true, which keeps the timeout message out.
            synchronized( lck2 )
            {
                List<AIProviderType> m = ServerPluginManager.getInstance().get( AIProviderType.class );
                // If no type's name equals key, no request is sent and the wait also ends by
                // timeout.
                for( AIProviderType aiProviderType : m )
                {
                    if( aiProviderType.getName().equals( settings.getValue( "key" ) ) )
                    {
                        ArrayList<ConfigValidationMsg> messages2 = new ArrayList<>();
                        aiProviderType.validate( new ConfigValidator( messages2, settings ), messages2, settings );
                        // Any Invalid message from the provider's own validation stops the check
                        // before a request is sent; those messages are returned and no wait
                        // happens.
                        if( messages2.stream().anyMatch( f -> f.getType() == ConfigValidationMsg.Type.Invalid ) )
                        {
                            messages.addAll( messages2 );
                            return;
                        }
                        messages.addAll( messages2 );
                        HashMap<String, String> m2 = new HashMap<>();
                        Properties values = settings.getValues();
                        // Without values no request starts for this provider. Unless a later type
                        // has the same name, nothing notifies the lock, and the wait below ends
                        // only by timeout, reporting ai.timeout.
                        if( values == null )
                            continue;
                        for( String key : values.stringPropertyNames() )
                        {
                            m2.put( key, settings.getValue( key ) );
                        }
                        Communicator communicator = aiProviderType.createCommunicator( m2 );
                        AIRequest request = new AIRequest( "configuration", //
                            "Please call the connection_test tool once and only once to verify the connection. Then say DONE.", //
                            handler, null, List.of( testTool ) );
                        request.setForceTool( true );
                        // The empty stream handler discards partial streamed output; only the
                        // response passed to handler is evaluated.
                        request.setStreaming( true );
                        request.setStreamHandler( s -> {} );
                        communicator.runRequest( request );
                        break;
                    }
                }
                try
                {
                    // Waits at most getTimeoutMillis(), 30 000 ms (30 seconds) by default.
                    lck2.wait( getTimeoutMillis() );
                }
                catch( InterruptedException e )
                {
                    AIServerPlugin.LOGGER.error( e );
                }
                // The finished flag, not the return of wait, tells a notification apart from a
                // timeout. An interrupt also ends up here and reports a timeout unless the handler
                // already ran.
                if( finished.compareAndSet( false, true ) )
                {
                    messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid, translate( settings, "ai.timeout" ), "" ) );
                }
            }
        }
    }

    /**
     * Get timeout in milliseconds for the finish of the request to get the information, if the ai is online and ready for queries.
     *
     * @return timeout in milliseconds
     */
    protected long getTimeoutMillis()
    {
        // 30 seconds; subclasses may override this.
        return 30_000;
    }

}
