/*
 * Builds the web API side navigation tree returned by this service method, with one root entry per
 * extension accessible to the request and nested entries for that extension's handler hierarchy.
 * invoke delegates to buildTree, which checks the web API permission, prepares a title resolver on
 * first use and then calls createEntry for each extension. createEntry builds one entry from a
 * handler and its path, then recurses into the registered sub handlers sorted by name and into the
 * generic request handler with its path token appended. The titleResolver field is set on the
 * first permitted call and reused by every later call on the same instance.
 */
package com.inet.plugin.webapi.server.handler;

import com.inet.http.servlet.ClientLocale;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpAdminBackdoor;
import com.inet.plugin.help.HelpPage;
import com.inet.plugin.webapi.WebAPICoreServerPlugin;
import com.inet.plugin.webapi.api.WebAPIExtension;
import com.inet.plugin.webapi.api.handler.RequestHandler;
import com.inet.plugin.webapi.api.handler.RequestHandlerBase;
import com.inet.plugin.webapi.api.interfaces.TypedPathToken;
import com.inet.plugin.webapi.server.WebApiServlet2;
import com.inet.plugin.webapi.server.data.APIInformation;
import com.inet.plugin.webapi.server.data.WebAPISidenavigationTreeEntry;
import com.inet.plugin.webapi.server.data.WebAPISidenavigatonTree;
import com.inet.remote.gui.angular.ServiceMethod;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BiFunction;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Method for creating the WebAPISidenavigation tree from incoming requests.
 * 
 */
public class HelpPageTreeMethod extends ServiceMethod<Void, WebAPISidenavigatonTree>
{

    /**
     * Maps a help page key and a handler name to a display title; it is built once on the first
     * permitted buildTree call, so the help module lookup below happens only then.
     */
    private BiFunction<String, String, String> titleResolver;

    /**
     * Builds the side navigation tree of all web API extensions available for the current request.
     * 
     * @param request current HttpServletRequest
     * @param response current HttpServletResponse
     * @param ignoredValue null
     * @return the navigation tree
     * @throws IOException if an Io Exception occurs while reading or writing data
     */
    public WebAPISidenavigatonTree buildTree( HttpServletRequest request, HttpServletResponse response, Void ignoredValue ) throws IOException
    {
        // precondition check
        if( !SystemPermissionChecker.checkAccess( WebAPICoreServerPlugin.PERMISSION_WEBAPI ) )
        {
            // Without the permission no extension is visited and titleResolver stays unset until a
            // permitted call.
            return new WebAPISidenavigatonTree( Collections.emptyList() ); //user don't have access to webapi --> emptyList
        }
        if( titleResolver == null )
        {
            // we try to find the help server extension but the webapicore may be used without the help module
            HelpAdminBackdoor helpAdminBackdoor = ServerPluginManager.getInstance().getOptionalInstance( HelpAdminBackdoor.class );
            if( helpAdminBackdoor == null )
            {
                // Without the help module a title is just the name with a leading slash, so "list"
                // becomes "/list".
                titleResolver = ( helpkey, name ) -> "/" + name;
            }
            else
            {
                titleResolver = ( helpkey, name ) -> {
                    // The locale is read from the current thread each time the resolver runs, not
                    // when the resolver was built.
                    HelpPage helpPage = helpAdminBackdoor.getHelpPageForKey( ClientLocale.getThreadLocale(), helpkey );
                    if( helpPage == null )
                    {
                        // No help page for the key falls back to the plain handler name, without
                        // the leading slash used above.
                        return name;
                    }
                    String result = helpPage.getTitle();
                    if( result == null )
                    {
                        result = name;
                    }
                    // The pattern needs at least two slashes: for "A/B/C" the last slash is at 3,
                    // the search before index 2 finds 1, so the title becomes "/B/C"; a title like
                    // "A/B" is kept whole.
                    if( result.matches( "^.*?/.*?/.*?$" ) )
                    {
                        // keep only the part beginning at the second to last slash
                        result = result.substring( result.lastIndexOf( "/", result.lastIndexOf( "/" ) - 1 ) );
                    }
                    return result;
                };
            }
        }
        List<WebAPISidenavigationTreeEntry> rootEntries = new ArrayList<>();
        List<WebAPIExtension> extensions = WebApiServlet2.getInstance().getAccessibleExtensions( request, response );
        for( WebAPIExtension extension : extensions )
        {
            String extensionName = extension.getExtensionName();
            BiFunction<String, String, String> extensionTitleResolver = titleResolver.andThen( ( String t ) -> {
                if( t != null && t.equals( extensionName ) && APIInformation.apiInformationForExtension( extension ) != null )
                {
                    return APIInformation.apiInformationForExtension( extension ).getDisplayName();
                }
                return t;
            } );
            // Each root starts from a fresh one-element path list holding the extension name,
            // which createEntry may later append to.
            rootEntries.add( createEntry( extension, new ArrayList<String>()
            {
                {
                    add( extensionName );
                }
            }, extensionTitleResolver ) );
        }
        return new WebAPISidenavigatonTree( rootEntries );
    }

    @Nullable
    private WebAPISidenavigationTreeEntry createEntry( @Nonnull RequestHandlerBase<?, ?> handler, List<String> path, BiFunction<String, String, String> function )
    {
        // An unavailable handler drops its whole subtree, since neither its registered nor its
        // generic children are visited.
        if( !handler.isAvailable() )
        {
            return null;
        }
        String key = handler.getHelpPageKey();

        // The id joins the path with "§§" and appends the handler name unless the joined path
        // already equals it: path ["reports"] with name "reports" gives "reports", path
        // ["reports", "list"] with name "list" gives "reports§§list§§list".
        String id = String.join( "§§", path );
        id += id.equals( handler.getName() ) ? "" : "§§" + handler.getName();
        String title;
        // Extensions take their own display name; the given resolver is used only for other
        // handlers.
        if( WebAPIExtension.class.isAssignableFrom( handler.getClass() ) )
        {
            title = ((WebAPIExtension)handler).extensionDisplayName();
        }
        else
        {
            title = function.apply( key, handler.getName() );
        }
        // The display path is joined here, before the generic token is appended to path below, so
        // the token shows only in the generic child's entry.
        WebAPISidenavigationTreeEntry entry = new WebAPISidenavigationTreeEntry( id, String.join( "/", path ), title );
        // Children are visited in name order; each gets its own copy of path plus its name, so
        // siblings never share or change the parent's list, and their titles are "/" plus the name
        // rather than help page titles.
        handler.getAllHandlers().stream().sorted( ( r1, r2 ) -> r1.getName().compareTo( r2.getName() ) ).forEach( ( r ) -> {
            // createEntry returns null for an unavailable child, and such a child is skipped.
            WebAPISidenavigationTreeEntry child = createEntry( r, new ArrayList<String>( path )
            {
                {
                    add( r.getName() );
                }
            }, ( String helpKey, String name ) -> {
                return "/" + name;
            } );
            if( child != null )
            {
                entry.getChildPages().add( child );
            }
        } );
        // if there is a generic path token we create an entry for it
        RequestHandler<?, ?> generatedTokenRequestHandler = handler.getGenericRequestHandler();
        if( generatedTokenRequestHandler != null )
        {
            try
            {
                // is it compatible?
                if( TypedPathToken.class.isAssignableFrom( generatedTokenRequestHandler.getClass() ) )
                {
                    // This appends to this call's own path list, so the generic child receives the
                    // current path followed by its token.
                    path.add( TypedPathToken.class.cast( generatedTokenRequestHandler ).getGenericPathToken() );
                    // Unlike registered children, the generic child is titled by the help-based
                    // titleResolver field.
                    WebAPISidenavigationTreeEntry child = createEntry( generatedTokenRequestHandler, path, titleResolver );
                    if( child != null )
                    {
                        entry.getChildPages().add( child );
                    }
                }
            }
            catch( ClassCastException | NullPointerException e )
            {
                // do nothing as this is only a convenient feature
            }
        }
        return entry;
    }

    @Override
    public String getMethodName()
    {
        return "webapicore.helppagetree";
    }

    @Override
    public short getMethodType()
    {
        return 1;
    }

    @Override
    public WebAPISidenavigatonTree invoke( HttpServletRequest request, HttpServletResponse response, Void ignoredValue ) throws IOException
    {
        return buildTree( request, response, ignoredValue );
    }
}
