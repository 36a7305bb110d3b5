/*
 * Rewrites href and src attributes in a help page document produced by the parent patcher. The
 * first path segment of each relative link is looked up as a help page key. If a Web API handler
 * documents that page, the link becomes the handler's slash-joined API path, keeping any fragment.
 * Otherwise it points to baseURL/help/value and opens in a new window. The path-to-key map is
 * built on first use by walking all WebAPIExtension handlers recursively and is then reused.
 */
package com.inet.plugin.webapi.server.data;

import com.inet.help.api.HelpPageContentPatcher;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpAdminBackdoor;
import com.inet.plugin.help.HelpPage;
import com.inet.plugin.webapi.api.WebAPIExtension;
import com.inet.plugin.webapi.api.handler.GenericInfoHandler;
import com.inet.plugin.webapi.api.handler.RequestHandlerBase;
import com.inet.plugin.webapi.api.handler.RequestHandlerGenericBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Rewrites relative links of help pages to the API paths they describe.
 * Links without a matching API path open the help page in a new window.
 */
public class APIHelpPagePatcher extends HelpPageContentPatcher {

	/**
	 * Maps slash-joined API paths such as "ext/sub" to the help page key of the handler at that
	 * path.
	 */
	private Map<String, String> pathToHelpPageKey = new HashMap<String, String>();
	private HelpAdminBackdoor helpAdminBackdoor;

	/**
	 * Create a new instance
	 *
	 * @param helpAdminBackdoor the backdoor to access the help pages
	 */
	public APIHelpPagePatcher( HelpAdminBackdoor helpAdminBackdoor ) {
		super( helpAdminBackdoor );
		this.helpAdminBackdoor = helpAdminBackdoor;
	}

	/**
	 * @see HelpPageContentPatcher#getPatchedHelpPageDocument(Locale, String, boolean, String)
	 */
	@Override
	public Document getPatchedHelpPageDocument( Locale locale, String helpPageKey, boolean fullDetails, String baseURL ) throws Exception {
		Document document = super.getPatchedHelpPageDocument( locale, helpPageKey, fullDetails, baseURL );

		Element body = document.getElementsByTag( "body" ).get( 0 );
		Elements elements = body.getElementsByAttribute( "href" );
		elements.addAll( body.getElementsByAttribute( "src" ) );

		for( Element element : elements ) {
			String attr = "href";
			String value = element.attr( attr );
			// href wins; src is used only when href is missing or empty.
			if( value.isEmpty() ) {
				attr = "src";
				value = element.attr( attr );
			}
			// Absolute URLs, in-page anchors and inline data are left as they are.
			if( value.isEmpty() || value.startsWith( "http" ) || value.startsWith( "#" ) || value.startsWith( "base64" ) || value.startsWith( "data:" ) ) {
				continue;
			}
			// Example: "mykey/page#sec" gives split {"mykey/page", "sec"}, and awIdentifyer
			// becomes "mykey".
			String split[] = value.split( "#", 2 );
			String split2[] = split[0].split( "/", 2 );
			String awIdentifyer = split2[0];

			HelpPage rhp = helpAdminBackdoor.getHelpPageForKey( locale, awIdentifyer );
			if( rhp == null ) {
				element.attr( "target", "_blank" );
				element.attr( attr, baseURL + "/help/" + value );
				continue;
			}

			// The key of the found page, not the raw link segment, is used to find the API path.
			String path = getPathForHelpPageKey( rhp.getKey() );
			if( path == null ) {
				element.attr( "target", "_blank" );
				element.attr( attr, baseURL + "/help/" + value );
				continue;
			}

			// Example: path "ext/sub" with fragment "sec" becomes "ext/sub#sec".
			if( split.length == 2 ) {
				path = path + "#" + split[1];
			}
			element.attr( attr, path );
		}
		return document;
	}

	private String getPathForHelpPageKey( String helpPageKey ) {
		Map<String, String> apiPaths = getApiPaths();

		// If several paths share the same key, the one returned depends on HashMap iteration
		// order.
		if( !apiPaths.containsValue( helpPageKey ) ) {
			return null;
		}
		for( Map.Entry<String, String> entry : apiPaths.entrySet() ) {
			if( entry.getValue().equals( helpPageKey ) ) {
				return entry.getKey();
			}
		}
		return null;
	}

	/**
	 * Search paths for help page title
	 *
	 * @return paths from a single api request handler
	 */
	public synchronized Map<String, String> getApiPaths() {
		// An empty map means it has not been built yet; if no extension yields a path, the walk
		// repeats on every call.
		if( pathToHelpPageKey.isEmpty() ) {
			List<RequestHandlerBase<?, ?>> apis = new ArrayList<RequestHandlerBase<?, ?>>();
			ServerPluginManager.getInstance().get( WebAPIExtension.class ).forEach( extension -> apis.add( extension ) );
			collectApiPaths( apis, Collections.emptyList() );
		}
		return pathToHelpPageKey;
	}

	/**
	 * @param apis the request handlers whose paths are collected
	 * @param pathPrefix the path of the parent handler
	 */
	private synchronized void collectApiPaths( List<RequestHandlerBase<?, ?>> apis, List<String> pathPrefix ) {
		if( apis == null || apis.isEmpty() ) {
			return;
		}

		for( RequestHandlerBase<?, ?> api : apis ) {
			if( api == null ) {
				continue;
			}
			List<String> path = new ArrayList<>();
			// A fresh copy per handler keeps the later "-uuid-" append from leaking into sibling
			// paths.
			path.addAll( pathPrefix );
			path.add( api.getName() );

			putApiPath( api.getHelpPageKey(), path );
			collectApiPaths( api.getAllHandlers(), path );

			try {
				// Non-generic handlers raise ClassCastException and a null info handler raises
				// NullPointerException; either way only the generic part is skipped, since the
				// plain path was already stored.
				RequestHandlerGenericBase<?, ?, ?> request = RequestHandlerGenericBase.class.cast( api );
				GenericInfoHandler genericHandler = request.getGenericInfoHandler();

				path.add( "-uuid-" );
				putApiPath( genericHandler.getHelpPageKey(), path );

				List<RequestHandlerBase<?, ?>> collectedApis = new ArrayList<>();
				collectedApis.addAll( genericHandler.getAllHandlers() );
				collectApiPaths( collectedApis, path );
			} catch( ClassCastException | NullPointerException e ) {
				// ignore
			}
		}
	}

	private void putApiPath( String helpPageKey, List<String> path ) {
		String apiPath = String.join( "/", path );
		// A duplicate path raises IllegalArgumentException, which propagates out of getApiPaths.
		if( pathToHelpPageKey.containsKey( apiPath ) ) {
			throw new IllegalArgumentException( "The API Path '" + apiPath + "' already exists in the list of API Paths -> HelpPageKeys" );
		}
		pathToHelpPageKey.put( apiPath, helpPageKey );
	}
}
