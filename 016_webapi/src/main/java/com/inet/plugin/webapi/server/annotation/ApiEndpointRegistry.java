/*
 * Holds an immutable snapshot of the annotation WebAPI endpoints and answers routing,
 * context-ownership and path-completion queries against it. rebuild groups registrations by owner
 * (plugin id, else code-source location, else class loader) and builds and validates descriptors
 * for each group. Failing groups are dropped, then every group whose routes collide with another
 * group is dropped. It then publishes a new instance through the volatile INSTANCE field, so a
 * reader sees either the old snapshot or the complete new one. The constructor precomputes sorted
 * endpoints and routes, a class lookup, the lower-cased context set and a context-to-plugin map.
 * The query methods only read these collections and call registrations to check availability.
 */
package com.inet.plugin.webapi.server.annotation;

import com.inet.annotations.InternalApi;
import com.inet.plugin.ServerPluginDescription;
import com.inet.plugin.webapi.WebAPICoreServerPlugin;
import com.inet.plugin.webapi.api.ApiEndpointRegistration;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Immutable model of the registered annotation WebAPI endpoints.
 */
@InternalApi
public final class ApiEndpointRegistry {

  /**
   * Starts as an empty registry so getInstance returns a usable object before the first rebuild;
   * later it is only replaced as a whole, never changed in place.
   */
  private static volatile ApiEndpointRegistry INSTANCE = empty();

  @Nonnull
  private final List<EndpointDescriptor> endpoints;
  @Nonnull
  private final List<RouteDescriptor> routes;
  @Nonnull
  private final Map<Class<?>, EndpointDescriptor> definitionsByClass;
  @Nonnull
  private final Set<String> contexts;
  /**
   * Contains only contexts that resolve to exactly one non-null plugin id; other contexts are
   * absent, so lookups return null for them.
   */
  @Nonnull
  private final Map<String, String> pluginIdsByContext;

  /**
   * Create a new, immutable registry object.
   * 
   * @param definitions The definitions, which shall belong to this registry.
   * @param pluginIdsByClass A map of the endpoint classes to their plugin Ids.
   */
  private ApiEndpointRegistry( @Nonnull Collection<EndpointDescriptor> definitions,
                               @Nonnull Map<Class<?>, String> pluginIdsByClass ) {
    // Sorting by the display form gives a deterministic order that does not depend on registration
    // order, and later lookups and completions inherit it.
    this.endpoints =
        List.copyOf( definitions.stream().sorted( Comparator.comparing( definition -> definition.getEndpointTemplate().display() ) ).toList() );
    // Routes are sorted by template display, then routePath, then format; this is the base order
    // that matchRoutes scans before it applies its specificity sort.
    this.routes = endpoints.stream()
                           .flatMap( definition -> definition.getOperations().stream() )
                           .sorted( Comparator.comparing( route -> route.template().display() + " " + route.routePath() + " " + route.format() ) )
                           .toList();
    // The merge function keeps the first descriptor when two share a class; without it, toMap
    // would throw IllegalStateException on the duplicate key.
    this.definitionsByClass = Collections.unmodifiableMap( endpoints.stream()
                                                                    .collect( Collectors.toMap( EndpointDescriptor::getEndpointClass,
                                                                                                Function.identity(),
                                                                                                ( left, right ) -> left,
                                                                                                LinkedHashMap::new ) ) );
    // Contexts are stored lower-cased, so endpoints declared under /HR/a and /hr/b both add the
    // single key "hr".
    this.contexts = endpoints.stream()
                             .map( definition -> ApiPathNormalizer.normalizeKey( definition.getEndpointTemplate().context() ) )
                             .collect( Collectors.toUnmodifiableSet() );
    // Two sets of plugin ids per context are collected: one from all endpoints, and one only from
    // endpoints whose template is exactly one segment long.
    Map<String, Set<String>> pluginIdsByContextAll = new HashMap<>();
    Map<String, Set<String>> pluginIdsByContextSingleSegment = new HashMap<>();
    endpoints.forEach( definition -> {
      String context = ApiPathNormalizer.normalizeKey( definition.getEndpointTemplate().context() );
      // The id is null for classes that did not resolve to a plugin; the null is kept in the sets
      // so that the filter below can drop such contexts.
      String pluginId = pluginIdsByClass.get( definition.getEndpointClass() );
      pluginIdsByContextAll.computeIfAbsent( context, ignored -> new HashSet<>() ).add( pluginId );
      if( definition.getEndpointTemplate().size() == 1 ) {
        pluginIdsByContextSingleSegment.computeIfAbsent( context, ignored -> new HashSet<>() ).add( pluginId );
      }
    } );
    // If a single-segment endpoint exists for a context, its plugins decide; otherwise all plugins
    // of that context do. For example, /hr from plugin A plus /hr/x from plugin B maps "hr" to A.
    // Without /hr, the set {A, B} has two ids and the context is left out, as is a set that
    // contains null.
    this.pluginIdsByContext = pluginIdsByContextAll.entrySet()
                                                   .stream()
                                                   .map( entry -> Map.entry( entry.getKey(),
                                                                             pluginIdsByContextSingleSegment.getOrDefault( entry.getKey(),
                                                                                                                           entry.getValue() ) ) )
                                                   .filter( entry -> entry.getValue().size() == 1
                                                       && !entry.getValue().contains( null ) )
                                                   .collect( Collectors.toUnmodifiableMap( Map.Entry::getKey,
                                                                                           entry -> entry.getValue()
                                                                                                         .iterator()
                                                                                                         .next() ) );
  }

  @Nonnull
  public static ApiEndpointRegistry getInstance() {
    return INSTANCE;
  }

  /**
   * Rebuilds the registry from the given registrations, discarding invalid or colliding contributions.
   */
  public static void rebuild( @Nonnull Collection<ApiEndpointRegistration> registrations ) {
    // Filled as a side effect of createDefinitionOrigin during the grouping below, so it is
    // complete before the constructor reads it.
    Map<Class<?>, String> pluginIdsByClass = new HashMap<>();
    // Records compare by their components, so all classes of one plugin land in one group;
    // LinkedHashMap keeps groups in first-seen order.
    Map<DefinitionOrigin, List<ApiEndpointRegistration>> byDefiner =
        registrations.stream()
                     .collect( Collectors.groupingBy( registration -> createDefinitionOrigin( registration.getEndpointClass(),
                                                                                              pluginIdsByClass ),
                                                      LinkedHashMap::new,
                                                      Collectors.<ApiEndpointRegistration>toList() ) );
    // Every descriptor receives the full set of registered classes, not only those of its own
    // group.
    Set<Class<?>> allClasses =
        registrations.stream().map( ApiEndpointRegistration::getEndpointClass ).collect( Collectors.toSet() );
    Map<DefinitionOrigin, List<EndpointDescriptor>> validatedDefinitions = new LinkedHashMap<>();
    // A failure while constructing or validating one group's descriptors discards only that group
    // and logs its classes; the other groups continue.
    byDefiner.forEach( ( origin, originRegistrations ) -> {
      try {
        List<EndpointDescriptor> definitions =
            originRegistrations.stream().map( registration -> new EndpointDescriptor( registration, allClasses ) ).toList();
        validateDefinitions( definitions );
        validatedDefinitions.put( origin, definitions );
      } catch( RuntimeException invalidPluginEndpoints ) {
        WebAPICoreServerPlugin.LOGGER.error( "Discarding annotation WebAPI registrations from "
            + endpointClassNames( originRegistrations ) + ".", invalidPluginEndpoints );
      }
    } );
    // Within-group validation cannot catch clashes between groups, so collisions across owners are
    // removed afterwards on the surviving groups.
    discardCollisions( validatedDefinitions );
    // The new registry is built completely before the single assignment to the volatile field
    // publishes it.
    INSTANCE = new ApiEndpointRegistry( validatedDefinitions.values()
                                                            .stream()
                                                            .flatMap( List::stream )
                                                            .toList(),
                                        pluginIdsByClass );
  }

  /** Returns whether the first percent decoded request path segment belongs to a registered context. */
  public boolean ownsContext( @Nonnull List<String> pathSegments ) {
    // An empty list never owns a context; otherwise the first segment is lower-cased, so ["HR",
    // "x"] is owned when "hr" is registered.
    return !pathSegments.isEmpty() && contexts.contains( ApiPathNormalizer.normalizeKey( pathSegments.get( 0 ) ) );
  }

  /**
   * A null, empty or "/" path parses to an empty list and returns false. A path the strict parser
   * rejects, such as "/hr//x", is instead judged by its raw first segment.
   */
  public boolean ownsContext( @Nullable String pathInfo ) {
    try {
      return ownsContext( ApiPathNormalizer.request( pathInfo ) );
    } catch( RuntimeException invalidPath ) {
      return ownsContextFallback( pathInfo );
    }
  }

  /** Returns the lower-case set of first-segment contexts. */
  @Nonnull
  public Set<String> getContexts() {
    return contexts;
  }

  /** Returns whether a route with exactly this path has a registration that is available now. */
  public boolean isPathAvailable( @Nonnull String path ) {
    ApiRouteTemplate template;
    try {
      // The path is parsed with the endpoint grammar, so it must start with exactly one '/'. Input
      // the parser rejects simply counts as not available.
      template = ApiPathNormalizer.endpoint( path );
    } catch( IllegalArgumentException invalidPath ) {
      return false;
    }
    // Routes are compared by canonical template. distinct ensures each descriptor's availability
    // is asked only once, even when it owns several routes with this template.
    return routes.stream()
                 .filter( route -> route.template().canonical().equals( template.canonical() ) )
                 .map( RouteDescriptor::namer )
                 .distinct()
                 .anyMatch( ApiEndpointRegistry::isRegistrationAvailable );
  }

  @Nullable
  public String pluginIdForContext( @Nonnull String context ) {
    return pluginIdsByContext.get( ApiPathNormalizer.normalizeKey( context ) );
  }

  private static boolean isRegistrationAvailable( @Nonnull EndpointDescriptor definition ) {
    try {
      // Any Throwable from the availability check, including linkage errors, is treated as
      // unavailable.
      return definition.getRegistration().isAvailable();
    } catch( Throwable unavailableOptionalDependency ) {
      return false;
    }
  }

  @Nonnull
  List<RouteMatch> matchRoutes( @Nonnull List<String> pathSegments ) {
    // template.match returns the bound path parameters, or null when the route does not match;
    // only matches are kept, then sorted by specificity and returned as an immutable copy.
    List<RouteMatch> result = new ArrayList<>();
    for( RouteDescriptor route : routes ) {
      Map<String, String> parameters = route.template().match( pathSegments );
      if( parameters != null ) {
        result.add( new RouteMatch( route, parameters ) );
      }
    }
    result.sort( ApiEndpointRegistry::compareMatches );
    return List.copyOf( result );
  }

  /**
   * Compares the templates position by position up to the shorter length, and the first position
   * where only one side is variable decides in favour of the static side. For example, /a/list vs
   * /a/{id} differs at index 1, where left is static, so the result is -1 and list comes first.
   * With no such difference, the display strings decide.
   */
  private static int compareMatches( @Nonnull RouteMatch left, @Nonnull RouteMatch right ) {
    List<ApiRouteTemplate.ApiRouteSegment> leftSegments = left.route().template().segments();
    List<ApiRouteTemplate.ApiRouteSegment> rightSegments = right.route().template().segments();
    int segmentCount = Math.min( leftSegments.size(), rightSegments.size() );
    for( int index = 0; index < segmentCount; index++ ) {
      boolean leftVariable = leftSegments.get( index ).isVariable();
      boolean rightVariable = rightSegments.get( index ).isVariable();
      if( leftVariable != rightVariable ) {
        return leftVariable ? 1 : -1;
      }
    }
    return left.route().template().display().compareTo( right.route().template().display() );
  }

  @Nonnull
  List<TemplateEntry> collectTemplateEntries( @Nonnull List<String> requestSegments, boolean availableOnly ) {
    // Keyed by canonical child template, so each next-level path appears once even if many
    // endpoints and routes lead through it.
    Map<String, TemplateEntry> entries = new LinkedHashMap<>();
    for( EndpointDescriptor definition : endpoints ) {
      if( availableOnly && !isRegistrationAvailable( definition ) ) {
        continue;
      }
      // Both the endpoint's own template and each of its operation templates can contribute a
      // child entry.
      addTemplateEntry( entries, requestSegments, definition.getEndpointTemplate(), definition );
      definition.getOperations()
                .forEach( route -> addTemplateEntry( entries, requestSegments, route.template(), definition ) );
    }
    return List.copyOf( entries.values() );
  }

  private static void addTemplateEntry( @Nonnull Map<String, TemplateEntry> entries,
                                        @Nonnull List<String> requestSegments,
                                        @Nonnull ApiRouteTemplate template,
                                        @Nonnull EndpointDescriptor definition ) {
    // Only templates longer than the request whose leading segments match it count. The child is
    // the template cut to one segment past the request; for example, request ["hr"] with
    // /hr/employees/{id} gives /hr/employees.
    if( template.size() <= requestSegments.size() || !matchesPrefix( template, requestSegments ) ) {
      return;
    }
    ApiRouteTemplate childTemplate =
        new ApiRouteTemplate( template.segments().subList( 0, requestSegments.size() + 1 ) );
    // The entry is tied to this definition only when the endpoint's own template is exactly the
    // child, so a child reached only through a deeper route carries null.
    EndpointDescriptor childDefinition =
        definition.getEndpointTemplate().canonical().equals( childTemplate.canonical() ) ? definition : null;
    TemplateEntry existingEntry = entries.get( childTemplate.canonical() );
    // The first entry for a key stays unless it has no definition and a later one does; this lets
    // an exact endpoint replace a bare path prefix.
    if( existingEntry == null
        || ( existingEntry.definition() == null && childDefinition != null ) ) {
      entries.put( childTemplate.canonical(), new TemplateEntry( childTemplate, childDefinition ) );
    }
  }

  /** Collects completions whose prefix is not itself a callable route. */
  @Nonnull
  List<ApiRouteTemplate> collectPrefixTemplates( @Nonnull List<String> requestSegments, boolean availableOnly ) {
    Map<String, ApiRouteTemplate> templates = new LinkedHashMap<>();
    for( EndpointDescriptor definition : endpoints ) {
      if( availableOnly && !isRegistrationAvailable( definition ) ) {
        continue;
      }
      addPrefixTemplates( templates, requestSegments, definition.getEndpointTemplate(), availableOnly );
      definition.getOperations()
                .forEach( route -> addPrefixTemplates( templates, requestSegments, route.template(), availableOnly ) );
    }
    return List.copyOf( templates.values() );
  }

  private void addPrefixTemplates( @Nonnull Map<String, ApiRouteTemplate> templates,
                                   @Nonnull List<String> requestSegments,
                                   @Nonnull ApiRouteTemplate template,
                                   boolean availableOnly ) {
    // Tries every proper prefix, from 1 to size - 1 segments. A prefix is kept when it matches the
    // request and no route of its own is defined (or available, when availableOnly) there. For
    // example, /hr/employees/{id} with an empty request offers /hr and /hr/employees unless one of
    // them is itself a route.
    for( int segmentCount = 1; segmentCount < template.size(); segmentCount++ ) {
      ApiRouteTemplate prefix = new ApiRouteTemplate( template.segments().subList( 0, segmentCount ) );
      if( matchesPrefix( prefix, requestSegments ) && !hasAvailableRoute( prefix, availableOnly ) ) {
        templates.putIfAbsent( prefix.canonical(), prefix );
      }
    }
  }

  private boolean hasAvailableRoute( @Nonnull ApiRouteTemplate template, boolean availableOnly ) {
    // With availableOnly false, any route with the same canonical template counts; with true, it
    // must also report available.
    return routes.stream()
                 .filter( route -> route.template().canonical().equals( template.canonical() ) )
                 .anyMatch( route -> !availableOnly || isRegistrationAvailable( route.namer() ) );
  }

  private static boolean matchesPrefix( @Nonnull ApiRouteTemplate template,
                                        @Nonnull List<String> requestSegments ) {
    // A request longer than the template can never be its prefix. A variable segment accepts any
    // request segment, while static text is compared case-insensitively, so /hr/{id} matches
    // ["HR", "7"].
    if( requestSegments.size() > template.size() ) {
      return false;
    }
    for( int index = 0; index < requestSegments.size(); index++ ) {
      var segment = template.segments().get( index );
      if( !segment.isVariable()
          && !ApiPathNormalizer.normalizeKey( segment.getStaticText() )
                               .equals( ApiPathNormalizer.normalizeKey( requestSegments.get( index ) ) ) ) {
        return false;
      }
    }
    return true;
  }

  @Nullable
  EndpointDescriptor getDefinition( @Nonnull Class<?> endpointClass ) {
    return definitionsByClass.get( endpointClass );
  }

  @Nonnull
  List<EndpointDescriptor> getDefinitions() {
    return endpoints;
  }

  /** Rejects ambiguous public contracts before the plugin's endpoints become dispatchable. */
  private static void validateDefinitions( @Nonnull Collection<EndpointDescriptor> definitions ) {
    // Checks for ambiguous routes first, then checks placeholder names across the group's endpoint
    // templates; either failure throws IllegalArgumentException, which rebuild catches to drop the
    // group.
    checkAmbiguousRoutes( definitions.stream()
                                     .flatMap( definition -> definition.getOperations().stream() )
                                     .toList() );
    checkSharedPrefixes( definitions );
  }

  /** Discards every contribution involved in a cross-plugin collision until every active set is valid. */
  private static void discardCollisions( @Nonnull Map<DefinitionOrigin, List<EndpointDescriptor>> definitionsByOrigin ) {
    boolean changed;
    // Each pass maps every route key to the owners that define it. Every owner on a key claimed by
    // more than one owner is removed: both sides of a clash, not just the later one. The loop
    // repeats until a pass removes nothing.
    do {
      changed = false;
      Map<String, Set<DefinitionOrigin>> originsByRouteKey = new HashMap<>();
      definitionsByOrigin.forEach( ( origin, definitions ) -> definitions.stream()
                                                                          .flatMap( definition -> definition.getOperations()
                                                                                                            .stream() )
                                                                          .forEach( route -> routeKeys( route ).forEach( routeKey -> originsByRouteKey.computeIfAbsent( routeKey,
                                                                                                                                                                        ignored -> new HashSet<>() )
                                                                                                                                                       .add( origin ) ) ) );
      // For example, if plugins A and B each define the same template, routePath and format, all
      // of A's and all of B's endpoints are discarded.
      Set<DefinitionOrigin> conflictingOrigins =
          originsByRouteKey.values()
                           .stream()
                           .filter( origins -> origins.size() > 1 )
                           .flatMap( Set::stream )
                           .collect( Collectors.toSet() );
      if( !conflictingOrigins.isEmpty() ) {
        conflictingOrigins.forEach( origin -> {
          List<EndpointDescriptor> discarded = definitionsByOrigin.remove( origin );
          if( discarded != null ) {
            WebAPICoreServerPlugin.LOGGER.error( "Discarding annotation WebAPI registrations because of a "
                + "cross-plugin route collision: "
                + discarded.stream()
                           .map( definition -> definition.getEndpointClass().getName() )
                           .collect( Collectors.joining( ", " ) ) );
          }
        } );
        changed = true;
      }
    } while( changed );

    // Placeholder names are then checked across all remaining owners. Because the error cannot be
    // tied to one group here, any inconsistency empties the map and the published registry has no
    // endpoints.
    try {
      checkSharedPrefixes( definitionsByOrigin.values()
                                             .stream()
                                             .flatMap( List::stream )
                                             .toList() );
    } catch( RuntimeException inconsistentSharedPrefixes ) {
      WebAPICoreServerPlugin.LOGGER.error( "Discarding all annotation WebAPI registrations because "
          + "shared path placeholders are inconsistent.", inconsistentSharedPrefixes );
      definitionsByOrigin.clear();
    }
  }

  /**
   * The same operation must not be reachable through two different handlers. Routes with the
   * same path and method may coexist if both their format and their produced type differ.
   */
  private static void checkAmbiguousRoutes( @Nonnull Collection<RouteDescriptor> routes ) {
    // Each route yields two keys, and a clash on either one throws. Two routes with the same
    // template and routePath but formats json and xml still fail if both produce the same type.
    Map<String, RouteDescriptor> seen = new HashMap<>();
    for( RouteDescriptor route : routes ) {
      for( String routeKey : routeKeys( route ) ) {
        RouteDescriptor duplicate = seen.putIfAbsent( routeKey, route );
        if( duplicate != null ) {
          throw new IllegalArgumentException( "Ambiguous annotation WebAPI route " + route.routePath()
              + " " + route.template().display() + " between " + duplicate.namer().getEndpointClass().getName()
              + " and " + route.namer().getEndpointClass().getName() + "." );
        }
      }
    }
  }

  @Nonnull
  private static List<String> routeKeys( @Nonnull RouteDescriptor route ) {
    // Keys use the canonical template plus routePath, with format and produces lower-cased, so
    // values that differ only in case collide.
    String routeKey = route.template().canonical() + "|" + route.routePath() + "|";
    return List.of( routeKey + "format:" + route.format().toLowerCase( Locale.ROOT ),
                    routeKey + "produces:" + route.produces().toLowerCase( Locale.ROOT ) );
  }

  /**
   * Endpoints sharing a path prefix must use identical placeholder names within that prefix.
   */
  private static void checkSharedPrefixes( @Nonnull Collection<EndpointDescriptor> definitions ) {
    // Compares every pair of endpoint templates once; the cost grows with the square of the
    // endpoint count.
    List<EndpointDescriptor> all = List.copyOf( definitions );
    for( int index = 0; index < all.size(); index++ ) {
      for( int otherIndex = index + 1; otherIndex < all.size(); otherIndex++ ) {
        checkPlaceholderNames( all.get( index ).getEndpointTemplate(),
                               all.get( otherIndex ).getEndpointTemplate() );
      }
    }
  }

  private static void checkPlaceholderNames( @Nonnull ApiRouteTemplate left,
                                             @Nonnull ApiRouteTemplate right ) {
    // The check stops at the first position where the canonical forms differ; up to there, a
    // variable segment must have the same name on both sides, or the pair is rejected.
    int size = Math.min( left.size(), right.size() );
    for( int index = 0; index < size; index++ ) {
      ApiRouteTemplate.ApiRouteSegment leftSegment = left.segments().get( index );
      ApiRouteTemplate.ApiRouteSegment rightSegment = right.segments().get( index );
      if( !leftSegment.canonical().equals( rightSegment.canonical() ) ) {
        return;
      }
      if( leftSegment.isVariable()
          && !leftSegment.getVariableName().equals( rightSegment.getVariableName() ) ) {
        throw new IllegalArgumentException( "Shared annotation route prefixes must use identical "
            + "placeholder names: " + left.display() + " and " + right.display() );
      }
    }
  }

  private boolean ownsContextFallback( @Nullable String pathInfo ) {
    // Used only when strict parsing fails. It needs a leading '/' and at least one more character,
    // and takes the raw text up to the next '/' without decoding; for example, "/hr//x" yields
    // "hr".
    if( pathInfo == null || !pathInfo.startsWith( "/" ) || pathInfo.length() < 2 ) {
      return false;
    }
    int end = pathInfo.indexOf( '/', 1 );
    String firstSegment = end < 0 ? pathInfo.substring( 1 ) : pathInfo.substring( 1, end );
    return contexts.contains( ApiPathNormalizer.normalizeKey( firstSegment ) );
  }

  @Nonnull
  private static ApiEndpointRegistry empty() {
    return new ApiEndpointRegistry( List.of(), Map.of() );
  }

  /**
   * Origin precedence is owning plugin id, then code-source URL, then class loader. Only the
   * plugin case records an id in pluginIdsByClass, so endpoints of the other two kinds get a null
   * plugin id in the constructor.
   */
  private static @Nonnull DefinitionOrigin createDefinitionOrigin( @Nonnull Class<?> endpointClass,
                                                                    @Nonnull Map<Class<?>, String> pluginIdsByClass ) {
    ServerPluginDescription plugin = ApiPluginResolver.resolveOwningPlugin( endpointClass );
    if( plugin != null ) {
      pluginIdsByClass.put( endpointClass, plugin.getId() );
      return new DefinitionOrigin( plugin.getId(), null, null );
    }
    URL location = codeSourceLocation( endpointClass );
    return location == null ? new DefinitionOrigin( null, null, endpointClass.getClassLoader() )
                            : new DefinitionOrigin( null, location, null );
  }

  private static @Nullable URL codeSourceLocation( @Nonnull Class<?> endpointClass ) {
    // A missing code source, or a SecurityException while reading it, returns null, so the caller
    // groups by class loader instead.
    try {
      return endpointClass.getProtectionDomain().getCodeSource() == null
          ? null
          : endpointClass.getProtectionDomain().getCodeSource().getLocation();
    } catch( SecurityException restrictedCodeSource ) {
      return null;
    }
  }

  private static @Nonnull String endpointClassNames( @Nonnull Collection<ApiEndpointRegistration> registrations ) {
    return registrations.stream()
                        .map( registration -> registration.getEndpointClass().getName() )
                        .collect( Collectors.joining( ", " ) );
  }

  /**
   * @param route the matched route.
   * @param pathParameters the variable path segments decoded exactly once.
   */
  record RouteMatch( @Nonnull RouteDescriptor route, @Nonnull Map<String, String> pathParameters ) {
  }

  /**
   * @param template the child template.
   * @param definition the endpoint whose own template is this template, or null.
   */
  record TemplateEntry( @Nonnull ApiRouteTemplate template, @Nullable EndpointDescriptor definition ) {
  }

  /** Owner of one API definition batch before its resulting routes are known. */
  private record DefinitionOrigin( @Nullable String pluginId, @Nullable URL location, @Nullable ClassLoader classLoader ) {
  }

}
