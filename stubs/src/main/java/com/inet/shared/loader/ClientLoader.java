package com.inet.shared.loader;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarInputStream;

import javax.jnlp.DownloadService;
import javax.jnlp.DownloadServiceListener;
import javax.jnlp.ServiceManager;
import javax.jnlp.ServiceManagerStub;
import javax.jnlp.UnavailableServiceException;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import com.inet.lib.json.Json;
import com.inet.plugin.client.ClientPlugin;
import com.inet.plugin.extensionpoint.abstracts.AbstractExtension;
import com.inet.plugin.extensionpoint.abstracts.CreateInstanceExtension;
import com.inet.plugin.extensionpoint.abstracts.MenuExtension;
import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for the client program that uses the client library of 001_inet (its caller; nothing in the tree calls
 * the library), and for the JNLP DownloadService of the Web Start runtime, which today's JDK no longer has.
 * <p>
 * A small HTTP server on 127.0.0.1 plays the server: it serves the jars of the client's libraries (JNLP, Gson). The client
 * opens the download window, installs the JNLP response cache, preloads the jars through URL connections and reports
 * each step to the window; then it takes the description of a client plug-in as the server sends it (JSON) and
 * resolves its extensions. Run it with a display (e.g. under xvfb-run); the argument is the pause after each step in
 * ms (default 400).
 */
public class ClientLoader
{
	/** A menu entry of the example client plug-in. */
	public static class OpenReportMenu extends MenuExtension
	{
		public OpenReportMenu()
		{
			super( "menu.openreport", "com.example.OpenReportAction", "Open report", "open.png" );
			setMenuPath( new String[] { "File", "Open" } );
			addActionProperty( "shortcut", "ctrl O" );
		}
	}

	public static void main( String[] args ) throws Exception
	{
		long pause = args.length > 0 ? Long.parseLong( args[0] ) : 400;
		installDownloadService();

		HttpServer server = HttpServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
		List<URL> jars = new ArrayList<>();
		for( Class<?> part : new Class<?>[] { DownloadService.class, com.google.gson.Gson.class } )
		{
			File file = new File( part.getProtectionDomain().getCodeSource().getLocation().toURI() );
			server.createContext( "/" + file.getName(), exchange -> {
				byte[] data = Files.readAllBytes( file.toPath() );
				exchange.sendResponseHeaders( 200, data.length );
				exchange.getResponseBody().write( data );
				exchange.close();
			} );
			jars.add( URI.create( "http://127.0.0.1:" + server.getAddress().getPort() + "/" + file.getName() ).toURL() );
		}
		server.start();

		DownloadWindow window = new DownloadWindow( new ImageIcon( image( 400, 300, new Color( 40, 90, 160 ) ) ),
		                                            new ImageIcon( image( 16, 16, Color.ORANGE ) ), image( 32, 32, Color.ORANGE ) );
		JnlpResponseCache.init( window );
		System.out.println( "response cache: " + ResponseCache.getDefault().getClass().getName() );
		window.totalFiles( jars.size() );
		for( URL url : jars )
		{
			window.downloadStarted( url );
			show( window, pause );
			byte[] data = fetch( url, window );
			show( window, pause );
			int entries = 0;
			try( JarInputStream in = new JarInputStream( new ByteArrayInputStream( data ) ) )
			{
				while( in.getNextJarEntry() != null )
				{
					window.validating( url, null, ++entries, -1, -1 );
				}
			}
			show( window, pause );
			window.downloadFinished( url );
			System.out.println( "preloaded " + url + ": " + data.length + " bytes, " + entries + " entries" );
			show( window, pause );
		}

		ArrayList<AbstractExtension> extensions = new ArrayList<>();
		extensions.add( new OpenReportMenu() );
		extensions.add( new CreateInstanceExtension( "startup", "com.example.StartupHook" ) );
		String json = new Json().toJson( new ClientPlugin( "example", "com.example", "example.jar", extensions ) );
		System.out.println( "plug-in from the server: " + json );
		ClientPlugin plugin = new Json().fromJson( json, ClientPlugin.class );
		for( ClientPlugin.ExtensionContainer container : plugin.getExtensions() )
		{
			AbstractExtension ext = container.getExtension();
			System.out.println( "extension " + ext.getExtensionID() + ": " + ext.getClass().getSimpleName()
			                    + ( ext instanceof MenuExtension menu ? " \"" + menu.getText() + "\" in " + String.join( "/", menu.getMenuPath() )
			                                    + " " + menu.getActionProperties() : "" )
			                    + ( ext instanceof CreateInstanceExtension create ? " creates " + create.getClassToInstanciate() : "" ) );
		}
		window.allPreloadedFilesFinished();
		System.out.println( "window shown after finish: " + window.isDisplayable() );
		server.stop( 0 );
		System.exit( 0 );
	}

	/**
	 * Reads a URL and reports the bytes read so far to the listener.
	 */
	static byte[] fetch( URL url, DownloadServiceListener listener ) throws Exception
	{
		URLConnection conn = url.openConnection();
		long total = conn.getContentLengthLong();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try( InputStream in = conn.getInputStream() )
		{
			byte[] buffer = new byte[65536];
			for( int n; (n = in.read( buffer )) > 0; )
			{
				out.write( buffer, 0, n );
				listener.progress( url, null, out.size(), total, total > 0 ? (int)(out.size() * 100 / total) : -1 );
			}
		}
		return out.toByteArray();
	}

	/**
	 * The Web Start runtime's part: a DownloadService whose loadResource fetches the resource and reports the
	 * progress to the listener. Its other methods are not called by the library.
	 */
	static void installDownloadService()
	{
		DownloadService service = (DownloadService)Proxy.newProxyInstance( DownloadService.class.getClassLoader(), new Class<?>[] { DownloadService.class }, ( proxy, method, a ) -> {
			switch( method.getName() )
			{
				case "loadResource":
					fetch( (URL)a[0], (DownloadServiceListener)a[2] );
					return null;
				case "toString":
					return "DownloadService of " + ClientLoader.class.getSimpleName();
				default:
					throw new UnsupportedOperationException( method.getName() );
			}
		} );
		ServiceManager.setServiceManagerStub( new ServiceManagerStub()
		{
			public Object lookup( String name ) throws UnavailableServiceException
			{
				if( !DownloadService.class.getName().equals( name ) )
				{
					throw new UnavailableServiceException( name );
				}
				return service;
			}

			public String[] getServiceNames()
			{
				return new String[] { DownloadService.class.getName() };
			}
		} );
	}

	private static BufferedImage image( int width, int height, Color color )
	{
		BufferedImage image = new BufferedImage( width, height, BufferedImage.TYPE_INT_RGB );
		Graphics2D g = image.createGraphics();
		g.setColor( color );
		g.fillRect( 0, 0, width, height );
		g.setColor( Color.WHITE );
		g.drawString( "Client example", width / 3, height / 3 );
		g.dispose();
		return image;
	}

	/**
	 * Prints what the window shows, then waits.
	 */
	private static void show( Container window, long pause ) throws Exception
	{
		StringBuilder text = new StringBuilder( "window:" );
		SwingUtilities.invokeAndWait( () -> collect( window, text ) );
		System.out.println( text );
		Thread.sleep( pause );
	}

	private static void collect( Component component, StringBuilder text )
	{
		if( component instanceof JProgressBar bar )
		{
			text.append( " [bar " ).append( bar.isIndeterminate() ? "running" : bar.getValue() + "/" + bar.getMaximum() ).append( ']' );
		}
		else if( component instanceof JLabel label && !label.getText().isEmpty() )
		{
			text.append( " [" ).append( label.getText() ).append( ']' );
		}
		if( component instanceof Container container )
		{
			for( Component child : container.getComponents() )
			{
				collect( child, text );
			}
		}
	}
}
