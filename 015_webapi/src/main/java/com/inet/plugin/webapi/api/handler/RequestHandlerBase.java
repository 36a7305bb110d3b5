package com.inet.plugin.webapi.api.handler;

import com.inet.annotations.InternalApi;
import com.inet.http.ClientMessageException;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;
import com.inet.plugin.NamedExtension;
import com.inet.plugin.webapi.WebAPICoreServerPlugin;
import com.inet.plugin.webapi.api.interfaces.TypedPathToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.UTFDataFormatException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base implementation to handle GUI requests on the designated path.<br>
 * Can be used as endpoint where no data are send to the server (only answers) <br>
 * To add children of this endpoint use
 * 
 * {@link #registerRequestHandler(RequestHandlerBase) registerRequestHandler}
 * 
 * @param <INPUT> the type of JSON/POJO for data that come from the GUI
 * @param <OUTPUT> the type of JSON/POJO for data to the GUI
 */
@InternalApi
public abstract class RequestHandlerBase<INPUT, OUTPUT>
{

    /**
     * The name under which the handler is registered.
     */
    private final String name;

    /**
     * Registered request handlers.
     */
    private final HashMap<String, RequestHandlerBase<?, ?>> handlers = new HashMap<>();

    /**
     * The generic type of this class that will be used to parse the request.
     */
    private final Type requestType;

    /**
     * A generic request handler.
     */
    private RequestHandler<?, ?> genericRequestHandler = null;

    /**
     * Creates a new {@link RequestHandlerBase} for the given path elements.<br>
     * The path elements must match ^([a-zA-Z]+|v[0-9]+)$, must not be longer than 24 characters and must not be
     * null or empty, otherwise an IllegalArgumentException is thrown.
     * 
     * @param path the PathElements that lead to this Handler.
     */
    @SuppressWarnings("cast")
    public RequestHandlerBase( String... path )
    {
        // Rejects invalid elements before anything else, so a bad path never yields a half-built
        // handler. A leading '/' on an element is removed in the caller's array itself.
        this.name = normalizePath( path );

        this.requestType = findRequestType( getClass() );
    }

    /**
     * Create a new {@link RequestHandlerBase} and use the bundle name as name, if it as a {@link NamedExtension}.<br>
     * If not derivations can use registerRequestHandler to register sub handlers
     */
    public RequestHandlerBase()
    {
        // A class that is not a NamedExtension passes a single null element, and normalizePath
        // rejects it. This constructor therefore only succeeds for NamedExtension subclasses.
        String name = null;
        if( NamedExtension.class.isAssignableFrom( getClass() ) )
        {
            name = ((NamedExtension)this).getExtensionName();
        }
        // Check if the allowed name-format is used
        this.name = normalizePath( name );

        // The request type is resolved as in the constructor with path elements.
        this.requestType = findRequestType( getClass() );
    }

    /**
     * Returns the first type argument of the nearest parameterized superclass of the given class,
     * or null if there is none.
     */
    @Nullable
    private static Type findRequestType( Class<?> cls )
    {
        // Find the request type from the first type argument of the nearest parameterized superclass
        // Walks up from the concrete class to the first superclass that is parameterized. For
        // "class A extends RequestHandlerBase<In, Out>" the type found is In. A non-generic
        // subclass of A reaches A's superclass on the next pass.
        Type genericSuperClass = null;
        do
        {
            genericSuperClass = cls.getGenericSuperclass();
            if( genericSuperClass instanceof ParameterizedType )
            {
                break;
            }
            // Reset so the loop condition keeps searching when this level is not parameterized.
            genericSuperClass = null;
            cls = cls.getSuperclass();
        }
        while( genericSuperClass == null && !cls.equals( Object.class ) );
        if( genericSuperClass != null )
        {
            Type[] typeArguments = ((ParameterizedType)genericSuperClass).getActualTypeArguments();
            if( typeArguments != null && typeArguments.length > 0 )
            {
                return typeArguments[0];
            }
        }
        // No type argument was found, so getJsonFromRequest never parses a body for this handler.
        return null;
    }

    /**
     * checks all the elements of the path and joins them with '/'
     * 
     * @param path the path to check
     * @return the joined path
     */
    private String normalizePath( String... path )
    {
        if( path == null || path.length == 0 )
        {
            throw new IllegalArgumentException( "path components must not be null or empty" );
        }
        for( int i = 0; i < path.length; i++ )
        {
            String e = path[i];
            if( e == null )
            {
                throw new IllegalArgumentException( "path element must not be null" );
            }
            // Only one leading '/' is stripped, so "//x" still fails the pattern check below.
            if( e.length() > 0 && e.charAt( 0 ) == '/' )
            {
                // strip '/' from the begin of the paths
                e = path[i] = e.substring( 1 );
            }
            if( e.trim().isEmpty() )
            {
                throw new IllegalArgumentException( "path element must not be empty after trim" );
            }
            // The version form needs a lowercase 'v': "v2" passes, "V2" and "v" fail, and so do
            // digits mixed with letters.
            if( !e.matches( "^([a-zA-Z]+|v[0-9]+)$" ) )
            {
                throw new IllegalArgumentException( "path element must contain only alphabet characters (a-z and A-Z) or represent a version string (v1, v2, ...): " + e );
            }
            // Elements of 25 or more characters are rejected, so the maximum length is 24.
            if( e.length() >= 25 )
            {
                throw new IllegalArgumentException( String.format( "path element must not be longer than %d characters", 24 ) );
            }
        }
        // For example, {"/Admin", "v1"} gives "admin/v1". Lookups by name must use this
        // lowercased, joined form.
        return String.join( "/", path ).toLowerCase();
    }

    /**
     * Gets the name of this registration. For {@link NamedExtension NamedExtensions} this is the extension name.
     * Automatically lowercased
     * 
     * @return the name of this request handler.
     */
    public final String getName()
    {
        return name;
    }

    /**
     * Specifies whether this request handler can be used in maintenance mode or not.
     * <p>
     * This method must be overridden and return {@code true} if this request handler can be used in maintenance mode.
     * </p>
     * 
     * @return {@code true} if the request handler can be used in maintenance mode, {@code false} otherwise.
     */
    public boolean isAllowedInMaintenanceMode()
    {
        return false;
    }

    /**
     * Specifies whether this request handler can be available without authentication
     * <p>
     * This method must be overridden and return {@code true} if this request handler can be used without
     * authentication.
     * </p>
     * 
     * @return {@code true} if the request handler can be used without authentication, {@code false} otherwise.
     */
    public boolean isAllowedWithoutAuthentication()
    {
        return false;
    }

    /**
     * register a new request handler.
     * 
     * @param handler the new handler to register
     */
    public final synchronized void registerRequestHandler( RequestHandlerBase<?, ?> handler )
    {
        if( handler == null )
        {
            throw new IllegalArgumentException( "request handler must not be null" );
        }
        String name = handler.getName();
        // Names are unique per parent, and a duplicate is rejected rather than replacing the
        // existing handler.
        if( this.handlers.containsKey( name ) )
        {
            throw new IllegalArgumentException( "There is already registed handler under the name: " + name );
        }
        this.handlers.put( name, handler );
    }

    /**
     * get a registered handler for a given path
     * 
     * @param name the name of the request handler
     * @return the request handler or null if there is no handler registered under the name
     */
    @Nullable
    public final RequestHandlerBase<?, ?> getHandler( String name )
    {
        return this.handlers.get( name );
    }

    /**
     * get a list with all request handlers
     * 
     * @return a list with all request handlers
     */
    public final List<RequestHandlerBase<?, ?>> getAllHandlers()
    {
        // Returns a copy, so callers can sort or change it without touching the registry.
        return new ArrayList<RequestHandlerBase<?, ?>>( this.handlers.values() );
    }

    /**
     * Returns whether this request attempts to send a JSON or not.<br>
     * Returns true by default - so you only have to override it if it is an exception
     * 
     * @return true per default
     */
    public boolean shouldSendJsonResponse()
    {
        return true;
    }

    /**
     * Gets the path to the help page that contains information about this request handler.
     * 
     * @return the path to the corresponding help page.
     */
    public abstract String getHelpPageKey();

    /**
     * method to handle a response in a normal way.
     * 
     * @param request javax.servlet.http.HttpServletRequest object that contains the request the client made
     *            of the servlet
     * @param response javax.servlet.http.HttpServletResponse object that contains the response the servlet sends
     *            to the client
     * @param data the data send by the client or null if no data are send
     * @param pathTokens the path tokens of the request
     * @param jsonResponse if {@link #shouldSendJsonResponse()} returns {@code true}, this boolean will also be true,
     *            otherwise false - only has to be used if you want to conditionally write different content
     *            depending on whether you should or not
     * @return the object that should be converted into a json
     * @throws IOException if an IOException occurs during the request
     */
    public abstract OUTPUT handle( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, @Nullable INPUT data, @Nonnull List<String> pathTokens, boolean jsonResponse ) throws IOException;

    /**
     * Method to check whether a request should be handled by the core servlet or not.
     *
     * @param request the request made by the client
     * @param pathTokens the path tokens of the request
     * @return true if the core servlet should handle the request
     */
    public Boolean coreServletHasToHandleRequest( HttpServletRequest request, List<String> pathTokens )
    {
        return Boolean.FALSE;
    }

    /**
     * allows inheriting classes to implement a better type-safe unchecked cast.
     * 
     * @param <Y> type of response for generic type inference
     * @param response the object as response type
     * @return the response
     */
    public final <Y> OUTPUT getTypedResponse( Y response )
    {
        // Because of erasure this cast is unchecked at runtime. A wrong type only fails where the
        // caller uses the result as OUTPUT.
        @SuppressWarnings("unchecked")
        OUTPUT out = (OUTPUT)response;
        return out;
    }

    /**
     * Set a generic request handler for this path.<br>
     * The request handler has to implement TypedPathToken in order to use the generic path as handler path.
     * 
     * @param generateRequestHandler the generic request handler
     */
    public final void setGenericRequestHandler( RequestHandler<?, ?> generateRequestHandler )
    {
        if( generateRequestHandler == null )
        {
            throw new IllegalArgumentException( "The request handler must not be null" );
        }
        if( !TypedPathToken.class.isAssignableFrom( generateRequestHandler.getClass() ) )
        {
            throw new IllegalArgumentException( "The request handler has to implement TypedPathToken." );
        }
        // Only one generic handler is allowed per path. The message names the rejected handler,
        // not the one already set.
        if( this.genericRequestHandler != null )
        {
            throw new IllegalArgumentException( "A generic request handler has already been registered using the name: " + generateRequestHandler.getName() );
        }
        this.genericRequestHandler = generateRequestHandler;
    }

    /**
     * get a generic request handler if it exists.
     * 
     * @return the generic request handler for this path or null if no generic request handler exists
     */
    public final RequestHandler<?, ?> getGenericRequestHandler()
    {
        return this.genericRequestHandler;
    }

    /**
     * Returns if this Request is with data (POST or PUT).
     * 
     * @param req the request
     * @return true if the request has data
     */
    public boolean isMethodAllowedForData( HttpServletRequest req )
    {
        // Only POST and PUT, in any letter case, are read for a body. Every other method gets null
        // data.
        return "POST".equalsIgnoreCase( req.getMethod() ) || "PUT".equalsIgnoreCase( req.getMethod() );
    }

    /**
     * Gets the data from the request.
     *
     * @param request The request to fetch the data from.
     * @return The data from the request (parsed to a class based on the class's generic type) or {@code null}.
     */
    @Nullable
    public final INPUT getJsonFromRequest( HttpServletRequest request )
    {
        // Object and Void as the declared input type mean the handler takes no body.
        if( !isMethodAllowedForData( request ) || this.requestType == null || this.requestType == Object.class || this.requestType == Void.class )
        {
            return null;
        }
        try
        {
            return jsonFromRequest( request, this.requestType );
        }
        catch( Throwable t )
        {
            WebAPICoreServerPlugin.LOGGER.debug( "Could not find JSON from request: " + t.getLocalizedMessage() );
            throw t;
        }
    }

    /**
     * gets a json from an request.
     * 
     * @param request the request to check
     * @param cls the type of the json
     * @return the json as INPUT
     * @throws com.inet.http.ClientMessageException if the json is null or could not have been read
     * @throws IllegalStateException if the json contains attributes that are not part of the type
     */
    @SuppressWarnings("unchecked")
    protected INPUT jsonFromRequest( HttpServletRequest request, Type cls )
    {
        INPUT json;
        try
        {
            Json jsonParser = new Json();
            InputStream jsonStream;
            boolean fromPart = false;
            try
            {
                // A multipart part named "json" takes priority. If the request is not multipart,
                // or that part is absent (a null part gives a NullPointerException), the raw
                // request body is read instead.
                jsonStream = request.getPart( "json" ).getInputStream();
                fromPart = true;
            }
            catch( IOException | IllegalStateException | ServletException | NullPointerException e )
            {
                jsonStream = request.getInputStream();
            }
            // collects the attributes that could not be mapped to the type
            Map<Object, Object> rest = new HashMap<>();
            try
            {
                json = (INPUT)jsonParser.fromJson( jsonStream, cls, rest, null );
            }
            finally
            {
                if( fromPart )
                {
                    jsonStream.close();
                }
            }
            // An empty body or a literal null is treated as a client error.
            if( json == null )
            {
                throw new ClientMessageException( WebAPICoreServerPlugin.MSG.getMsg( "webapi.jsonEmptyError" ) );
            }
            // fail if the json has attributes that are not part of the type
            if( !rest.isEmpty() )
            {
                // Unknown attributes make the whole request fail. This IllegalStateException is
                // not caught by the catch block below.
                throw new IllegalStateException( WebAPICoreServerPlugin.MSG.getMsg( "webapi.additionalDataError", "'" + String.join( "', '", rest.keySet().stream().map( k -> k.toString() ).collect( Collectors.toList() ) ) + "'" ) );
            }
            return json;
        }
        catch( JsonException | IOException e )
        {
            WebAPICoreServerPlugin.LOGGER.debug( e );
            Throwable cause = e;
            // Searches the whole cause chain so that an encoding problem buried inside a wrapper
            // still gets the UTF-8 specific message.
            while( cause != null )
            {
                if( cause instanceof UTFDataFormatException )
                {
                    throw new ClientMessageException( WebAPICoreServerPlugin.MSG.getMsg( "webapi.utf8Error", e.getMessage() ) );
                }
                cause = cause.getCause();
            }
            throw new ClientMessageException( WebAPICoreServerPlugin.MSG.getMsg( "webapi.jsonError", e.getMessage() ) );
        }
    }

    /**
     * check if the webapi endpoint is available
     * All children of this endpoint are not available if this method returns false
     * @return true if this endpoint is available
     */
    public boolean isAvailable()
    {
        // Returning false also hides every registered child handler from the help tree.
        return true;
    }
}
