package com.inet.plugin.taskplanner.cowork.server;

import static com.inet.plugin.taskplanner.cowork.TaskPlannerCoWorkMessageServerPlugin.CONFIG_COWORK_SERVER;
import static com.inet.plugin.taskplanner.cowork.TaskPlannerCoWorkMessageServerPlugin.CONFIG_COWORK_TOKEN;
import static com.inet.plugin.taskplanner.cowork.TaskPlannerCoWorkMessageServerPlugin.COWORK_SERVER;
import static com.inet.plugin.taskplanner.cowork.TaskPlannerCoWorkMessageServerPlugin.COWORK_TOKEN;
import static com.inet.plugin.taskplanner.cowork.TaskPlannerCoWorkMessageServerPlugin.MSG;

import com.inet.http.ClientMessageException;
import com.inet.http.upload.AttachmentDescription;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.taskplanner.cowork.server.data.CoWorkChannels;
import com.inet.plugin.taskplanner.cowork.server.data.CoWorkTeams;
import com.inet.plugin.taskplanner.cowork.server.util.CoWorkConfigException;
import com.inet.plugin.taskplanner.cowork.server.util.MultipartRequestWriter;
import com.inet.shared.http.upload.AttachmentType;
import com.inet.taskplanner.server.api.action.PlaceholderResolver;
import com.inet.taskplanner.server.api.action.ResultActionDefinition;
import com.inet.taskplanner.server.api.action.ResultActionHelper;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.job.JobResultContainer;
import com.inet.taskplanner.server.api.result.FileResult;
import com.inet.taskplanner.server.api.result.Result;
import com.inet.taskplanner.server.api.result.ResultFlavor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

/**
 * Holds one action's target team, channel, message text and attachment flag, and talks to the
 * CoWork REST API. The server URL and token are read from configuration each time a connection is
 * opened, so changed settings apply without rebuilding a client.
 */
public class CoWorkClient
{

    private GUID teamId;

    private GUID channelId;

    private String message;

    /**
     * Defaults to FALSE so clients built only by the private constructor, as in testConnection and
     * getTeams, never hold a null flag.
     */
    private Boolean addAttachments = Boolean.FALSE;

    private CoWorkClient()
    {
        super();
    }

    /**
     * Creates a new CoWorkClient for the given action definition
     *
     * @param definition the definition with the properties
     * @return a new CoWorkClient, never null
     */
    public static CoWorkClient fromDefinition( ResultActionDefinition definition )
    {
        CoWorkClient sender = new CoWorkClient();
        Map<String, String> properties = definition.getProperties();
        String teamChannel = ResultActionHelper.getNonEmptyProperty( properties, "teamChannel" );
        // The limit of 2 splits at the first hyphen only, and everything after it goes to the
        // channel part. Without a hyphen, ids has one entry and channelId stays null, which
        // validate() reports as a missing channel.
        String[] ids = teamChannel.split( "-", 2 );
        sender.teamId = ids.length > 0 ? GUID.valueOf( ids[0] ) : null;
        sender.channelId = ids.length > 1 ? GUID.valueOf( ids[1] ) : null;
        sender.message = ResultActionHelper.getNonEmptyProperty( properties, "message" );
        // Boolean.valueOf is true only for "true", ignoring case; any other text, or null, gives
        // false.
        sender.addAttachments = Boolean.valueOf( ResultActionHelper.getNonEmptyProperty( properties, "addAttachments" ) );
        return sender;
    }

    /**
     * Open a {@link HttpURLConnection} to add a message to the target
     * 
     * @return a HttpURLConnection, never null
     */
    public HttpURLConnection openConnection()
    {
        // Uses the stored ids, so the URL ends in a channel's messages path only when both ids are
        // set.
        return openConnectionFor( teamId, channelId );
    }

    /**
     * Open a {@link HttpURLConnection} for the given target
     * 
     * @param teamId optional team id
     * @param channelId optional channel id
     * @return a HttpURLConnection, never null
     */
    private HttpURLConnection openConnectionFor( @Nullable GUID teamId, @Nullable GUID channelId )
    {
        String server = COWORK_SERVER.get();
        String token = COWORK_TOKEN.get();
        return openConnectionTo( server, token, teamId, channelId );
    }

    /**
     * Open a {@link HttpURLConnection} for the given target with the given cowork credentials.
     * 
     * @param server url to the server
     * @param token server access token
     * @param teamId optional team id
     * @param channelId optional channel id
     * @return a HttpURLConnection, never null
     */
    @SuppressFBWarnings( value = "URLCONNECTION_SSRF_FD", justification = "The URL is set up by an administrative user account and must have the API sub-path for cowork." )
    private HttpURLConnection openConnectionTo( String server, String token, @Nullable GUID teamId, @Nullable GUID channelId )
    {
        // Both settings are checked before the URL is built. Each error names its ConfigKey, so
        // the message can point to the setting that is missing.
        if( StringFunctions.isEmpty( server ) )
        {
            throw new CoWorkConfigException( MSG.getMsg( "config.server.missing" ), CONFIG_COWORK_SERVER );
        }
        if( StringFunctions.isEmpty( token ) )
        {
            throw new CoWorkConfigException( MSG.getMsg( "config.token.missing" ), CONFIG_COWORK_TOKEN );
        }

        StringBuilder url = new StringBuilder();
        url.append( server );
        if( !server.endsWith( "/" ) )
        {
            url.append( "/" );
        }

        url.append( "api/cowork/teams/" );
        if( teamId != null )
        {
            url.append( teamId ).append( "/channels/" );
            if( channelId != null )
            {
                url.append( channelId ).append( "/messages/" );
            }
        }

        try
        {
            URL urlObject = new URL( url.toString() );
            // Accepts only schemes starting with "http", that is http and https. Other schemes are
            // rejected before the cast to HttpURLConnection below.
            if( !urlObject.getProtocol().startsWith( "http" ) )
            {
                throw new CoWorkConfigException( MSG.getMsg( "config.url.notHttp" ), CONFIG_COWORK_SERVER );
            }
            HttpURLConnection connection = (HttpURLConnection)urlObject.openConnection();
            // Every request carries the configured token as a Bearer header.
            connection.setRequestProperty( "Authorization", "Bearer " + token );
            return connection;
        }
        catch( IOException e )
        {
            // Also catches MalformedURLException, which is an IOException.
            throw new ClientMessageException( StringFunctions.getUserFriendlyErrorMessage( e ) );
        }
    }

    /**
     * Send the results with this connection
     * 
     * @param messageResults the results to send
     */
    public void sendResults( List<JobResultContainer> messageResults )
    {
        // In the attachment branch, body is passed as null, so sendRequest writes no JSON body of
        // its own. The callback then switches the method to POST and writes the whole multipart
        // body. Passing requestData there as well would make sendRequest write to the same stream
        // first.
        HttpURLConnection connection = openConnection();
        Map<String, Object> requestData = new HashMap<>();
        requestData.put( "text", message );

        if( addAttachments.booleanValue() )
        {
            // requestData is captured here. The "attachments" entry is added only after the files
            // are written, and only if there is at least one.
            Consumer<HttpURLConnection> fileWriter = con ->
            {
                try( MultipartRequestWriter mrw = new MultipartRequestWriter( con ) )
                {
                    con.setRequestMethod( "POST" );
                    con.setDoOutput( true );

                    // A single counter across all containers gives unique part names: attachment0,
                    // attachment1, and so on.
                    int count = 0;
                    List<AttachmentDescription> descriptions = new ArrayList<>();
                    for( JobResultContainer messageResult : messageResults )
                    {
                        // Containers whose results cannot be processed contribute no files.
                        if( !messageResult.areResultsProcessable() )
                        {
                            continue;
                        }
                        List<Result> fileResults = (List<Result>)messageResult.getResults( ResultFlavor.FILE );
                        for( Result file : fileResults )
                        {
                            FileResult fileResult = (FileResult)file;
                            descriptions.add( new AttachmentDescription( fileResult.getFileName(), System.currentTimeMillis(), AttachmentType.Attachment ) );
                            mrw.writeFile( "attachment" + count++, fileResult.getFileName(), fileResult.getFileContent() );
                        }
                    }
                    if( descriptions.size() > 0 )
                    {
                        requestData.put( "attachments", descriptions );
                    }
                    // The JSON part is written after the files so it can carry the descriptions
                    // collected while writing them.
                    mrw.writeJson( requestData );
                }
                catch( Exception e )
                {
                    // Any failure while writing is rethrown as ClientMessageException with the
                    // original message only.
                    throw new ClientMessageException( e.getMessage() );
                }
            };
            sendRequest( connection, null, null, fileWriter );
        }
        else
        {
            sendRequest( connection, requestData, null, null );
        }
    }

    /**
     * Sends a json-formatted request from the HttpURLConnection and parse the return into the given class object via
     * Json if there is a callback required.
     * 
     * @param <T> the type
     * @param connection the connection to use
     * @param body the data to send, can be null
     * @param responseClass the class to parse the input back, can be null
     * @return the object created from the response body, or null if responseClass is null.
     */
    public <T> T sendRequest( HttpURLConnection connection, @Nullable Object body, @Nullable Class<T> responseClass )
    {
        return sendRequest( connection, body, responseClass, null );
    }

    /**
     * Sends a json-formatted request from the HttpURLConnection and parse the return into the given class object via
     * Json if there is a callback required.
     * 
     * @param <T> the type
     * @param connection the connection to use
     * @param body the data to send, can be null
     * @param responseClass the class to parse the input back, can be null
     * @param prepareRequest callback to prepare the request, can be null (e.g. override request method or body format)
     * @return the object created from the response body, or null if responseClass is null.
     */
    public <T> T sendRequest( HttpURLConnection connection, @Nullable Object body, @Nullable Class<T> responseClass,
                              @Nullable Consumer<HttpURLConnection> prepareRequest )
    {
        try
        {
            // The method follows the body: GET without one, POST with one. prepareRequest may
            // still change it afterwards.
            connection.setRequestMethod( body == null ? "GET" : "POST" );
            connection.setRequestProperty( "Content-Type", "application/json; charset=utf-8" );
            // Only connecting is bounded, by 10000 ms (10 s); no read timeout is set here.
            connection.setConnectTimeout( 10000 );
            connection.setInstanceFollowRedirects( true );

            Json json = new Json();
            if( body != null )
            {
                connection.setDoOutput( true );
                try( OutputStream os = connection.getOutputStream() )
                {
                    json.toJson( body, os );
                }
            }
            // The callback runs after any JSON body and before connect(), so it can still change
            // the method and headers and write its own body.
            if( prepareRequest != null )
            {
                prepareRequest.accept( connection );
            }

            connection.connect();
            int code = connection.getResponseCode();
            // Only 200 counts as success. For codes of 400 and above, getInputStream throws
            // IOException, which ends in the generic error below. For other codes, an "error"
            // entry in the body is reported; without one, processing continues.
            switch( code )
            {
                case HttpURLConnection.HTTP_OK:
                    // do nothing
                    break;
                case HttpURLConnection.HTTP_UNAUTHORIZED:
                    throw new ClientMessageException( MSG.getMsg( "config.error.denied", connection.getURL().toExternalForm() ) );
                case HttpURLConnection.HTTP_FORBIDDEN:
                    throw new ClientMessageException( MSG.getMsg( "config.error.forbidden" ) );
                default:
                    try( InputStream is = connection.getInputStream() )
                    {
                        Map<String, String> error = (Map<String, String>)new Json().fromJson( is, Map.class, String.class, String.class );
                        if( !StringFunctions.isEmpty( error.get( "error" ) ) )
                        {
                            throw new ClientMessageException( MSG.getMsg( "config.error.occurred", code, error.get( "error" ) ) );
                        }
                    }
                    break;
            }

            // With no responseClass, the response body is never read.
            if( responseClass == null )
            {
                return null;
            }

            return json.fromJson( connection.getInputStream(), responseClass );
        }
        catch( JsonException | IOException e )
        {
            throw new ClientMessageException( MSG.getMsg( "config.genericerror.occurred", StringFunctions.getUserFriendlyErrorMessage( e ) ) );
        }
        finally
        {
            // Runs on every path, so each connection serves exactly one request; callers open a
            // new one for each call.
            connection.disconnect();
        }
    }

    /**
     * Tests the connection settings by sending a GET request to the teams API.
     * 
     * @param server the server url
     * @param token the token
     */
    public static void testConnection( String server, String token )
    {
        CoWorkClient sender = new CoWorkClient();
        // Both ids are null, so this is a GET on the teams list. It succeeds only on a 200 whose
        // body parses as a JSON list; otherwise it throws ClientMessageException.
        HttpURLConnection connection = sender.openConnectionTo( server, token, null, null );
        // connect test via GET request
        sender.sendRequest( connection, null, List.class );
    }

    /**
     * Resolve the placeholders of this client
     * 
     * @param messageResults the result to get data from
     */
    public void resolvePlaceholders( List<JobResultContainer> messageResults )
    {
        // Overwrites the template in place, so a second call works on text that is already
        // resolved.
        this.message = new PlaceholderResolver( message ).addMetaData( messageResults ).resolve();
    }

    /* ---------------------------------------- [Validation] ---------------------------------------- */

    /**
     * Validate the copied settings
     * 
     * @throws ValidationException if the team or channel is missing or the target can not be reached
     */
    public void validate() throws ValidationException
    {
        // The ids are checked before any network call, so a definition without a hyphen fails
        // without contacting the server.
        if( teamId == null )
        {
            throw new ValidationException( MSG.getMsg( "config.team.missing" ) );
        }
        if( channelId == null )
        {
            throw new ValidationException( MSG.getMsg( "config.channel.missing" ) );
        }
        try
        {
            // GETs the channel's messages URL to prove that the target is reachable with the
            // current settings.
            sendRequest( openConnection(), null, List.class );
        }
        catch( Throwable e )
        {
            // Catches Throwable, so configuration errors and connection errors alike surface as a
            // ValidationException carrying the message.
            throw new ValidationException( e.getMessage() );
        }
    }

    /**
     * Get the teams from the actual configured server
     * 
     * @return the teams from the server
     */
    public static @Nullable CoWorkTeams getTeams()
    {
        CoWorkClient client = new CoWorkClient();
        HttpURLConnection connection = client.openConnectionFor( null, null );
        // Uses the current configuration, and throws instead of returning null when the server
        // answers with an error.
        return client.sendRequest( connection, null, CoWorkTeams.class );
    }

    /**
     * Get the channel of a team from the actual configured server
     * 
     * @param id of the team
     * @return the channels from the server
     */
    public static @Nullable CoWorkChannels getChannels( GUID id )
    {
        CoWorkClient client = new CoWorkClient();
        HttpURLConnection connection = client.openConnectionFor( id, null );
        // Lists the channels of one team, using the current configuration.
        return client.sendRequest( connection, null, CoWorkChannels.class );
    }

}
