package com.inet.shared.loader;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.DisplayMode;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

/**
 * The JNLP window to show the download progress.
 */
public class DownloadWindow extends JFrame implements AsyncProgressListener
{
	/**
	 * Runs once when the class loads, before any component of this window is built. If it fails,
	 * the default look and feel stays.
	 */
	static
	{
		try
		{
			UIManager.setLookAndFeel( UIManager.getSystemLookAndFeelClassName() );
		}
		catch( Exception ex )
		{
			// ignore
		}
	}

	/**
	 * Loaded for each instance. A missing bundle throws MissingResourceException while the window
	 * is being constructed.
	 */
	private ResourceBundle msg = ResourceBundle.getBundle( "com.inet.shared.loader.LanguageResources" );

	private Icon splash;

	private Icon loader;

	private JProgressBar progressBar;

	private JPanel progressLabels;

	/**
	 * Keeps insertion order, so labels appear in the order files were first reported. Every access
	 * synchronizes on this map, because callbacks arrive from download threads.
	 */
	private LinkedHashMap<URL, String> states = new LinkedHashMap<URL, String>();

	private JPanel container;

	/**
	 * Becomes true once, when the window is disposed, and is never reset. Volatile so that
	 * callbacks on other threads see the change.
	 */
	private volatile boolean invisible = false;

	/**
	 * Creates the loading window. See info dox at the AsyncProgressListener for further details.
	 * 
	 * @param splash
	 *            image for your Icon animation.
	 * @param loader
	 *            icon shown beside each progress label.
	 * @param iconImage
	 *            the image that will be used as the icon for the application frame.
	 */
	public DownloadWindow( Icon splash, Icon loader, Image iconImage )
	{
		this.splash = splash;
		this.loader = loader;
		// Must happen before the frame becomes displayable; setUndecorated refuses afterwards.
		super.setUndecorated( true );
		super.getRootPane().setWindowDecorationStyle( JRootPane.NONE );
		super.setIconImage( iconImage );
		super.setTitle( getMsg( "DownloadWindow.title" ) );

		/*
		 * The Swing Thread needs to show the windows. During the creation process in this constructor the swing thread
		 * is blocked by the thread of the warapper. With SwingUtilities.invokeAndWait the window was created when the
		 * initial thread is finished.
		 */
		try
		{
			// The constructor must not run on the event dispatch thread, because invokeAndWait
			// throws an Error when called from there.
			SwingUtilities.invokeAndWait( new Runnable()
			{

				public void run()
				{
					// If allPreloadedFilesFinished already ran before this task, nothing is built
					// or shown.
					if( !invisible )
					{
						generateLabel( "", 0, 0 ); // this will trigger the creation of label height!
						// The panels must exist before pack, because the preferred size reads the
						// progress bar. Centering comes after pack, because it uses the packed
						// size.
						addLayoutPanels();
						pack();
						centerOnScreen( DownloadWindow.this );
						// register and wait for new window => then dispose splash screen
						registerWindowEventListener();
						updateProgressLabels();
						setVisible( true );
						System.out.println( "download: setVisble: " + Thread.currentThread() );
					}
				}
			} );
		}
		catch( Exception ex )
		{
			ex.printStackTrace();
		}
	}

	private void registerWindowEventListener()
	{
		Toolkit.getDefaultToolkit().addAWTEventListener( new AWTEventListener()
		{
			public void eventDispatched( AWTEvent event )
			{
				if( event instanceof WindowEvent )
				{
					WindowEvent windowEvent = (WindowEvent)event;
					// The listener is global through Toolkit. Any other window opening anywhere in
					// the application closes this splash.
					if( windowEvent.getID() == WindowEvent.WINDOW_OPENED )
					{
						Window window = windowEvent.getWindow();
						// The window was already closed, for example by allPreloadedFilesFinished,
						// so only the listener is removed.
						if( invisible )
						{
							System.out.println( "download: remove listener: " + Thread.currentThread() );
							Toolkit.getDefaultToolkit().removeAWTEventListener( this );
						}
						else if( !DownloadWindow.this.equals( window ) )
						{
							System.out.println( "download: window opened: " + Thread.currentThread() );
							DownloadWindow.this.dispose();
							Toolkit.getDefaultToolkit().removeAWTEventListener( this );
							invisible = true;
						}
					}
				}
			}

		}, AWTEvent.WINDOW_EVENT_MASK );
	}

	private void addLayoutPanels()
	{
		JPanel contentPane = (JPanel)getContentPane();
		contentPane.setLayout( new BorderLayout() );
		container = new JPanel( new BorderLayout() )
		{

			@Override
			public void paint( Graphics g )
			{
				// Paint order: the panel background, then the splash at the top-left, then the
				// progress bar and labels drawn on top of it. The border is not painted.
				super.paintComponent( g );
				splash.paintIcon( this, g, 0, 0 );
				super.paintChildren( g );
			}

			@Override
			public Dimension getPreferredSize()
			{
				// Splash size plus room for the bar. For example, a 400x300 splash with a 20 px
				// bar gives 400x320. The labels get no extra space and overlap the splash.
				return new Dimension( splash.getIconWidth(), splash.getIconHeight()
						+ progressBar.getUI().getPreferredSize( progressBar ).height );
			}

		};

		JPanel bottom = new JPanel( new BorderLayout() );
		// Transparent so that the splash shows through behind the bar and labels.
		bottom.setOpaque( false );
		container.add( bottom, BorderLayout.SOUTH );

		/*
		 * Create the progress bar
		 */
		progressBar = new JProgressBar();
		// Stays indeterminate until the first counted downloadFinished.
		progressBar.setIndeterminate( true );
		bottom.add( progressBar, BorderLayout.SOUTH );

		/*
		 * Create the panel for the progress information labels
		 */
		progressLabels = new JPanel();
		progressLabels.setLayout( new BoxLayout( progressLabels, BoxLayout.Y_AXIS ) );
		progressLabels.setOpaque( false );
		bottom.add( progressLabels, BorderLayout.CENTER );
		contentPane.add( container, BorderLayout.CENTER );
	}

	private void centerOnScreen( Window window )
	{
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		// Uses the default screen's display mode and falls back to Toolkit's screen size when
		// there is none.
		DisplayMode dm = ge.getDefaultScreenDevice().getDisplayMode();
		Dimension availableSize = null;
		if( dm != null )
		{
			availableSize = new Dimension( dm.getWidth(), dm.getHeight() );
		}
		else
		{
			availableSize = Toolkit.getDefaultToolkit().getScreenSize();
		}

		// Clamps only a copy for the position math; the window size itself is not changed. For
		// example, a 500x300 window with center (960,540) is placed at (710,390).
		Dimension size = window.getSize();
		if( size.height > availableSize.height )
		{
			size.height = availableSize.height;
		}
		if( size.width > availableSize.width )
		{
			size.width = availableSize.width;
		}

		Point p = ge.getCenterPoint();

		int x = p.x - size.width / 2;
		int y = p.y - size.height / 2;

		window.setLocation( x, y );
	}

	private void updateProgressLabels()
	{
		if( invisible )
		{
			return;
		}
		// The map is copied under the lock and the labels are built from the copy, so no lock is
		// held during Swing work.
		LinkedHashMap<URL, String> statesCopy = new LinkedHashMap<URL, String>();
		synchronized( states )
		{
			statesCopy.putAll( states );
		}
		Runnable runnable = new Runnable()
		{
			public void run()
			{
				progressLabels.removeAll();
				int i = 0;
				for( Map.Entry<URL, String> stateEntry : statesCopy.entrySet() )
				{
					// With three entries the top paddings are 10, 2, 2 and the bottom paddings are
					// 0, 0, 10. A single entry gets 10 on both sides.
					int topPadding = i == 0 ? 10 : 2;
					int bottomPadding = i >= statesCopy.size() - 1 ? 10 : 0;
					// The state string ("downloading", "upgrading", "validating" or "retrieving")
					// selects the message, and the URL fills {0}.
					JLabel label = generateLabel( getMsg( "DownloadWindow.state." + stateEntry.getValue(),
					                                      stateEntry.getKey().toString() ), topPadding, bottomPadding );
					progressLabels.add( label );
					i++;
				}
				container.revalidate();
				container.repaint();
			}
		};
		// Runs immediately on the event dispatch thread, otherwise it is queued there.
		if( SwingUtilities.isEventDispatchThread() )
		{
			runnable.run();
		}
		else
		{
			SwingUtilities.invokeLater( runnable );
		}
	}

	private JLabel generateLabel( final String text, int topPadding, int bottomPadding )
	{
		// generate label
		JLabel label = new JLabel( text );
		label.setIcon( loader );
		label.setOpaque( false );
		label.setBorder( new EmptyBorder( topPadding, 10, bottomPadding, 10 ) );
		return label;
	}

	/**
	 * Return a messages text for the key or $key$ if not found.
	 * 
	 * @param key
	 *            The key from the LanguageResources
	 * @param params
	 *            text parameters
	 * @return The messages or a placeholder
	 */
	private String getMsg( String key, String... params )
	{
		// A missing key gives "$key$", for example "$DownloadWindow.title$".
		String value = "$" + key + "$";
		try
		{
			value = msg.getString( key );
		}
		catch( MissingResourceException ex )
		{
			// ignore: return place holder
		}
		if( params != null && params.length > 0 )
		{
			for( int i = 0; i < params.length; i++ )
			{
				// A plain text replacement of {0}, {1} and so on, not MessageFormat, so quotes and
				// format types are not interpreted. Params must not be null.
				value = value.replace( "{" + i + "}", params[i] );
			}
		}
		return value;
	}

	/**
	 * Invoked when a current file to be downloaded failed.
	 * 
	 * @param url
	 *            the URL of the file that failed downloading
	 * @param version
	 *            the version of the file that failed downloading
	 */
	public void downloadFailed( URL url, String version )
	{
		if( invisible )
		{
			return;
		}
		// A failure is counted like a finish: it advances the bar and removes the file's label.
		downloadFinished( url );
	}

	/**
	 * Marks the file as downloading.
	 * 
	 * @param canonicalFile
	 *            The url file
	 * @param version
	 *            the current version of the file
	 * @param readSoFar
	 *            number of bytes read so far
	 * @param total
	 *            expected total size in bytes
	 * @param percent
	 *            the current progress percent
	 */
	public void progress( URL canonicalFile, String version, long readSoFar, long total, int percent )
	{
		if( invisible )
		{
			return;
		}
		// Only this callback ignores a null URL.
		if( canonicalFile == null )
		{
			return;
		}
		String currentState = null;
		synchronized( states )
		{
			currentState = states.get( canonicalFile );
		}
		// Labels are rebuilt only when the state changes, not on every progress tick. The byte
		// counts and percent are not shown.
		if( !"downloading".equals( currentState ) )
		{
			synchronized( states )
			{
				states.put( canonicalFile, "downloading" );
			}
			updateProgressLabels();
		}
	}

	/**
	 * Invoked when an archive is about to be upgraded.
	 * 
	 * @param canonicalFile
	 *            The url file
	 * @param version
	 *            the current version of the file
	 * @param partNumber
	 *            The partNumber to be processed
	 * @param totalParts
	 *            The total number of parts to be processed
	 */
	public void upgradingArchive( URL canonicalFile, String version, int partNumber, int totalParts )
	{
		if( invisible )
		{
			return;
		}
		String currentState = null;
		synchronized( states )
		{
			currentState = states.get( canonicalFile );
		}
		if( !"upgrading".equals( currentState ) )
		{
			synchronized( states )
			{
				states.put( canonicalFile, "upgrading" );
			}
			updateProgressLabels();
		}
	}

	/**
	 * Invoked when a current file is being validated.
	 * 
	 * @param canonicalFile
	 *            The url file
	 * @param version
	 *            the current version of the file
	 * @param readSoFar
	 *            Number of bytes verified so far (or -1 if not applicable for this action)
	 * @param total
	 *            Total number of bytes to be verified (or -1 if not applicable for this action)
	 * @param percent
	 *            Percent complete (or -1 if not applicable for this action)
	 */
	public void validating( URL canonicalFile, String version, long readSoFar, long total, int percent )
	{
		if( invisible )
		{
			return;
		}
		String currentState = null;
		synchronized( states )
		{
			currentState = states.get( canonicalFile );
		}
		if( !"validating".equals( currentState ) )
		{
			synchronized( states )
			{
				states.put( canonicalFile, "validating" );
			}
			updateProgressLabels();
		}
	}

	/**
	 * Sets the bar maximum on the event dispatch thread. Each counted downloadFinished later adds
	 * 1 toward it.
	 */
	public void totalFiles( final int size )
	{
		if( invisible )
		{
			return;
		}
		SwingUtilities.invokeLater( new Runnable()
		{

			public void run()
			{
				if( !invisible )
				{
					progressBar.setMaximum( size );
				}
			}
		} );
	}

	/**
	 * Notify the listener that a download is about to start.
	 */
	public void downloadStarted( URL url )
	{
		if( invisible )
		{
			return;
		}
		String currentState = null;
		synchronized( states )
		{
			currentState = states.get( url );
		}
		if( !"retrieving".equals( currentState ) )
		{
			synchronized( states )
			{
				states.put( url, "retrieving" );
			}
			updateProgressLabels();
		}
	}

	/**
	 * The download of a file has been finished.
	 */
	public void downloadFinished( URL url )
	{
		if( invisible )
		{
			return;
		}
		String currentState = null;
		synchronized( states )
		{
			currentState = states.get( url );
		}
		// Only files that had a reported state advance the bar. A finish for an unknown URL just
		// refreshes the labels.
		if( currentState != null )
		{
			SwingUtilities.invokeLater( new Runnable()
			{

				public void run()
				{
					if( !invisible )
					{
						progressBar.setIndeterminate( false );
						progressBar.setValue( progressBar.getValue() + 1 );
					}
				}
			} );
		}
		synchronized( states )
		{
			// Removed in either case, so the file's label disappears.
			states.remove( url );
		}
		updateProgressLabels();
	}

	/**
	 * Safe to call more than once, since only the first call disposes. The global AWT listener
	 * stays registered until another window opens and it removes itself.
	 */
	public void allPreloadedFilesFinished()
	{
		if( !invisible )
		{
			System.out.println( "download: all preloaded finish" );
			DownloadWindow.this.dispose();
			invisible = true;
		}
	}

}
