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
 * HttpServletRequestWrapper providing helper methods to get request parameters and input streams
 *
 */
public class PreviewModeRequest extends HttpServletRequestWrapper {

  /**
   * Set only by the constructor from the presence of the marker parameter; its value, even an
   * empty one, is ignored.
   */
  private boolean previewModeEnabled;

  private Map<String, String[]> parameters;

  private byte[] inputBytes;

  private Map<String, CachedPart> parts = new HashMap<>();

  /**
   * @param request the request to wrap
   */
  public PreviewModeRequest( HttpServletRequest request ) {
    super( request );

    // Copied into a new map so the marker can be removed and a parse failure leaves an empty map
    // instead of aborting construction.
    Map<String, String[]> parameters = new HashMap<>();
    try {
      parameters.putAll( request.getParameterMap() );
    } catch ( Throwable e ) {
      // expected when malformed url-query cannot be parsed
      WebAPICoreServerPlugin.LOGGER.warn( "Malformed request parameters", e );
    }
    previewModeEnabled = parameters.get( "webAPIPreviewModeEnabled" ) != null;
    // Removed so code reading the wrapped parameters never sees the preview marker.
    parameters.remove( "webAPIPreviewModeEnabled" );
    this.parameters = Collections.unmodifiableMap( parameters );
  }

  @Override
  public @Nonnull Map<String, String[]> getParameterMap() {
    return parameters;
  }

  @Nonnull
  public String[] getParameterValues( @Nullable String name ) {
    return parameters.get( name );
  }

  @Override
  public String getParameter( @Nullable String name ) {
    String[] parameter = parameters.get( name );
    return parameter == null ? null : parameter[0];
  }

  /**
   * @return true if preview mode is enabled
   */
  public boolean isPreviewModeEnabled() {
    return previewModeEnabled;
  }

  @Override
  public Part getPart( String name ) throws IOException, ServletException {
    // Only parts that load successfully are recorded, so a part that fails to load is looked up
    // again on the next call.
    CachedPart cached = parts.get( name );
    if ( cached == null ) {
      Part part = super.getPart( name );
      if ( part == null ) {
        return null;
      }
      cached = new CachedPart( part );
      parts.put( name, cached );
    }
    return cached;
  }

  @Override
  public ServletInputStream getInputStream() {
    // The body is read once and cached; every call returns a fresh stream over the same bytes, so
    // the body can be consumed more than once.
    if ( inputBytes == null ) {
      try {
        inputBytes = IOFunctions.readBytes( super.getInputStream() );
      } catch ( IOException e ) {
        // return an empty stream if the body cannot be read
        return new ByteServletInputStream( "".getBytes() );
      }
    }
    return new ByteServletInputStream( inputBytes );
  }

  /**
   * Works similiar to super.getReader. However the resulting stream can be fetched again with getInputStream.
   *
   * @see #getInputStream()
   * @return the BufferedReader
   */
  @Override
  public BufferedReader getReader() {
    // Built on getInputStream, so it can be called repeatedly. Bytes are decoded with the request's
    // character encoding, or the platform default charset if none is set.
    String encoding = getCharacterEncoding();
    return new BufferedReader( encoding == null ? new InputStreamReader( getInputStream() ) : new InputStreamReader( getInputStream(), Charset.forName( encoding ) ) );
  }

  /**
   * ServletInputStream wrapper for a byte array
   *
   */
  private static class ByteServletInputStream extends ServletInputStream {
    private final FastByteArrayInputStream input;

    /**
     * @param bytes containing the content of the stream
     */
    public ByteServletInputStream( final byte[] bytes ) {
      this.input = new FastByteArrayInputStream( bytes );
    }

    @Override
    public boolean isFinished() {
      // Reports finished once every byte is consumed; for an empty array this is true immediately.
      return input.available() == 0;
    }

    @Override
    public boolean isReady() {
      return true;
    }

    @Override
    public void setReadListener( final ReadListener readListener ) {
      throw new UnsupportedOperationException(); // Since this is always "ready" to provide data, it makes no sense to implement read-listener
    }

    @Override
    public int read() {
      return input.read();
    }
  }

  /**
   * Wraps a part so its content can be read more than once; all other calls go to the wrapped
   * part.
   */
  private static class CachedPart implements Part {

    private byte[] bytes;

    private Part part;

    public CachedPart( @Nonnull Part part ) {
      this.part = part;
    }

    @Override
    public InputStream getInputStream() throws IOException {
      // The part's stream is read fully on the first call and kept in memory.
      if (bytes == null) {
        bytes = IOFunctions.readBytes( part.getInputStream() );
      }
      return new FastByteArrayInputStream( bytes );
    }

    @Override
    public String getContentType() {
      return part.getContentType();
    }

    @Override
    public String getName() {
      return part.getName();
    }

    @Override
    public String getSubmittedFileName() {
      return part.getSubmittedFileName();
    }

    @Override
    public long getSize() {
      return part.getSize();
    }

    @Override
    public void write( String fileName ) throws IOException {
      part.write( fileName );
    }

    @Override
    public void delete() throws IOException {
      part.delete();
    }

    @Override
    public String getHeader( String name ) {
      return part.getHeader( name );
    }

    @Override
    public Collection<String> getHeaders( String name ) {
      return part.getHeaders( name );
    }

    @Override
    public Collection<String> getHeaderNames() {
      return part.getHeaderNames();
    }
  }
}
