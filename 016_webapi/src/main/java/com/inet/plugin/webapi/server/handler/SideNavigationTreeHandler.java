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
import com.inet.plugin.webapi.server.annotation.ApiAnnotationDocumentation;
import com.inet.plugin.webapi.server.annotation.ApiEndpointRegistry;
import com.inet.plugin.webapi.server.data.APIInformation;
import com.inet.plugin.webapi.server.data.WebAPISidenavigationTreeEntry;
import com.inet.plugin.webapi.server.data.WebAPISidenavigatonTree;
import com.inet.remote.gui.angular.ServiceMethod;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.BiFunction;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Handler that prepares sidenavigation from webapi_core plugin help pages.
 */
public class SideNavigationTreeHandler extends ServiceMethod<Void, WebAPISidenavigatonTree> {

  /**
   * Lazily built and cached for the lifetime of the class; the choice made on the first call is
   * kept even if the help plugin appears later.
   */
  private static BiFunction<String, String, String> titleResolver = null;

  /**
   * @param request the request
   * @param response the response
   * @param outOfTools void
   * @return a tree if extensions exist
   * @throws IOException if the request cannot be handled
   */
  public WebAPISidenavigatonTree buildTree( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
                                            Void outOfTools ) throws IOException {
    // Callers without the web API permission get an empty tree rather than an error.
    if( !SystemPermissionChecker.checkAccess( WebAPICoreServerPlugin.PERMISSION_WEBAPI ) ) {
      return new WebAPISidenavigatonTree( Collections.emptyList() );
    }
    List<WebAPISidenavigationTreeEntry> entries = new ArrayList<>();
    List<WebAPIExtension> accessibleExtensions;
    accessibleExtensions = WebApiServlet2.getInstance().getAccessibleExtensions( request, response );
    for( WebAPIExtension ext : accessibleExtensions ) {
      final String name = ext.getExtensionName();
      // annotation API extensions are added separately below
      if( ApiEndpointRegistry.getInstance().ownsContext( "/" + name ) ) {
        continue;
      }
      // The list must be mutable because createEntry may append a path token to it.
      entries.add( createEntry( ext, new ArrayList<>() {
        { // NOSONAR
          add( name );
        }
      }, getTitleResolver().andThen( s -> {
        if( s != null && s.equals( name ) && APIInformation.apiInformationForExtension( ext ) != null ) {
          return APIInformation.apiInformationForExtension( ext ).getDisplayName();
        } else {
          return s;
        }
      } ) ) );
    }
    // Annotation API entries are appended first so that both kinds are sorted together.
    entries.addAll( ApiAnnotationDocumentation.createTree() );
    sortEntries( entries, ClientLocale.getThreadLocale() );
    return new WebAPISidenavigatonTree( entries );
  }

  /**
   * Sort a list of {@link WebAPISidenavigationTreeEntry}s according to their title. Entries with equal titles or entries where
   * the title is {@code null} are sorted by their key (which may also be {@code null}).
   * 
   * @param toSort the list of entries to sort, which will be modified
   * @param threadLocale the locale to use
   */
  static void sortEntries( @Nonnull List<WebAPISidenavigationTreeEntry> toSort, @Nonnull Locale threadLocale ) {
    // Collator ordering follows the locale, so "apple" sorts before "Zebra", unlike
    // String.compareTo. Null titles go last, ties are broken by key, and null keys go last.
    Comparator<String> titleComparator = Comparator.<String>nullsLast( Collator.getInstance( threadLocale ) );
    Comparator<String> keyComparator = Comparator.<String>nullsLast( String::compareTo );
    toSort.sort( Comparator.comparing( WebAPISidenavigationTreeEntry::getTitle, titleComparator )
                           .thenComparing( WebAPISidenavigationTreeEntry::getKey, keyComparator ) );
  }

  /**
   * Get the help page title resolver function. It takes a help page key and a fallback name and returns the title of the help
   * page. If the help page or its title cannot be resolved, the fallback name is returned. If the help plugin is not
   * available, the fallback name prefixed with "/" is returned.
   *
   * @return a function producing the correct title
   */
  public static BiFunction<String, String, String> getTitleResolver() {
    if( titleResolver == null ) {
      var helpAdminBackdoor =
          ServerPluginManager.getInstance().getOptionalInstance( HelpAdminBackdoor.class );
      if( helpAdminBackdoor == null ) {
        // help plugin is not installed, use the path instead
        titleResolver = ( s1, s2 ) -> "/" + s2;
      } else {
        titleResolver = ( s1, s2 ) -> {
          HelpPage helpPage =
              helpAdminBackdoor.getHelpPageForKey( ClientLocale.getThreadLocale(), s1 );
          if( helpPage == null ) {
            return s2;
          }
          String title = helpPage.getTitle();
          // A missing page or a null title both fall back to the given name.
          title = title == null ? s2 : title;
          // Applies only when the title contains at least two slashes. Example: "a/b/c/d" has its
          // last slash at 5 and the one before it at 3, giving "/c/d", with the leading slash
          // kept.
          if( title.matches( "^.*?/.*?/.*?$" ) ) {
            // keep only the last two path segments of the title
            int index = title.lastIndexOf( "/" );
            title = title.substring( title.lastIndexOf( "/", index - 1 ) );
          }
          return title;
        };
      }
    }
    return titleResolver;
  }

  /**
   * @param extension the webapi extension to create an entry for
   * @param pathNames the servlet paths
   * @param formatConverter a converter that produces the title from the help page key and the name
   * @return a single entry and its subtree
   */
  private @Nullable WebAPISidenavigationTreeEntry createEntry( @Nonnull RequestHandlerBase<?, ?> extension,
                                                               List<String> pathNames,
                                                               BiFunction<String, String, String> formatConverter ) {
    // Unavailable handlers produce null instead of an entry.
    if( !extension.isAvailable() ) {
      return null;
    }
    final String extensionName = extension.getHelpPageKey();
    // The key joins the path segments with "§§" and appends the handler name unless the joined
    // path already equals it. Example: ["ext"] with name "ext" gives "ext", and ["ext","sub"] with
    // name "sub" gives "ext§§sub§§sub".
    String servletContext = String.join( "§§", pathNames );
    servletContext += servletContext.equals( extension.getName() ) ? "" : "\u00A7\u00A7" + extension.getName();
    String title;
    // WebAPIExtension supplies its own display name; other handlers get their title from the
    // converter, using the help key and the name.
    if( WebAPIExtension.class.isAssignableFrom( extension.getClass() ) ) {
      title = ((WebAPIExtension)extension).extensionDisplayName();
    } else {
      title = formatConverter.apply( extensionName, extension.getName() );
    }
    WebAPISidenavigationTreeEntry entry =
        new WebAPISidenavigationTreeEntry( servletContext, String.join( "/", pathNames ), title );

    // Children are sorted case-sensitively by name. Each child gets its own copy of the path, so
    // siblings do not share segments, and its title is "/" plus its name.
    extension.getAllHandlers()
             .stream()
             .sorted( ( o1, o2 ) -> o1.getName().compareTo( o2.getName() ) )
             .forEach( e -> {
               WebAPISidenavigationTreeEntry child = createEntry( e, new ArrayList<>() {
                 {
                   addAll( pathNames );
                   add( e.getName() );
                 }
               }, ( s1, s2 ) -> "/" + s2 );
               if( child != null ) {
                 entry.getChildPages().add( child );
               }
             } );
    // Add token if extension supports it
    RequestHandler handlerInterface = extension.getGenericRequestHandler();
    if( handlerInterface != null ) {
      try {
        if( TypedPathToken.class.isAssignableFrom( handlerInterface.getClass() ) ) {
          // This changes the caller's list. It runs after the children above have copied
          // pathNames, so only the token entry sees the extra segment.
          pathNames.add( TypedPathToken.class.cast( handlerInterface ).getGenericPathToken() );
          WebAPISidenavigationTreeEntry child = createEntry( handlerInterface, pathNames, getTitleResolver() );
          if( child != null ) {
            entry.getChildPages().add( child );
          }
        }
      } catch( ClassCastException | NullPointerException e ) {
        // failed to cast. This is an erroneous API extension
      }
    }
    return entry;
  }

  @Override
  public String getMethodName() {
    return "webapicore.helppagetree";
  }

  @Override
  public short getMethodType() {
    return 1;
  }

  @Override
  public WebAPISidenavigatonTree invoke( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
                                         Void outOfTools ) throws IOException {
    return buildTree( request, response, outOfTools );
  }
}
