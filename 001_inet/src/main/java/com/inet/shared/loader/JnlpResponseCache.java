/*
 * Installs a process-wide ResponseCache that never serves responses but, on each HTTP GET that
 * reaches put, has the JNLP DownloadService load the same URL into its own cache. init stores the
 * progress listener in a static field and installs a new instance only when no default cache is
 * set; the constructor throws NoClassDefFoundError when the service is unavailable. put probes the
 * connection state and request method, then uses a per-thread flag so a put reached again on the
 * same thread while loadResource runs does no further loading. Jar downloads off the event
 * dispatch thread report progress to the stored listener or the service's default window; all
 * other loads report to a listener that ignores every event.
 */
package com.inet.shared.loader;

import java.io.IOException;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.HttpURLConnection;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;

import javax.jnlp.DownloadService;
import javax.jnlp.DownloadServiceListener;
import javax.jnlp.ServiceManager;
import javax.jnlp.UnavailableServiceException;
import javax.swing.SwingUtilities;

/**
 * Implementation of a Response Cache using Sun JNLP DownloadService. See:
 * <a href=
 * 'http://download.oracle.com/javaee/6/api/javax/jnlp/DownloadService.html'>http://download.oracle.com/javaee/
 * 6/api/javax/jnlp/DownloadService.html</a>
 */
class JnlpResponseCache extends ResponseCache
{

	private final DownloadService service;

	private final DownloadServiceListener dumyListener;

	/**
	 * Non-null only while the current thread is inside loadResource within put.
	 */
	private final ThreadLocal<Object> isCalling = new ThreadLocal<Object>();

	private static AsyncProgressListener asyncProgressListener;

	private static boolean debuggingEnabled;

	static
	{
		try
		{
			String jniplJavaTraceValue = System.getProperty( "javaplugin.trace.option" );
			if( jniplJavaTraceValue != null )
			{
				// For example, a trace value of "2" or higher enables debugging; a non-numeric
				// value throws NumberFormatException, caught below, which leaves debugging off.
				debuggingEnabled = Integer.parseInt( jniplJavaTraceValue ) >= 2;
			}
			else
			{
				debuggingEnabled = Boolean.getBoolean( "jnlp.classloader.debug" );
			}
		}
		catch( Throwable th )
		{
			th.printStackTrace();
			System.err.println( "NO LOGGING OF JNLPCACHE AVAILABLE!" );
		}
	}

	private JnlpResponseCache() throws NoClassDefFoundError
	{
		try
		{
			service = (DownloadService)ServiceManager.lookup( "javax.jnlp.DownloadService" );
			dumyListener = new DownloadServiceListener()
			{

				public void downloadFailed( URL url, String version )
				{
				}

				public void progress( URL canonicalFile, String version, long readSoFar, long total, int percent )
				{
				}

				public void upgradingArchive( URL canonicalFile, String version, int partNumber, int totalParts )
				{
				}

				public void validating( URL canonicalFile, String version, long readSoFar, long total, int percent )
				{
				}
			};
			if( debuggingEnabled )
			{
				System.out.println( "JnlpResponseCache: DownloadService is " + service );
			}
		}
		catch( UnavailableServiceException ex )
		{
			// Rethrown as an Error, so the failure passes unchecked out of init to its caller.
			throw new NoClassDefFoundError( ex.toString() );
		}
	}

	static void init( AsyncProgressListener progressWindow )
	{
		if( debuggingEnabled )
		{
			System.out.println( "JnlpResponseCache: Initializing" );
		}
		JnlpResponseCache.asyncProgressListener = progressWindow;
		// When another default cache is already set, it is kept and only the listener field
		// changes.
		if( ResponseCache.getDefault() == null )
		{
			if( debuggingEnabled )
			{
				System.out.println( "JnlpResponseCache: No default cache, setting instance of JnlpResponseCache" );
			}
			ResponseCache.setDefault( new JnlpResponseCache() );
		}
		else
		{
			if( debuggingEnabled )
			{
				System.out.println( "JnlpResponseCache: Using cache instance '" + ResponseCache.getDefault() + "'" );
			}
		}
	}

	public CacheResponse get( URI uri, String rqstMethod, Map<String, List<String>> hdrs ) throws IOException
	{
		if( debuggingEnabled )
		{
			System.out.println( "JnlpResponseCache: Get call for uri:" + uri + ", rqstMethod:" + rqstMethod );
		}
		// Returning null means the connection always fetches from the network.
		return null;
	}

	public CacheRequest put( URI uri, URLConnection conn ) throws IOException
	{
		if( debuggingEnabled )
		{
			System.out.println( "JnlpResponseCache: Put call for uri:" + uri );
		}
		try
		{
			// getRequestProperties throws IllegalStateException once the connection is
			// established, so this call serves as a connected-state probe.
			conn.getRequestProperties();
		}
		catch( IllegalStateException ex )
		{
			// connection might already be established
			if( debuggingEnabled )
			{
				System.out.println( "JnlpResponseCache: IllegalStateException, already connected" );
			}
			return null;
		}
		try
		{
			// A connection that is not an HttpURLConnection throws ClassCastException here, which
			// the catch below turns into a null return.
			if( !"GET".equals( ( (HttpURLConnection)conn ).getRequestMethod() ) )
			{
				if( debuggingEnabled )
				{
					System.out.println( "JnlpResponseCache: No GET method" );
				}
				return null;
			}
		}
		catch( Exception e )
		{
			if( debuggingEnabled )
			{
				System.out.println( "JnlpResponseCache: Exception: " + e.toString() );
			}
			// e.g. not an HTTP connection
			return null;
		}
		if( isCalling.get() == null )
		{
			if( debuggingEnabled )
			{
				System.out.println( "JnlpResponseCache: Not calling for this cache" );
			}
			try
			{
				isCalling.set( this );

				URL url = uri.toURL();
				boolean isJar = url.getPath().endsWith( ".jar" );
				// progress is only reported for jars loaded outside the event dispatch thread
				DownloadServiceListener progressListener = dumyListener;
				if( isJar )
				{
					if( !SwingUtilities.isEventDispatchThread() )
					{
						// For example, "/lib/a.jar" loaded on a worker thread after init(window)
						// reports to that window, while the same jar loaded on the event dispatch
						// thread uses dumyListener.
						progressListener = asyncProgressListener != null ? asyncProgressListener : service.getDefaultProgressWindow();
					}
				}

				// cache the file
				if( debuggingEnabled )
				{
					System.out.println( "JnlpResponseCache: Loading resource via service: " + url );
				}
				service.loadResource( url, null, progressListener );
			}
			finally
			{
				// Cleared in finally so that a failing loadResource does not leave this thread
				// skipping every later put.
				isCalling.set( null );
			}
		}

		if( debuggingEnabled )
		{
			System.out.println( "JnlpResponseCache: PUT finished normally" );
		}
		// Null tells the protocol handler not to write the response body into this cache.
		return null;
	}
}
