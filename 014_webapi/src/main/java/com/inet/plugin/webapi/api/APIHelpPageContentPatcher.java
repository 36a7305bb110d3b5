/*
 * Rewrites links in help pages so that links to a help page owned by a Web API extension point to
 * that extension's API path, while other relative links point to the regular help under the given
 * URL prefix. The path map is built lazily on first use: every registered WebAPIExtension and its
 * nested handlers are walked recursively, and handler names are joined with slashes. A generic
 * handler that supplies a path token adds one more level. Once the map is filled it is cached for
 * the life of the patcher, and a duplicate path stops the build with an IllegalArgumentException.
 */
package com.inet.plugin.webapi.api;

import com.inet.annotations.InternalApi;
import com.inet.help.api.HelpPageContentPatcher;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpAdminBackdoor;
import com.inet.plugin.help.HelpPage;
import com.inet.plugin.webapi.api.handler.RequestHandler;
import com.inet.plugin.webapi.api.handler.RequestHandlerBase;
import com.inet.plugin.webapi.api.interfaces.TypedPathToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * This class resolves internal links to the help pages to use the link to the webapi help pages instead.
 */

@InternalApi
public class APIHelpPageContentPatcher extends HelpPageContentPatcher
{

    /**
     * Map<APIUrl, HelpPageKey>
     */
    private Map<String, String> apiUrlToHelpPageKeys = new HashMap<>();

    /**
     * Kept as a field for the per-link page lookup by key in patchLink.
     */
    private HelpAdminBackdoor helpAdmin;

    /**
     * @param helpAdmin the HelpAdminBackdoor
     */
    public APIHelpPageContentPatcher( HelpAdminBackdoor helpAdmin )
    {
        super( helpAdmin );
        this.helpAdmin = helpAdmin;
    }

    @Override
    public Document getPatchedHelpPageDocument( Locale locale, String pageName, boolean editMode,
                                                String helpURLPrefix ) throws Exception
    {
        // The base class patching runs first; the code then expects the result to contain a body
        // element, since get(0) fails on an empty list.
        Document doc = super.getPatchedHelpPageDocument( locale, pageName, editMode, helpURLPrefix );
        Element body = doc.getElementsByTag( "body" ).get( 0 );
        Elements elementsByAttribute = body.getElementsByAttribute( "href" );
        elementsByAttribute.addAll( body.getElementsByAttribute( "src" ) );
        for( Element el : elementsByAttribute )
        {
            // src is tried only when href was not rewritten, and srcset is prefixed only when src
            // was rewritten.
            if( !patchLink( locale, helpURLPrefix, el, "href" ) )
            {
                if(patchLink( locale, helpURLPrefix, el, "src" ))
                {
                    String srcSet = el.attr( "srcset" );
                    el.attr( "srcset", prefixHelpLinks(helpURLPrefix, srcSet) );
                }
            }
        }
        return doc;
    }

    /**
     * Returns true when the attribute was rewritten. Example: "users/list#top" splits into page
     * key "users" and anchor "top"; a known page with API path "commons/users" becomes
     * "commons/users#top", otherwise "prefix/help/users/list#top" in a new window.
     */
    private boolean patchLink( Locale locale, String helpURLPrefix, Element el, String attr )
    {
        // An absent attribute reads as an empty string, so it falls into the skip branch below.
        String ref = el.attr( attr );
        // Empty values, absolute http(s) links, in-page anchors, base64 and data URIs are left as
        // they are.
        if( ref.isEmpty() || ref.startsWith( "http" ) || ref.startsWith( "#" ) || ref.startsWith("base64") || ref.startsWith( "data:" ) )
        {
            return false;
        }
        String[] split = ref.split( "#", 2 );
        String pageKey = split[0].split( "/", 2 )[0];
        HelpPage helpPage = helpAdmin.getHelpPageForKey( locale, pageKey );
        if(helpPage == null) {
            el.attr( "target", "_blank" );
            el.attr( attr, helpURLPrefix + "/help/" + ref );
            return true;
        }
        String apiURLForHelpPage = getApiUrlForHelpPageKey( helpPage.getKey() );
        if(apiURLForHelpPage == null) {
            el.attr( "target", "_blank" );
            el.attr( attr, helpURLPrefix + "/help/" + ref );
            return true;
        }
        // Only the API link needs the anchor added back; the fallback links already use the whole
        // ref.
        if( split.length == 2 )
        {
            apiURLForHelpPage += "#" + split[1];
        }
        // API links keep their existing target, unlike the two fallback branches.
        el.attr( attr, apiURLForHelpPage );
        return true;
    }

    /**
     * Each comma-separated entry is trimmed and given the help prefix; absolute, anchor and mailto
     * entries are dropped rather than kept. Example: prefix "/p" with "a.png 1x, #b" gives
     * "/p/help/a.png 1x"; if no entry remains, the result is null.
     */
    private static @Nonnull String prefixHelpLinks( @Nonnull String helpURLPrefix, @Nonnull String srcSet )
    {
        if( StringFunctions.isEmpty( srcSet ) )
        {
            return srcSet;
        }
        String[] links = srcSet.split( "," );
        StringBuilder result = new StringBuilder();
        for( String temp : links )
        {
            String link = temp.trim();
            if( !link.isEmpty() && !link.startsWith( "https:" ) && !link.startsWith( "http:" ) && !link.startsWith( "#" )
                && !link.startsWith( "mailto:" ) )
            {
                if(result.length() > 0) {
                    result.append( ',' );
                }
                result.append( helpURLPrefix );
                result.append( "/help/" );
                result.append( link );
            }
        }
        return result.length() == 0 ? null : result.toString();
    }

    /**
     * @param helpPageKey of the requested helpPage
     * @return the api URL of the provided helpPage, or null, if the helpPageKey was not found
     */
    private @Nullable String getApiUrlForHelpPageKey( @Nonnull String helpPageKey )
    {
        // This is a reverse lookup by value. When several paths share a key, the first one in
        // HashMap iteration order is returned, and that order is not defined.
        Map<String, String> apiUrlToPageKeMap = getAPIURLtoHelpPageKeys();
        if(!apiUrlToPageKeMap.containsValue( helpPageKey )) {
            return null;
        }
        for(Map.Entry<String, String> entry : apiUrlToPageKeMap.entrySet()) {
            if(helpPageKey.equals( entry.getValue() )) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * @return a Map with all webapi API extensions endressi paths and the corresponding Help Page Keys
     */
    public synchronized Map<String, String> getAPIURLtoHelpPageKeys()
    {
        // An empty map triggers a build, so when the extensions register no paths the walk is
        // repeated on every call.
        if( apiUrlToHelpPageKeys.isEmpty() )
        {
            List<RequestHandlerBase<?, ?>> webAPIextensions = new ArrayList<>();
            ServerPluginManager.getInstance().get( WebAPIExtension.class ).forEach( ext -> webAPIextensions.add( ext ) );
            collectApiPaths( webAPIextensions, Collections.emptyList()  );
        }
        return apiUrlToHelpPageKeys;
    }

    /**
     * Each handler gets its own copy of the parent path, so sibling handlers never share or extend
     * each other's segment lists.
     */
    private synchronized void collectApiPaths( List<RequestHandlerBase<?, ?>> allHandlers, List<String> path )
    {
        if(allHandlers == null || allHandlers.isEmpty()) {
            return;
        }
        for( RequestHandlerBase<?, ?> handler : allHandlers )
        {
            if(handler == null) {
                continue;
            }
            List<String> currentPath = new ArrayList<>();
            currentPath.addAll( path );
            currentPath.add( handler.getName() );

            // The path is registered whether or not the handler reports a help page key, so null
            // values can enter the map.
            registerApiPath( handler.getHelpPageKey(), currentPath );

            collectApiPaths( handler.getAllHandlers(), currentPath );

            // A generic handler that is a TypedPathToken adds its token as one more segment, for
            // example "users" plus token T giving "users/T". A ClassCastException or
            // NullPointerException in this step is ignored, and paths registered before it stay in
            // the map.
            try
            {
                RequestHandler<?, ?> genericRequestHandler = handler.getGenericRequestHandler();
                if(genericRequestHandler != null && TypedPathToken.class.isAssignableFrom( genericRequestHandler.getClass() )) {
                    currentPath.add( ((TypedPathToken<?>)genericRequestHandler).getGenericPathToken() );
                    registerApiPath(genericRequestHandler.getHelpPageKey(), currentPath);
                    collectApiPaths( genericRequestHandler.getAllHandlers(), currentPath );
                }
            }
            catch( ClassCastException | NullPointerException ignore )
            {
                // this is fine
            }
        }
    }

    private void registerApiPath( String helpPageKey, List<String> currentPath )
    {
        // Segments are joined without a leading slash: ["commons", "help"] becomes "commons/help".
        String currentPathURL = String.join( "/", currentPath );
        // A duplicate stops the whole build. The entries added so far stay in the map, so it is no
        // longer empty and the next call to getAPIURLtoHelpPageKeys does not rebuild it.
        if(apiUrlToHelpPageKeys.containsKey( currentPathURL ))
        {
            throw new IllegalArgumentException( "The API Path '" + currentPathURL + "' already exists in the list of API Paths -> HelpPageKeys" );
        }
        apiUrlToHelpPageKeys.put( currentPathURL, helpPageKey );
    }

}
