/*
 * Serves POST /.search by turning every user account and every group into response maps and
 * filtering them with the posted SearchRequest. The result is returned as one page inside a
 * ListResponse. Users come first in the user manager's iteration order, followed by groups sorted
 * by ID. When the helpdesk plugin is loaded, each user also carries enterprise data. Paging uses a
 * 1-based startIndex and a count capped at 200, other HTTP methods get 405, and authentication is
 * required.
 */
package com.inet.plugin.scim.webapi.handler.search;

import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.Executable;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.scim.webapi.SchemaRequestHandler;
import com.inet.plugin.scim.webapi.data.ListResponse;
import com.inet.plugin.scim.webapi.data.SearchRequest;
import com.inet.plugin.scim.webapi.data.base.SCIMSchema;
import com.inet.plugin.scim.webapi.data.group.GroupResource;
import com.inet.plugin.scim.webapi.data.user.EnterpriseUserResource;
import com.inet.plugin.scim.webapi.data.user.UserResource;
import com.inet.plugin.scim.webapi.util.filter.FilterCommandBuilder;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.annotation.Nonnull;

/**
 * POST /.search
 * Searches across all SCIM resources (Users and Groups).
 */
public class SearchHandler extends SchemaRequestHandler<ListResponse>
{

    /**
     * Create a new instance of this handler class.
     */
    public SearchHandler()
    {
        super( ".search" );
    }

    @Override
    public String getHelpPageKey()
    {
        return "webapi.scim.v2.search";
    }

    @Override
    public @Nonnull List<Class<? extends SCIMSchema>> getAdditionalSchemas()
    {
        // Declaring SearchRequest here makes SchemasHandler include its schema in the /Schemas
        // listing.
        return List.of( SearchRequest.class );
    }

    @Override
    public List<? extends SCIMSchema> handleWithTokens( @Nonnull HttpServletRequest request,
                                                        @Nonnull HttpServletResponse response,
                                                        @Nonnull List<? extends SCIMSchema> schemaData,
                                                        @Nonnull List<String> headPath,
                                                        boolean mergedData )
                                                                            throws IOException
    {
        // The 405 status is set before the exception is thrown; this check accepts the same
        // methods as isMethodAllowedForData.
        if( !"POST".equalsIgnoreCase( request.getMethod() ) )
        {
            response.setStatus( HttpServletResponse.SC_METHOD_NOT_ALLOWED );
            throw new ClientMessageException( "Search endpoint '/.search' supports POST only." );
        }

        // The posted body is taken as the first SearchRequest in schemaData; when there is none,
        // searchRequest stays null and the defaults below apply: no filter, startIndex 1, count
        // 200.
        SearchRequest searchRequest = schemaData.stream()
                                                .filter( SearchRequest.class::isInstance )
                                                .map( SearchRequest.class::cast )
                                                .findFirst()
                                                .orElse( null );

        List<Map<String, Object>> resources = new ArrayList<>();
        UserManager userManager = UserManager.getInstance();

        // convert all users using the UserResource handler
        Iterator<GUID> users = userManager.getIteratorOverUserAccountIDs();
        while( users.hasNext() )
        {
            GUID guid = users.next();
            UserAccount user = userManager.getUserAccount( guid );
            // getUserAccount may return null for an ID from the iterator; such IDs are skipped and
            // not counted in totalResults.
            if( user == null )
            {
                continue;
            }

            // A mutable list is needed because the plugin callback below may append to it after
            // the core resource is added.
            List<SCIMSchema> data = new ArrayList<>();
            data.add( UserResource.fromUser( user ) );

            // attempt to extend the resource with the enterprise schema
            ServerPluginManager.getInstance().runIfPluginLoaded( "helpdesk", () -> new Executable()
            {
                @Override
                public void execute()
                {
                    // Runs only when the helpdesk plugin is loaded, so buildResponse receives
                    // either one or two schema objects for this user.
                    data.add( EnterpriseUserResource.fromUser( user ) );
                }
            } );

            // transform the data into a map
            Map<String, Object> resourceMap = SchemaRequestHandler.buildResponse( request, UserResource.class, List.of(),
                                                                                  data );
            // A null map from buildResponse drops the resource, so it is neither returned nor
            // counted.
            if( resourceMap != null )
            {
                resources.add( resourceMap );
            }
        }

        // convert all groups using the GroupResource handler
        Set<UserGroupInfo> groups = new TreeSet<>( ( g1, g2 ) -> g1.getID().compareTo( g2.getID() ) );
        // The TreeSet orders groups by ID, so an unchanged group set pages the same way on each
        // request; groups with equal IDs collapse into one.
        groups.addAll( UserGroupManager.getInstance().getAllGroups() );
        for( UserGroupInfo group : groups )
        {
            GroupResource groupResource = GroupResource.from( group);
            // transform the data into a map
            Map<String, Object> resourceMap = SchemaRequestHandler.buildResponse( request, GroupResource.class, List.of(),
                                                                                  List.of( groupResource ) );
            if( resourceMap != null )
            {
                resources.add( resourceMap );
            }
        }

        String filterStr = searchRequest != null ? searchRequest.getFilter() : null;
        // The filter runs over users and groups together, after both are converted; a null or
        // empty filter keeps every resource.
        if( !StringFunctions.isEmpty( filterStr ) )
        {
            try
            {
                // Any exception from parsing or applying the filter becomes a 400 whose message
                // repeats the filter text; the original exception is not passed on.
                resources = new FilterCommandBuilder( filterStr ).build().applyFilters( resources );
            }
            catch( Exception e)
            {
                response.setStatus( HttpServletResponse.SC_BAD_REQUEST );
                throw new ClientMessageException( "Invalid filter syntax: " + filterStr );
            }
        }

        int totalResults = resources.size();
        // Values below 1 are raised to 1, so startIndex 0 or -5 behaves like 1.
        int startIndex = searchRequest != null && searchRequest.getStartIndex() != null ? Math.max( 1, searchRequest.getStartIndex() ) : 1;
        // count is clamped to 0..200: 500 becomes 200, -3 becomes 0, and 0 gives an empty page
        // that still reports totalResults.
        int itemsPerPage = searchRequest != null && searchRequest.getCount() != null ? Math.max( 0, Math.min( searchRequest.getCount(), 200 ) ) : 200;

        // start index lies beyond the results: return an empty page
        if( startIndex > totalResults )
        {
            // For example, with 10 resources and startIndex 12, fromIndex would be 11, and subList
            // would throw for an index past the end; this returns an empty page with totalResults
            // 10 instead, and also covers startIndex 1 with no resources at all.
            return List.of( ListResponse.from( new ArrayList<>(), startIndex, 0, totalResults ) );
        }
        // apply pagination
        int fromIndex = startIndex - 1;
        // Example: 250 resources, startIndex 201, count 100 gives fromIndex 200 and toIndex
        // min(300, 250) = 250, so the page holds 50 items.
        int toIndex = Math.min( fromIndex + itemsPerPage, totalResults );
        List<Map<String, Object>> paginated = resources.subList( fromIndex, toIndex );
        return List.of( ListResponse.from( paginated, startIndex, paginated.size(), totalResults ) );
    }

    @Override
    public boolean isMethodAllowedForData( HttpServletRequest request )
    {
        // Only POST requests carry data for this handler, matching the method check in
        // handleWithTokens.
        return "POST".equalsIgnoreCase( request.getMethod() );
    }

    @Override
    public boolean isAllowedWithoutAuthentication()
    {
        // Searching exposes every user and group, so this endpoint requires an authenticated
        // caller.
        return false;
    }
}
