package com.inet.plugin.webapi.api.handler;

import com.inet.annotations.InternalApi;
import com.inet.http.ClientMessageException;
import com.inet.lib.io.PositionInputStream;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;
import com.inet.plugin.NamedExtension;
import com.inet.plugin.webapi.WebAPICoreServerPlugin;
import com.inet.plugin.webapi.api.interfaces.TypedPathToken;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.EOFException;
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

/**
 * Theb base class for handling different REST calls. The handler can have it's own subsegment of the handled path.
 *
 * @param <INPUT> the input JSON object type for the {@link #handle(HttpServletRequest, HttpServletResponse, Object, List, boolean)} method
 * @param <OUTPUT> the output JSON object type for the {@link #handle(HttpServletRequest, HttpServletResponse, Object, List, boolean)} method
 */
@InternalApi
public abstract class RequestHandlerBase<INPUT, OUTPUT>
{

    /**
     * the name
     */
    @Nonnull
    private final String path;

    /**
     * the registered child handlers by their name
     */
    @Nonnull
    private final HashMap<String, RequestHandlerBase<?, ?>> handlers = new HashMap<>();

    /**
     * The first generic argument of the nearest superclass that has at least two. It stays null
     * when no such superclass exists.
     */
    @Nullable
    private Type inputType;

    /**
     * The second generic argument, resolved together with inputType.
     */
    @Nullable
    private Type outputType;

    /**
     * At most one per handler. Set once through setGenericRequestHandler and never replaced.
     */
    @Nullable
    private RequestHandler<?, ?> genericRequestHandler = null;

    /**
     * Create a new {@link RequestHandlerBase} that only handles the path declared by the given components. One or more elements can be given. Each
     * path element must contain at least one character and only alphabetical characters from a-z and A-Z or match the version string pattern like
     * v1 or V2. If this is a {@link TokenFromParentHandler} this constructor must only called with one parameter.
     *
     * @param path the components of the {@link #getName() name}
     */
    public RequestHandlerBase(@Nonnull String... path)
    {
        // The path is validated first, so an invalid path throws before any type resolution.
        this.path = buildPath( path );
        resolveGenericTypes();
    }

    /**
     * Create a new {@link RequestHandlerBase}
     */
    public RequestHandlerBase()
    {
        // The generic types are resolved after the path, as in the constructor with path
        // components.
        String name = null;
        if( NamedExtension.class.isAssignableFrom( getClass() ) )
        {
            name = ((NamedExtension)this).getExtensionName();
        }
        // If the class is not a NamedExtension, name is null. It is passed as a one-element array
        // holding null, and buildPath throws "path element must not be null".
        this.path = buildPath( name );
        resolveGenericTypes();
    }

    /**
     * Resolves inputType and outputType from the generic superclass of the runtime class.
     */
    private void resolveGenericTypes()
    {
        Type superType = null;
        // Walks up from the runtime class to the first superclass declared with at least two type
        // arguments. For example, AvailableSearchTags extends RequestHandlerBase<Void, Map<String,
        // String>> gives input Void and output Map<String, String>. For WithCurrentPathToken<I, O,
        // P> the first two arguments are still input and output. If that superclass is declared
        // with type variables, those TypeVariable objects are stored as they are.
        Class<?> type = this.getClass();
        do
        {
            superType = type.getGenericSuperclass();
            // ensure it's the generic superclass and has at least the 2 generic variables.
            if( superType instanceof ParameterizedType && ((ParameterizedType)superType).getActualTypeArguments().length >= 2 )
            {
                break;
            }
            // Reset so that the loop condition keeps climbing when this level does not qualify.
            superType = null;
            type = type.getSuperclass();
        }
        while( superType == null && type != null && !type.equals( Object.class ) );

        // With no qualifying superclass both types stay null, and getInputType and getOutputType
        // return null.
        if( superType != null )
        {
            Type[] generics = ((ParameterizedType)superType).getActualTypeArguments();
            if( generics != null && generics.length > 0 )
            {
                inputType = generics[0];
            }
            if( generics != null && generics.length > 1 )
            {
                outputType = generics[1];
            }
        }
    }

    /**
     * Build a path from the given components.
     *
     * @param path the components of the {@link #getName() name}
     */
    private String buildPath(@Nonnull String... path)
    {
        // A null array or an empty array is rejected before any element is checked.
        if( path == null || path.length == 0 )
        {
            throw new IllegalArgumentException( "path components must not be null or empty" );
        }
        for( int i = 0; i < path.length; i++ )
        {
            String p = path[i];
            if( p == null )
            {
                throw new IllegalArgumentException( "path element must not be null" );
            }
            // Only one leading slash is removed, and the caller's array is modified in place. For
            // example, "/ext" becomes "ext".
            if( p.length() > 0 && p.charAt( 0 ) == '/' )
            {
                p = path[i] = p.substring( 1 );
            }
            if( p.trim().isEmpty() )
            {
                throw new IllegalArgumentException( "path element must not be empty after trim" );
            }
            // The pattern is applied to the element after slash removal and before lower-casing.
            if( !p.matches( "^([a-zA-Z\\.-0-9]+|v[0-9]+)$" ) )
            {
                throw new IllegalArgumentException(
                        "path element must contain only alphabet characters (a-z and A-Z) or represent a version string (v1, v2, ...): " + p );
            }
            // Elements of 25 or more characters are rejected, so 24 is the maximum, as the message
            // states.
            if( p.length() >= 25 )
            {
                throw new IllegalArgumentException( String.format( "path element must not be longer than %d characters", 24 ) );
            }
        }
        // Components are joined with "/" and lower-cased. For example, {"Ext", "V1"} becomes
        // "ext/v1".
        return String.join( "/", path ).toLowerCase();
    }

    /**
     * The name of this REST API call to which this call will respond.
     *
     * @return a non-null string
     * @see #shouldSendJsonResponse()
     */
    public final String getName()
    {
        return path;
    }

    /**
     * Should we allow this request handler to run in maintenance mode. Maintenance mode is a mode where the user has logged in ad admin but the
     * system is currently in maintenance mode meaning that the login is limited to admins.
     *
     * @return true to allow maintenance mode
     */
    public boolean isAllowedInMaintenanceMode()
    {
        return false;
    }

    /**
     * Check if the method is allowed to be called even if the user is not logged in. This should be used for reporting via a single POST request.
     * Note that login itself is not allowed to be executed without authentication.
     *
     * @return true if allowed without login
     */
    public boolean isAllowedWithoutAuthentication()
    {
        return false;
    }

    /**
     * Register a new internal {@link RequestHandler}.
     *
     * @param child the new child handler
     */
    public final synchronized void registerRequestHandler( @Nonnull RequestHandlerBase<?, ?> child )
    {
        if( child == null )
        {
            throw new IllegalArgumentException( "request handler must not be null" );
        }
        // Names are already lower-cased, so "Ext" and "ext" collide here.
        final String name = child.getName();
        // A duplicate name throws instead of replacing the handler that is already registered.
        if( handlers.containsKey( name ) )
        {
            throw new IllegalArgumentException( "There is already registed handler under the name: " + name );
        }
        handlers.put( name, child );
    }

    /**
     * Return the {@link RequestHandler} that was registered for the given path.
     *
     * @param path the path of the {@link RequestHandler}
     * @return the handler or null if no handler was registered for this path
     */
    public final @Nullable
    RequestHandlerBase<?, ?> getHandler( @Nonnull String path )
    {
        // The lookup is exact and case-sensitive, so callers must pass the lower-cased name that
        // getName returns.
        return handlers.get( path );
    }

    /**
     * Returns all {@link RequestHandler RequestHandlers} that are registered under this object. Useful for building documentation.
     *
     * @return the list of all request handlers
     */
    public final List<RequestHandlerBase<?, ?>> getAllHandlers()
    {
        // This is a copy. Changing the returned list does not affect the registry.
        return new ArrayList<>( handlers.values() );
    }

    /**
     * Defines whether the response will either be a JSON object or a stream. If a JSON object is returned there is no need to send the response via
     * {@link HttpServletResponse#getOutputStream()}.
     * <p>
     * This method is only called once during setup.
     * <p>
     * Default: true
     *
     * @return true for anything that returns JSON from the {@link #handle(HttpServletRequest, HttpServletResponse, Object, List, boolean)} call.
     */
    public boolean shouldSendJsonResponse()
    {
        return true;
    }

    /**
     * Gets a key that can be send to {@link RequestHandlerHelpProvider#getHelpInfo(String)} to get help information for this call. This is also part
     * of the help content from {@link HelpProviderRequestHandler}
     *
     * @return the key or null
     */
    public abstract String getHelpPageKey();

    /**
     * Handle the given REST API call. It is always the complete path from the top
     *
     * @param request the request
     * @param response the response
     * @param inputObject the request parameter
     * @param pathTokens all tokens separated by the /
     * @param previewModeEnabled true if we are in read-only preview mode
     * @return the response
     * @throws IOException if the response can not be written
     */
    public abstract OUTPUT handle( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, @Nullable INPUT inputObject,
                                   @Nonnull List<String> pathTokens, boolean previewModeEnabled ) throws IOException;

    /**
     * Called by the {@link CoreRequestHandler} as early as possible to check if the servlet should handle the request itself. This is needed in
     * cases where the response must be directly controlled by the servlet (i.e chunked encoding, direct) and the complete server must know this.
     *
     * @param request the request to check
     * @param pathTokens All path elements between the path starting with 'rest/' and the path referring to the rest call. This meaning that valid
     *        call 'rest/ext/1' the first path token is 'ext'
     * @return true if the servlet has to handle the request itself
     */
    public Boolean coreServletHasToHandleRequest( @Nonnull HttpServletRequest request, @Nonnull List<String> pathTokens )
    {
        return false;
    }

    /**
     * This method allows to cast the response to the generic type. It has no runtime check and will only throw a {@link ClassCastException} when the
     * generic type is used, the REST requests will always use the JSON mapping.
     * 
     * @param response the response to cast to a new type.
     * @return the casted response as the current generic type, the next utilizing method will execute the actual check.
     */
    public final <Y> OUTPUT getTypedResponse( @Nonnull Y response )
    {
        // Unchecked because of erasure. A wrong type surfaces only where OUTPUT is used.
        return (OUTPUT)response;
    }

    /**
     * Register an inner request handler that is will only gets with a {@link TypedPathToken}.
     *
     * @param handler the child
     */
    public final void setGenericRequestHandler( @Nullable RequestHandler<?, ?> handler )
    {
        if( handler == null )
        {
            throw new IllegalArgumentException( "The request handler must not be null" );
        }
        // Checked against the runtime class, so a subclass that implements TypedPathToken also
        // passes.
        if( !TypedPathToken.class.isAssignableFrom( handler.getClass() ) )
        {
            throw new IllegalArgumentException( "The request handler has to implement TypedPathToken." );
        }
        // A second registration throws even when it is the same handler. The message names the new
        // handler, not the one already registered.
        if( this.genericRequestHandler != null )
        {
            throw new IllegalArgumentException(
                    "A generic request handler has already been registered using the name: " + handler.getName() );
        }
        this.genericRequestHandler = handler;
    }

    /**
     * Get the delegate for the {@link TypedPathToken}.
     *
     * @return the child
     */
    public final RequestHandler<?, ?> getGenericRequestHandler()
    {
        return genericRequestHandler;
    }

    /**
     * Check if the request can have data. Override if you have a method that allows for data not with POST or PUT requests.
     *
     * @param request the request to check
     * @return true if this has data
     */
    public boolean isMethodAllowedForData( @Nonnull HttpServletRequest request )
    {
        // The comparison ignores case. GET, DELETE and other methods yield no input object unless
        // this method is overridden.
        return "POST".equalsIgnoreCase( request.getMethod() ) || "PUT".equalsIgnoreCase( request.getMethod() );
    }

    /**
     * Gets the request object from the JSON body of the request. Returns null if
     * {@link #isMethodAllowedForData(HttpServletRequest)} returns false.
     *
     * @param request the http request to extract from
     * @return the POJO or null if no data could be found
     */
    public final @Nullable
    INPUT getJsonFromRequest( final @Nonnull HttpServletRequest request )
    {
        // Returns before the body is touched, so the stream stays unread for handlers that read it
        // themselves.
        if( !isMethodAllowedForData( request ) )
        {
            return null;
        }
        try
        {
            // Object, Void or an unresolved type count as "no input", matching getInputType.
            if( inputType == null || inputType == Object.class || inputType == Void.class )
            {
                return null;
            }
            return jsonFromRequest( request, inputType );
        }
        catch( Throwable t )
        {
            // The message is logged at debug level and the same Throwable is rethrown unchanged.
            WebAPICoreServerPlugin.LOGGER.debug( "Could not find JSON from request: " + t.getLocalizedMessage() );
            throw t;
        }
    }

    /**
     * Gets the request object from the JSON body of the request.
     *
     * @param request the http request to extract from
     * @param typeClass the request object information. It is necessary that the fields are named exactly as expected by the client. If additional
     *        fields are sent but not declared in the class, exceptions will occur.
     * @return the POJO
     */
    protected final INPUT jsonFromRequest( final @Nonnull HttpServletRequest request, final @Nonnull Type typeClass )
    {
        // Converts parse and read failures into a ClientMessageException. An IllegalStateException
        // from unknown fields is not caught here and passes through as is.
        try
        {
            return jsonFromRequestWithType( request, typeClass );
        }
        catch( JsonException | IOException ex )
        {
            WebAPICoreServerPlugin.LOGGER.debug( ex );
            // The whole cause chain is searched, so an encoding error nested deep inside still
            // gets the UTF-8 message instead of the general JSON one.
            for( Throwable cause = ex; cause != null; cause = cause.getCause() )
            {
                if( cause instanceof UTFDataFormatException )
                {
                    throw new ClientMessageException(
                            WebAPICoreServerPlugin.MSG.getMsg( "webapi.utf8Error", new Object[]{ex.getMessage()} ) );
                }
            }
            throw new ClientMessageException( WebAPICoreServerPlugin.MSG.getMsg( "webapi.jsonError", new Object[]{ex.getMessage()} ) );
        }
    }

    /**
     * Gets the request object from the JSON body of the request using the given stream. If the stream is empty then null is returned.
     *
     * @param <T> the POJO type
     * @param request the http request to extract from
     * @param typeClass the request object information. It is necessary that the fields are named exactly as expected by the client. If additional
     *        fields are sent but not declared in the class, exceptions will occur.
     * @return the POJO or null if the stream was empty
     * @throws JsonException when the input stream could not be read
     * @throws IOException when the input stream could not be read
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public final <T> T jsonFromRequestWithType( final @Nonnull HttpServletRequest request, final @Nonnull Type typeClass )
            throws JsonException, IOException
    {
        final Json json = new Json();
        InputStream in = null;
        boolean fromPart = false;
        // read from the multipart part "json" if present, otherwise from the request body
        try
        {
            in = request.getPart( "json" ).getInputStream();
            fromPart = true;
        }
        catch( IOException | IllegalStateException | ServletException | NullPointerException ex )
        {
            in = request.getInputStream();
        }
        // Counts consumed bytes, so an empty body can be told apart from malformed JSON.
        final PositionInputStream posIn = new PositionInputStream( in );

        // json.fromJson collects here the fields that the target type does not declare.
        Map additionalData = new HashMap<>();
        Object obj;
        try
        {
            obj = json.fromJson( posIn, typeClass, additionalData, null );
        }
        catch( JsonException | EOFException e )
        {
            // A failure before any byte was read means an empty body, which yields null. Once
            // input has been consumed, the error is rethrown.
            if( posIn.getPosition() == 0 )
            {
                return null;
            }
            else
            {
                throw e;
            }
        }
        finally
        {
            if( fromPart )
            {
                in.close();
            }
        }
        // Any unknown field rejects the whole request. The keys are listed quoted, for example
        // 'foo', 'bar'.
        if( !additionalData.isEmpty() )
        {
            throw new IllegalStateException( WebAPICoreServerPlugin.MSG.getMsg( "webapi.additionalDataError",
                                                                                new Object[]{ "'" + String.join( "', '",
                                                                                                                 (Iterable<String>)additionalData.keySet()
                                                                                                                               .stream()
                                                                                                                               .map( a -> a
                                                                                                                                       .toString() )
                                                                                                                               .collect( Collectors
                                                                                                                                       .toList() ) )
                                                                                        + "'" } ) );
        }

        // Unchecked. The actual type is whatever json.fromJson built for typeClass.
        return (T)obj;
    }

    /**
     * Each {@link RequestHandler} can be checked if at the moment this call is not available.
     *
     * @return if the request handler is available. If false {@link #getName()} will not be registered at all.
     */
    public boolean isAvailable()
    {
        return true;
    }

    /**
     * Return information about the input type class. Could return null if no input is defined by this RequestHandler or the type is not defined.
     */
    public final @Nullable
    Type getInputType()
    {
        // Object and Void are reported as "no input", the same rule getJsonFromRequest applies.
        return (inputType != null && inputType != Object.class && inputType != Void.class) ? inputType : null;
    }

    /**
     * Return information about the output type class. Could return null if no output is defined by this RequestHandler or the type is not defined.
     */
    public final @Nullable
    Type getOutputType()
    {
        // Object and Void are reported as "no output".
        return (outputType != null && outputType != Object.class && outputType != Void.class) ? outputType : null;
    }

}
