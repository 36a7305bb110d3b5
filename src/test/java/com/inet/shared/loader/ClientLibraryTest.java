/*
 * Tests use the client loader and client plug-in classes the way a client program would. The
 * DownloadWindow test reads the displayed state by walking the window's Swing components on the
 * event thread, and it is skipped when there is no display. A ClientPlugin with three extensions
 * is written to JSON and read back, and its extensions come back as the same classes.
 * JnlpResponseCache is installed as the JVM-wide response cache, checked against a local
 * HttpServer that answers with the request path, and reset to null afterwards.
 */
package com.inet.shared.loader;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import com.inet.lib.json.Json;
import com.inet.plugin.client.ClientPlugin;
import com.inet.plugin.extensionpoint.abstracts.AbstractExtension;
import com.inet.plugin.extensionpoint.abstracts.CreateInstanceExtension;
import com.inet.plugin.extensionpoint.abstracts.DataFilterExtension;
import com.inet.plugin.extensionpoint.abstracts.ToolbarExtension;
import com.sun.net.httpserver.HttpServer;

/**
 * The client library of 001_inet, used as a client program uses it.
 */
class ClientLibraryTest
{
	/**
	 * A concrete subclass whose class name goes into the JSON, so the round trip can rebuild it as
	 * a Toolbar.
	 */
	public static class Toolbar extends ToolbarExtension
	{
		Toolbar()
		{
			super( "toolbar.print", "com.example.PrintAction", "print", "Print", "print.png" );
		}
	}

	public static class Filter extends DataFilterExtension
	{
		Filter()
		{
			// The values { 1, 2 } are compared after the round trip.
			super( "filter.open", 3, new int[] { 1, 2 } );
		}
	}

	/** The download window shows each file's state and counts the finished files on its bar. */
	@Test
	void downloadWindowShowsProgress() throws Exception
	{
		// Skips the test rather than failing it when no display is present.
		assumeFalse( GraphicsEnvironment.isHeadless(), "needs a display: run under xvfb-run" );
		// The URLs are only used as keys for the window; nothing is fetched from them.
		URL a = URI.create( "http://127.0.0.1/a.jar" ).toURL(), b = URI.create( "http://127.0.0.1/b.jar" ).toURL();
		DownloadWindow window = new DownloadWindow( new ImageIcon( new BufferedImage( 400, 300, BufferedImage.TYPE_INT_RGB ) ),
		                                            new ImageIcon( new BufferedImage( 16, 16, BufferedImage.TYPE_INT_RGB ) ), null );
		try
		{
			// The window is visible as soon as it is constructed.
			assertTrue( window.isShowing() );
			// Sets the bar's maximum, which appears later as "1/2" and "2/2".
			window.totalFiles( 2 );
			window.downloadStarted( a );
			// Progress for b arrives without a downloadStarted call, and the window still shows
			// "Downloading" for it.
			window.progress( b, null, 10, 100, 10 );
			// The bar stays indeterminate ("running") until the first file finishes.
			assertEquals( List.of( "running", "Retrieving " + a, "Downloading " + b ), shown( window ) );
			// Validating replaces a's "Retrieving" label.
			window.validating( a, null, 1, -1, -1 );
			window.downloadFinished( b );
			// A URL the window never saw does not raise the count, so the bar shows "1/2" rather
			// than "2/2".
			window.downloadFinished( URI.create( "http://127.0.0.1/unknown.jar" ).toURL() );
			assertEquals( List.of( "1/2", "Validating " + a ), shown( window ) );
			// A failed file counts as finished too, so the bar reaches "2/2" and no file label is
			// left.
			window.downloadFailed( a, null );
			assertEquals( List.of( "2/2" ), shown( window ) );
			window.allPreloadedFilesFinished();
			// When all files are finished, the window is disposed.
			assertFalse( window.isDisplayable() );
		}
		finally
		{
			// Disposes the window again in case an assertion failed before it closed.
			window.dispose();
		}
	}

	/**
	 * Collects on the event thread through invokeAndWait, so the texts are read after the window's
	 * pending Swing updates.
	 */
	private static List<String> shown( DownloadWindow window ) throws Exception
	{
		List<String> shown = new ArrayList<>();
		SwingUtilities.invokeAndWait( () -> collect( window, shown ) );
		return shown;
	}

	private static void collect( Component component, List<String> shown )
	{
		// A bar is shown as "running" while indeterminate and as "value/maximum" otherwise.
		if( component instanceof JProgressBar bar )
		{
			shown.add( bar.isIndeterminate() ? "running" : bar.getValue() + "/" + bar.getMaximum() );
		}
		else if( component instanceof JLabel label && !label.getText().isEmpty() )
		{
			shown.add( label.getText() );
		}
		// Recurses in component order, which fixes the order of the shown list.
		if( component instanceof Container container )
		{
			for( Component child : container.getComponents() )
			{
				collect( child, shown );
			}
		}
	}

	/** A client plug-in sent as JSON gives its extensions back as the classes they were. */
	@Test
	void clientPluginRebuildsExtensionsFromJson()
	{
		Toolbar toolbar = new Toolbar();
		toolbar.setKey( 'p' );
		toolbar.setActionListProviderClass( "com.example.Provider" );
		// A mutable ArrayList of the base type holds all three kinds of extension in one plug-in.
		ArrayList<AbstractExtension> extensions = new ArrayList<>( List.of( toolbar, new Filter(), new CreateInstanceExtension( "hook", "com.example.Hook" ) ) );
		String json = new Json().toJson( new ClientPlugin( "example", "com.example", "example.jar", extensions ) );

		ClientPlugin plugin = new Json().fromJson( json, ClientPlugin.class );
		assertEquals( List.of( "example", "com.example", "example.jar" ), List.of( plugin.getID(), plugin.getBasePackage(), plugin.getJarFile() ) );
		// getExtension rebuilds the extension from its JSON, so the cast to Toolbar succeeds.
		Toolbar tb = (Toolbar)plugin.getExtensions().get( 0 ).getExtension();
		assertEquals( List.of( "toolbar.print", "com.example.PrintAction", "print", "Print", "print.png", "com.example.Provider" ),
		              List.of( tb.getExtensionID(), tb.getActionClass(), tb.getCustomId(), tb.getText(), tb.getIconPath(), tb.getActionListProviderClass() ) );
		assertEquals( 'p', tb.getKey() );
		assertArrayEquals( new int[] { 1, 2 }, ((Filter)plugin.getExtensions().get( 1 ).getExtension()).getValues() );
		assertEquals( "com.example.Hook", ((CreateInstanceExtension)plugin.getExtensions().get( 2 ).getExtension()).getClassToInstanciate() );

		// an extension whose class the client has not loaded gives null
		ClientPlugin unknown = new Json().fromJson( json.replace( Filter.class.getName(), "com.example.NotLoaded" ), ClientPlugin.class );
		assertNull( unknown.getExtensions().get( 1 ).getExtension() );
	}

	/** Init installs the cache; connections pass through it, and a jar it is handed goes to the DownloadService. */
	@Test
	void responseCacheIsInstalledAndConsulted() throws Exception
	{
		// Installs the download service before the cache is initialized, so the jar handed to the
		// cache has somewhere to go.
		ClientLoader.installDownloadService();
		List<String> heard = new ArrayList<>();
		// The proxy records every listener call as its method name and first argument.
		AsyncProgressListener listener = (AsyncProgressListener)Proxy.newProxyInstance( getClass().getClassLoader(), new Class<?>[] { AsyncProgressListener.class },
		                                                                                ( proxy, method, args ) -> heard.add( method.getName() + " " + args[0] ) );
		HttpServer server = HttpServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
		// Answers each request with its own path as the body, so "/lib.jar" reads back as
		// "/lib.jar".
		server.createContext( "/", exchange -> {
			byte[] data = exchange.getRequestURI().getPath().getBytes();
			exchange.sendResponseHeaders( 200, data.length );
			exchange.getResponseBody().write( data );
			exchange.close();
		} );
		server.start();
		try
		{
			// init makes the new cache the JVM's default, which the next line checks.
			JnlpResponseCache.init( listener );
			assertInstanceOf( JnlpResponseCache.class, ResponseCache.getDefault() );
			URL jar = URI.create( "http://127.0.0.1:" + server.getAddress().getPort() + "/lib.jar" ).toURL();
			URL page = URI.create( "http://127.0.0.1:" + server.getAddress().getPort() + "/page.html" ).toURL();
			assertEquals( "/lib.jar", new String( jar.openStream().readAllBytes() ) );

			// Handing the cache the jar connection gives one "progress" call for the jar, while
			// the HTML page gives none.
			ResponseCache.getDefault().put( jar.toURI(), jar.openConnection() );
			ResponseCache.getDefault().put( page.toURI(), page.openConnection() );
			assertEquals( List.of( "progress " + jar ), heard );
		}
		finally
		{
			// The default cache is JVM-wide, so it is reset for the other tests before the server
			// stops.
			ResponseCache.setDefault( null );
			server.stop( 0 );
		}
	}
}
