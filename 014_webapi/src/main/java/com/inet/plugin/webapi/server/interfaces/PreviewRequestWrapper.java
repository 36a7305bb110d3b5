/*
 * Wraps a servlet request so its parameters, body and multipart parts can be read more than once.
 * The constructor copies the parameter map once, takes out the webAPIPreviewModeEnabled flag,
 * records whether it was present, and then freezes the copy that all parameter getters read. The
 * body is read fully into memory on the first getInputStream call. Every later call, including
 * through getReader, gets a new stream over the same bytes. Parts are wrapped per name in
 * CachedPart, which keeps its content after the first read in the same way.
 */
package com.inet.plugin.webapi.server.interfaces;

import com.inet.lib.io.FastByteArrayInputStream;
import com.inet.lib.util.IOFunctions;
import com.inet.plugin.webapi.WebAPICoreServerPlugin;

import jakarta.servlet.ReadListener;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;
import jakarta.servlet.http.Part;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A request wrapper whose body and parts can be read multiple times.
 *  
 *
 */
public class PreviewRequestWrapper extends HttpServletRequestWrapper
{

    /**
     * Set once in the constructor; true when the flag parameter was sent with any value.
     */
    private boolean previewMode = false;

    private Map<String, String[]> parameters;

    /**
     * Whole request body, null until the first successful read in getInputStream.
     */
    private byte[] body;

    /**
     * Wrapped parts by part name, filled lazily by getPart.
     */
    private Map<String, CachedPart> partCache;

    /**
     * Wrap a request.
     * 
     * @param req request to wrap
     */
    public PreviewRequestWrapper( HttpServletRequest req )
    {
        super( req );
        partCache = new HashMap<>();
        Map<String, String[]> parameterMap = new HashMap<>();
        try
        {
            // Copied so the flag can be removed without touching the container's own parameter
            // map.
            parameterMap.putAll( req.getParameterMap() );
        }
        catch( Throwable ex )
        {
            // If the container fails to parse parameters, the map stays empty, so the request has
            // no parameters and preview mode is off.
            WebAPICoreServerPlugin.LOGGER.debug( ex );
        }
        previewMode = parameterMap.get( "webAPIPreviewModeEnabled" ) != null;
        // Removed so handlers reading the parameters never see the flag as a normal parameter.
        parameterMap.remove( "webAPIPreviewModeEnabled" );
        parameters = Collections.unmodifiableMap( parameterMap );
    }

    @Override
    public @Nonnull Map<String, String[]> getParameterMap()
    {
        return parameters;
    }

    @Override
    public @Nonnull String[] getParameterValues( @Nullable String name )
    {
        return parameters.get( name );
    }

    @Override
    public String getParameter( @Nullable String name )
    {
        String[] arr = parameters.get( name );
        return arr == null ? null : arr[0];
    }

    /**
     * Checks if the request was sent in preview mode
     *
     * @return true, if request was sent in preview mode
     */
    public boolean isPreviewModeEnabled()
    {
        return previewMode;
    }

    @Override
    public Part getPart( String name ) throws IOException, ServletException
    {
        // Each part is wrapped once per name so its content can be read again. A missing part or a
        // failed lookup stores nothing, so a later call tries again.
        CachedPart cached = partCache.get( name );
        if( cached == null )
        {
            Part part = super.getPart( name );
            if( part == null )
            {
                return null;
            }
            cached = new CachedPart( part );
            partCache.put( name, cached );
        }
        return cached;
    }

    @Override
    public ServletInputStream getInputStream()
    {
        if( body == null )
        {
            try
            {
                // The underlying stream can be consumed only once, so it is read fully here and
                // kept for all later calls.
                body = IOFunctions.readBytes( super.getInputStream() );
            }
            catch( IOException e )
            {
                // On a read failure an empty stream is returned and body stays null, so the next
                // call tries to read again.
                return new ByteServletInputStream( "".getBytes() );
            }
        }
        // A new stream per call starts at the first byte, so each reader sees the whole body.
        return new ByteServletInputStream( body );
    }

    @Override
    public BufferedReader getReader()
    {
        // The request encoding is used; without one, the platform default charset is used.
        String encoding = getCharacterEncoding();
        // Built on getInputStream, so the reader shares the cached body instead of consuming the
        // container's stream.
        return new BufferedReader( encoding == null ? new InputStreamReader( getInputStream() )
                        : new InputStreamReader( getInputStream(), Charset.forName( encoding ) ) );
    }

    /**
     * Part that passes every call to the wrapped part except getInputStream, which serves a cached
     * copy of its content.
     */
    private static class CachedPart implements Part
    {

        private byte[] content;

        private Part part;

        public CachedPart( @Nonnull Part part )
        {
            this.part = part;
        }

        @Override
        public InputStream getInputStream() throws IOException
        {
            if( content == null )
            {
                // Read once on first access; every later call returns a new stream over the same
                // bytes.
                content = IOFunctions.readBytes( part.getInputStream() );
            }
            return new FastByteArrayInputStream( content );
        }

        @Override
        public String getContentType()
        {
            return part.getContentType();
        }

        @Override
        public String getName()
        {
            return part.getName();
        }

        @Override
        public String getSubmittedFileName()
        {
            return part.getSubmittedFileName();
        }

        @Override
        public long getSize()
        {
            return part.getSize();
        }

        @Override
        public void write( String fileName ) throws IOException
        {
            part.write( fileName );
        }

        @Override
        public void delete() throws IOException
        {
            part.delete();
        }

        @Override
        public String getHeader( String name )
        {
            return part.getHeader( name );
        }

        @Override
        public Collection<String> getHeaders( String name )
        {
            return part.getHeaders( name );
        }

        @Override
        public Collection<String> getHeaderNames()
        {
            return part.getHeaderNames();
        }
    }

    /**
     * Servlet input stream over an in-memory byte array, used for the cached body.
     */
    private static class ByteServletInputStream extends ServletInputStream
    {

        private final FastByteArrayInputStream stream;

        /**
         * Wrapper for input stream over bytes.
         * 
         * @param bytes bytes of the stream
         */
        public ByteServletInputStream( byte[] bytes )
        {
            this.stream = new FastByteArrayInputStream( bytes );
        }

        @Override
        public boolean isFinished()
        {
            // Finished once no bytes remain to read; an empty body is finished from the start.
            return stream.available() == 0;
        }

        @Override
        public boolean isReady()
        {
            // All data is already in memory, so a read never has to wait.
            return true;
        }

        @Override
        public void setReadListener( ReadListener readListener )
        {
            // Non-blocking reading with a listener is not supported by this stream.
            throw new UnsupportedOperationException();
        }

        @Override
        public int read()
        {
            return stream.read();
        }
    }
}
