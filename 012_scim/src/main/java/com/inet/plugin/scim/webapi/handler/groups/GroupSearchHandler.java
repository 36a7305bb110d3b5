/*
 * Answers POST on Groups/.search by loading every group ordered by ID, turning each into a
 * GroupResource, optionally narrowing the list with the SCIM filter from the SearchRequest, and
 * returning one page as a ListResponse. handle only delegates to searchGroups, which runs these
 * steps in that order, so totalResults counts the groups left after filtering.
 */
package com.inet.plugin.scim.webapi.handler.groups;

import com.inet.http.ClientMessageException;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.scim.webapi.data.ListResponse;
import com.inet.plugin.scim.webapi.data.SearchRequest;
import com.inet.plugin.scim.webapi.data.base.SCIMSchema;
import com.inet.plugin.scim.webapi.data.group.GroupResource;
import com.inet.plugin.scim.webapi.util.filter.FilterCommandBuilder;
import com.inet.plugin.webapi.api.handler.RequestHandlerBase;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Handler for GroupSearch Requests
 * 
 * @http.POST en/plugins/webapi/scim/Groups/.search Search for groups based on the given filters
 */
public class GroupSearchHandler extends RequestHandlerBase<SearchRequest, SCIMSchema>
{
    /**
     * Create this pattern
     */
    public GroupSearchHandler()
    {
        // ".search" is the sub-path of the Groups handler that registers this one.
        super( ".search" );
    }

    @Override
    public String getHelpPageKey()
    {
        return "webapi.scim.v2.groups.search";
    }

    public SCIMSchema searchGroups( @Nonnull HttpServletRequest request,
                                                    @Nonnull HttpServletResponse response,
                                                    @Nullable SearchRequest searchRequest,
                                                    @Nonnull List<String> tokens,
                                                    boolean matchPartial ) throws IOException
    {
        UserGroupManager manager = UserGroupManager.getInstance();

        // Get all groups
        Set<UserGroupInfo> groupList = new TreeSet<>( ( u1, u2 ) -> u1.getID().compareTo( u2.getID() ) );
        groupList.addAll( manager.getAllGroups() );
        List<GroupResource> groups = new ArrayList<>();
        
        for( UserGroupInfo group : groupList )
        {
            groups.add( GroupResource.from( group ) );
        }

        // Apply filter if present
        if( searchRequest != null && !StringFunctions.isEmpty( searchRequest.getFilter() ) )
        {
            String filterExpression = searchRequest.getFilter();
            Json json = new Json();

            try
            {
                // Convert the groups to maps so the filter can be evaluated on them
                List<Map<String, Object>> groupsMap = groups.stream()
                        .map( group -> (Map<String, Object>)json.fromJson( json.toJson( group ), Map.class ) )
                        .toList();

                FilterCommandBuilder filterBuilder = new FilterCommandBuilder( filterExpression );
                List<Map<String, Object>> filteredGroups = filterBuilder.build().applyFilters( groupsMap );

                groups = new ArrayList<>();
                for( Map<String, Object> mapGroup : filteredGroups )
                {
                    groups.add( (GroupResource)json.fromJson( json.toJson( mapGroup ), GroupResource.class ) );
                }
            }
            catch( Exception e )
            {
                // Any exception, from conversion as well as from parsing or evaluating the filter,
                // becomes a 400 naming the filter expression.
                response.setStatus( HttpServletResponse.SC_BAD_REQUEST );
                throw new ClientMessageException( "Invalid filter syntax: " + filterExpression );
            }
        }

        // Handle pagination
        int totalResults = groups.size();
        // startIndex is 1-based and raised to at least 1; count is clamped to 0..200 and defaults
        // to 200.
        int startIndex = searchRequest != null && searchRequest.getStartIndex() != null
            ? Math.max( 1, searchRequest.getStartIndex() )
            : 1;
        int count =
            searchRequest != null && searchRequest.getCount() != null ? Math.max( 0, Math.min( searchRequest.getCount(), 200 ) ) : 200;

        // Apply pagination
        List<GroupResource> paginatedGroups;
        // E.g. with 5 groups, startIndex 4 and count 10 give fromIndex 3 and toIndex 5, so 2
        // groups; startIndex 6 gives an empty page.
        if( startIndex > totalResults )
        {
            paginatedGroups = new ArrayList<>();
        }
        else
        {
            int fromIndex = startIndex - 1; // Convert to 0-based index
            int toIndex = Math.min( fromIndex + count, totalResults );
            // subList returns a view backed by groups, not a separate list.
            paginatedGroups = groups.subList( fromIndex, toIndex );
        }

        // Return SCIM list response
        return ListResponse.from( paginatedGroups, startIndex, paginatedGroups.size(), totalResults );
    }

    @Override
    public SCIMSchema handle( @Nonnull HttpServletRequest request,
                                              @Nonnull HttpServletResponse response,
                                              @Nullable SearchRequest searchRequest,
                                              @Nonnull List<String> tokens,
                                              boolean matchPartial ) throws IOException
    {
        // All work happens in searchGroups; the tokens and matchPartial arguments are passed
        // through to it.
        return searchGroups( request, response, searchRequest, tokens, matchPartial );
    }



}
