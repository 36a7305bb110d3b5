package com.inet.plugin.webapi.api.handler;

import com.inet.annotations.InternalApi;
import com.inet.plugin.webapi.api.interfaces.TokenFromParentHandler;
import com.inet.plugin.webapi.api.interfaces.TypedPathToken;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A request handler that is only called if all parent path tokens were correct and all components of the path match one of the declared strings. It
 * implements the {@link #handle(HttpServletRequest, HttpServletResponse, Object, boolean)} method which is the method that gets called for requests
 * with a matching path.
 *
 * @param <INPUT> the input JSON object type for the {@link #handle(HttpServletRequest, HttpServletResponse, Object, boolean)} method
 * @param <OUTPUT> the output JSON object type for the {@link #handle(HttpServletRequest, HttpServletResponse, Object, boolean)} method
 */
@InternalApi
public abstract class RequestHandler<INPUT, OUTPUT> extends RequestHandlerBase<INPUT, OUTPUT>
{

    /**
     * Create a new RequestHandler that only handles the path declared by the given components. One or more elements can be given. Each path element
     * must contain at least one character and only alphabetical characters from a-z and A-Z or match the version string pattern like v1 or V2.
     *
     * @param path the components of the name
     */
    public RequestHandler(@Nonnull String... path)
    {
        // All validation and lower-casing of the components happens in RequestHandlerBase.
        super(path);
    }

    /**
     * The five-argument handle is final in this class, so subclasses have to override this method.
     * The default throws on every request.
     */
    public OUTPUT handle( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, @Nullable INPUT inputObject,
                          boolean previewModeEnabled ) throws IOException
    {
        throw new IllegalArgumentException( "This method or its parent method with the pathTokens parameter has to be implemented." );
    }

    /**
     * Final so that every RequestHandler is reached through the four-argument handle. The path
     * tokens are dropped and never reach subclasses.
     */
    @Override
    public final OUTPUT handle( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, @Nullable INPUT inputObject,
                                @Nonnull List<String> pathTokens, boolean previewModeEnabled ) throws IOException
    {
        return handle( request, response, inputObject, previewModeEnabled );
    }

    /**
     * A specialized {@link RequestHandler} for with a {@link TokenFromParentHandler}.
     *
     * @param <INPUT> the input JSON object type for the {@link #handle(HttpServletRequest, HttpServletResponse, Object, boolean)} method
     * @param <OUTPUT> the output JSON object type for the {@link #handle(HttpServletRequest, HttpServletResponse, Object, boolean)} method
     * @param <PATH_TOKEN> the typed information that is supplied by the {@link TokenFromParentHandler}. This information is the result from the
     *        {@link TokenFromParentHandler#typeFor(String)} method.
     * @see TokenFromParentHandler
     */
    @InternalApi
    public static abstract class WithParentPathToken<INPUT, OUTPUT, PATH_TOKEN> extends RequestHandler<INPUT, OUTPUT>
                                                                                implements
                                                                                  TokenFromParentHandler<INPUT, OUTPUT, PATH_TOKEN>
    {
        /**
         * Create a new {@link RequestHandler} that only handles the path declared by the given components. One or more elements can be given. Each
         * path element must contain at least one character and only alphabetical characters from a-z and A-Z or match the version string pattern
         * like v1 or V2. If implementing a {@link TokenFromParentHandler} this call must contain only exactly 1 argument.
         * 
         * @param path the components of the name
         */
        public WithParentPathToken(@Nonnull String... path)
        {
            // buildPath accepts any count of one or more components. The single-component rule for
            // a TokenFromParentHandler is up to the caller.
            super( path );
        }
    }

    /**
     * A specialized {@link RequestHandler} for with a {@link TokenFromParentHandler}. This variant of the handler also allows the separate handling
     * of it's children provided by a {@link TypedPathToken}.
     *
     * @param <INPUT> the input JSON object type for the {@link #handle(HttpServletRequest, HttpServletResponse, Object, boolean)} method
     * @param <OUTPUT> the output JSON object type for the {@link #handle(HttpServletRequest, HttpServletResponse, Object, boolean)} method
     * @param <PATH_TOKEN> the typed information that is supplied by the {@link TokenFromParentHandler}. This information is the result from the
     *        {@link TokenFromParentHandler#typeFor(String)} method.
     * @see TokenFromParentHandler
     * @see TypedPathToken
     */
    @InternalApi
    public static abstract class WithCurrentPathToken<INPUT, OUTPUT, PATH_TOKEN> extends RequestHandler<INPUT, OUTPUT>
                                                                                 implements
                                                                                   TokenFromParentHandler<INPUT, OUTPUT, PATH_TOKEN>,
                                                                                   TypedPathToken<PATH_TOKEN>
    {
        /**
         * Create a new {@link RequestHandler} that only handles the path declared by the given components. One or more elements can be given. Each
         * path element must contain at least one character and only alphabetical characters from a-z and A-Z or match the version string pattern
         * like v1 or V2. If implementing a {@link TokenFromParentHandler} this call must contain only exactly 1 argument.
         * 
         * @param path the components of the name
         */
        public WithCurrentPathToken(@Nonnull String... path)
        {
            // Same path rules as WithParentPathToken. The generic handler registered through
            // setGenericRequestHandler has to implement TypedPathToken, which this class does.
            super( path );
        }
    }
}
