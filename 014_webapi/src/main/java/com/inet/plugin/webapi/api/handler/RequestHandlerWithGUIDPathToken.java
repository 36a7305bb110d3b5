package com.inet.plugin.webapi.api.handler;

import com.inet.annotations.InternalApi;
import com.inet.id.GUID;

import javax.annotation.Nullable;

/**
 * A {@link RequestHandler} which adds a useful {@link #canHandle(String)} method for {@link GUID}.
 */
@InternalApi
public abstract class RequestHandlerWithGUIDPathToken<INPUT, OUTPUT> extends RequestHandler.WithCurrentPathToken<INPUT, OUTPUT, GUID>
{

    /**
     * Create a new {@link RequestHandler} that only handles the path declared by the given components. One or more elements can be given. Each path
     * element must contain at least one character and only alphabetical characters from a-z and A-Z or match the version string pattern like v1 or
     * V2. If implementing a {@link TokenFromParentHandler} this call must contain only exactly 1 argument.
     * 
     * @param path the components of the name
     */
    public RequestHandlerWithGUIDPathToken(String... path)
    {
        super( path );
    }

    @Override
    public boolean canHandle( @Nullable String pathToken )
    {
        // A null token is never handled.
        if( pathToken == null )
        {
            return false;
        }
        // After resolution, only tokens of at least 25 characters reach super.canHandle. Shorter
        // ones are refused.
        if( resolveToken( pathToken ).length() >= 25 )
        {
            return super.canHandle( pathToken );
        }
        return false;
    }

    private String resolveToken( String pathToken )
    {
        // Tokens with the generic prefix are mapped to a GUID derived from the token's hashCode.
        // Equal tokens always give the same GUID.
        if( pathToken.startsWith( getGenericPathToken() ) )
        {
            return GUID.generateFor( pathToken.hashCode() ).toString();
        }
        return pathToken;
    }

    @Override
    public GUID typeFor( String info )
    {
        GUID guid = null;
        try
        {
            // A direct parse is tried first. If both parses fail, null is returned instead of an
            // exception.
            guid = GUID.valueOf( info );
        }
        catch( IllegalArgumentException exl )
        {
            try
            {
                guid = GUID.valueOf( resolveToken( info ) );
            }
            catch( IllegalArgumentException ex )
            {
                // ignore
            }
        }
        return guid;
    }
}
