/*
 * Serves the SCIM Groups endpoint by dispatching on the HTTP method. PATCH, PUT and POST change
 * groups through UserGroupManager, then replace the path tokens with the affected group's ID. The
 * shared tail of handleWithTokens then answers with that group read back as a GroupResource.
 * DELETE removes the group and answers 204 with no body. A read without a path token gets a paged
 * ListResponse of all groups ordered by ID. findGroup turns the first path token into a group or
 * fails with 404, and PATCH resolves its path through resolveMemberPath and its values through
 * resolveOperationGuids.
 */
package com.inet.plugin.scim.webapi.handler.groups;

import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.scim.webapi.SchemaRequestHandler;
import com.inet.plugin.scim.webapi.data.ListResponse;
import com.inet.plugin.scim.webapi.data.PatchOperationRequest;
import com.inet.plugin.scim.webapi.data.PatchOperationRequest.PatchOperation;
import com.inet.plugin.scim.webapi.data.base.SCIMMultiValue;
import com.inet.plugin.scim.webapi.data.base.SCIMSchema;
import com.inet.plugin.scim.webapi.data.group.GroupResource;
import com.inet.plugin.scim.webapi.util.filter.FilterCommandBuilder;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.MembershipType;
import com.inet.usersandgroups.api.groups.MutableUserGroupData;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * SCIM HTTP API for Groups
 *
 * @http.GET en/plugins/webapi/scim/Groups Gets all available groups
 * @http.GET
 *     en/plugins/webapi/scim/Groups/box91629471-2eb9-4439-bc80-fc43b19bf956 Gets the group with the given id.
 * @http.POST en/plugins/webapi/scim/Groups Creates a new group
 * @http.PATCH en/plugins/webapi/scim/Groups/box91629471-2eb9-4439-bc80-fc43b19bf956
 *      Updates the group with the given id partially.
 * @http.PUT en/plugins/webapi/scim/Groups/box91629471-2eb9-4439-bc80-fc43b19bf956 Updates the group with the given id.
 * @http.DELETE en/plugins/webapi/scim/Groups/box91629471-2eb9-4439-bc80-fc43b19bf956 Deletes the group with the given id.
 * 
 */
public class GroupHandler extends SchemaRequestHandler<GroupResource>
{
    /**
     * Create this pattern
     */
    public GroupHandler()
    {
        // "Groups" is the path segment this handler answers under; registering GroupSearchHandler
        // makes the ".search" sub-path below it reachable.
        super( "Groups" );
        registerRequestHandler( new GroupSearchHandler() );
    }

    @Override
    public boolean isAllowedWithoutAuthentication()
    {
        // Returning false means this endpoint is not offered to callers without authentication.
        return false;
    }

    @Override

    @Nullable
    public List<? extends SCIMSchema> handleWithTokens( @Nonnull HttpServletRequest request,
                                                        @Nonnull HttpServletResponse response,
                                                        @Nonnull List<? extends SCIMSchema> requestData,
                                                        List<String> tokens,
                                                        boolean matchPartial ) throws IOException
    {

        UserGroupManager manager = UserGroupManager.getInstance();
        String method = request.getMethod();
        if( method == null )
        {
            // A request without a method is treated as a read and falls through to the GET logic
            // below.
            method = "get";
        }
        // Lower-casing lets "PATCH" and "patch" match alike; GET and any method not listed skip
        // the switch and keep the original path tokens.
        switch( method.toLowerCase() )
        {
            case "patch":
            {
                // findGroup runs before the patch is read, so an unknown ID answers 404 without
                // touching any membership.
                tokens = applyPatch( request, response, requestData, findGroup( response, tokens ) );
                break;
            }
            case "put":
                tokens = updateGroup( request, response, requestData, findGroup( response, tokens ) );
                break;
            case "post":
                tokens = createGroup2( request, response, requestData );
                break;
            case "delete":
                UserGroupManager.getInstance().deleteGroup( findGroup( response, tokens ).getID() );
                response.setStatus( HttpServletResponse.SC_NO_CONTENT );
                // Returning null here skips the read-back below, so nothing follows the 204
                // status.
                return null;
        }
        // After PATCH, PUT or POST the tokens hold exactly one group ID, so this re-reads the
        // stored group and the reply shows the membership after the change; for GET with an ID it
        // is the single-resource read.
        if( tokens.size() > 0 )
        {
            return List.of( GroupResource.from( findGroup( response, tokens ) ) );
        }
        List<GroupResource> groups = new ArrayList<>();
        // startIndex is 1-based in the query, and a value that is not an integer makes
        // Integer.valueOf throw NumberFormatException.
        String rawStartIndex = request.getParameter( "startIndex" );
        String rawCount = request.getParameter( "count" );

        // make sure we always get the same groups, in the same order, always
        Set<UserGroupInfo> groupList = new TreeSet<>( ( u1, u2 ) -> u1.getID().compareTo( u2.getID() ) );
        // Sorting every group by ID gives each page the same content and order across requests, so
        // startIndex paging stays consistent.
        groupList.addAll( manager.getAllGroups() );
        Iterator<UserGroupInfo> iter = groupList.iterator();
        int current = 0;
        int found = 0;
        // Converts the 1-based startIndex into the number of groups to skip, clamped at 0; a
        // missing value or "0" both start at the first group.
        int startIndex = !StringFunctions.isEmpty( rawStartIndex ) && rawStartIndex != null
            ? Math.max( 0, Integer.valueOf( rawStartIndex ) - 1 )
            : 0;
        // A missing count defaults to 200 and a negative one becomes 0; the loop below also caps
        // it at 200.
        int count = !StringFunctions.isEmpty( rawCount ) && rawCount != null
            ? Math.max( 0, Integer.valueOf( rawCount ) )
            : 200;
        // current counts groups visited and stops once it passes startIndex + count; e.g.
        // startIndex 3 (skip 2) and count 2 visit groups 1 to 4, add only 3 and 4, and end when
        // current reaches 5.
        while( iter.hasNext() && ( ++current ) - startIndex <= Math.min( count, 200 ) )
        {
            UserGroupInfo group = iter.next();
            if( startIndex < current )
            {
                found++;
                groups.add( GroupResource.from( group ) );
            }
        }
        // The reply echoes the 1-based start index, the page size as found, and the total number
        // of groups before paging.
        return List.of( ListResponse.from( groups, startIndex + 1, found, groupList.size() ) );
    }

    /**
     * Find the referenced group with the given tokens of the path
     * 
     * @param response to set the state
     * @param tokens the path to search for the group
     * @return The group that was found, never null
     */
    private @Nonnull UserGroupInfo findGroup( @Nonnull HttpServletResponse response, @Nonnull List<String> tokens )
    {
        UserGroupManager manager = UserGroupManager.getInstance();
        UserGroupInfo group = null;
        if( tokens.size() == 0 )
        {
            response.setStatus( HttpServletResponse.SC_NOT_FOUND );
            throw new ClientMessageException( "Resource not found for empty path." );
        }
        // Only the first token is used as the group ID; any further tokens are ignored.
        group = manager.getGroup( GUID.valueOf( tokens.get( 0 ) ) );
        if( group == null )
        {
            // The status is set before throwing so the error reply carries 404.
            response.setStatus( HttpServletResponse.SC_NOT_FOUND );
            throw new ClientMessageException( "Resource not found: '" + tokens.get( 0 ) + "'." );
        }

        return group;
    }

    /**
     * Apply the given PatchRequest to the group.
     * 
     * @param request HTTP request
     * @param response HTTP response
     * @param requestData data that was send
     * @param userToUpdate the group to update.
     * @return the UUID of the updated group
     */
    private List<String> applyPatch( @Nonnull HttpServletRequest request,
                                     @Nonnull HttpServletResponse response,
                                     @Nonnull List<? extends SCIMSchema> requestData,
                                     @Nonnull UserGroupInfo userToUpdate )
    {
        // Only the first PatchOperationRequest in the body is used; any other entries are ignored.
        PatchOperationRequest patch = requestData.stream()
                .filter( data -> PatchOperationRequest.class.isAssignableFrom( data.getClass() ) )
                .map( data -> (PatchOperationRequest)data )
                .findFirst()
                .orElse( null );
        if( patch == null )
        {
            throw new ClientMessageException( "The given data is not a valid Patch Request" );
        }
        // Operations are applied one by one in request order, each calling UserGroupManager
        // straight away.
        for( PatchOperation operation : patch.getOperations() )
        {
            String path = operation.getPath();
            // A path such as "membersX" passes this prefix check but is rejected by
            // resolveMemberPath with its own message.
            if( StringFunctions.isEmpty( path ) || !path.startsWith( "members" ) )
            {
                throw new ClientMessageException( "Patch operations on the group requires the 'members' path to be used" );
            }
            // Null means the plain "members" path; a list means the members picked by a
            // "members[...]" filter.
            List<GUID> selectedMembers = resolveMemberPath( userToUpdate, path );
            switch( operation.getOp() )
            {
                case add:
                {
                    // add only works on the plain path, because a filter can only select existing
                    // members, not name new ones.
                    if( selectedMembers != null )
                    {
                        throw new ClientMessageException( "Patch operation 'add' on the group does not support member filters in path." );
                    }
                    List<GUID> guids = resolveOperationGuids( operation );
                    if( guids == null )
                    {
                        throw new ClientMessageException( "Patch operation 'add' on the group requires the 'value' to be a string or list of maps with a 'value' key." );
                    }
                    guids.forEach( guid -> UserGroupManager.getInstance()
                            .addUserToGroup( guid, userToUpdate.getID(), new MembershipType[]{} ) );
                    break;
                }
                case remove:
                {
                    // Removal targets are chosen in this order: the members picked by the path
                    // filter, else the IDs in the value, else every current member.
                    List<GUID> guids = selectedMembers != null ? selectedMembers : resolveOperationGuids( operation );
                    if( guids == null )
                    {
                        // A copy of the member IDs is iterated, so the removals never walk the
                        // group's own member collection.
                        guids = new ArrayList<>( userToUpdate.getMemberIDs() );
                    }
                    guids.forEach( guid -> UserGroupManager.getInstance()
                            .removeUserFromGroup( guid, userToUpdate.getID(), new MembershipType[]{} ) );
                    break;
                }
                case replace:
                {
                    // replace first removes the filtered members, or all members for a plain path,
                    // and then adds the IDs from the value.
                    List<GUID> removableMember =
                        selectedMembers != null ? selectedMembers : new ArrayList<>( userToUpdate.getMemberIDs() );
                    removableMember.forEach( guid -> UserGroupManager.getInstance()
                            .removeUserFromGroup( guid, userToUpdate.getID(), new MembershipType[]{} ) );
                    List<GUID> guids = resolveOperationGuids( operation );
                    if( guids == null )
                    {
                        throw new ClientMessageException( "Patch operation 'replace' on the group requires the 'value' to be a string or list of maps with a 'value' key." );
                    }
                    guids.forEach( guid -> UserGroupManager.getInstance()
                            .addUserToGroup( guid, userToUpdate.getID(), new MembershipType[]{} ) );
                    break;
                }
            }
        }
        return List.of( userToUpdate.getID().toString() );
    }

    /**
     * A string value yields one GUID without checking it; a list keeps only IDs that UserManager
     * knows as user accounts. Any other value, null included, yields null, which callers read as
     * "no value given". E.g. a list of two maps where one ID has no user account gives a
     * one-element list.
     */
    private @Nullable List<GUID> resolveOperationGuids( PatchOperation operation )
    {

        List<GUID> guids = null;
        if( operation.getValue() instanceof String )
        {
            guids = List.of( GUID.valueOf( (String)operation.getValue() ) );
        }
        else if( operation.getValue() instanceof List )
        {
            // Each list element is treated as a map whose "value" entry holds a member ID.
            guids = ( (List<Map<String, String>>)operation.getValue() ).stream()
                    .map( m -> GUID.valueOf( m.get( "value" ) ) )
                    .filter( g -> UserManager.getInstance().getUserAccount( g ) != null )
                    .collect( Collectors.toList() );
        }
        return guids;
    }

    /**
     * Turns a PATCH path into a member selection: null for "members", a filtered ID list for
     * "members[...]", and an error for anything else.
     */
    private @Nullable List<GUID> resolveMemberPath( @Nonnull UserGroupInfo group, @Nonnull String path )
    {
        if( "members".equals( path ) )
        {
            return null;
        }
        if( path.startsWith( "members[" ) && path.endsWith( "]" ) )
        {
            // Strips the wrapper, so "members[x]" yields the expression "x"; surrounding spaces
            // are trimmed before the empty check.
            String expression = path.substring( "members[".length(), path.length() - 1 ).trim();
            if( StringFunctions.isEmpty( expression ) )
            {
                throw new ClientMessageException( "Patch member filter must not be empty." );
            }
            // Each current member becomes a one-key map {"value": id}, so the filter can only
            // match on the member ID.
            List<Map<String, Object>> members = group.getMemberIDs().stream()
                    .map( guid -> Map.<String, Object>of( "value", guid.toString() ) )
                    .collect( Collectors.toList() );
            try
            {
                return new FilterCommandBuilder( expression ).build()
                        .applyFilters( members )
                        .stream()
                        .map( member -> GUID.valueOf( (String)member.get( "value" ) ) )
                        .collect( Collectors.toList() );
            }
            catch( RuntimeException e )
            {
                // Any runtime error while parsing or applying the filter is reported to the client
                // together with the offending expression.
                throw new ClientMessageException( "Invalid member filter in patch path: " + expression, e );
            }
        }
        // Paths that start with "members" but have neither form, such as "members.value", end
        // here.
        throw new ClientMessageException( "Patch operations on the group only support 'members' or 'members[...]' paths." );
    }

    /**
     * Replace the given group with the data to the given one
     * 
     * @param request HTTP request
     * @param response HTTP response
     * @param requestData data that was send
     * @param group the group to update.
     * @return the UUID of the updated group
     */
    private List<String> updateGroup( @Nonnull HttpServletRequest request,
                                      @Nonnull HttpServletResponse response,
                                      @Nonnull List<? extends SCIMSchema> requestData,
                                      UserGroupInfo group )
    {
        // Only the first GroupResource in the body is used as the replacement.
        GroupResource updatedGroup = requestData.stream()
                .filter( data -> GroupResource.class.isAssignableFrom( data.getClass() ) )
                .map( data -> (GroupResource)data )
                .findFirst()
                .orElse( null );
        if( updatedGroup == null )
        {
            throw new ClientMessageException( "The given data is not a valid Group" );
        }
        UserGroupManager manager = UserGroupManager.getInstance();
        // An empty or missing displayName leaves the group's name unchanged.
        if( !StringFunctions.isEmpty( updatedGroup.getDisplayName() ) )
        {
            manager.renameGroup( group.getID(), updatedGroup.getDisplayName() );
        }
        // PUT replaces the whole member list: every current member is removed and the resource's
        // members are added, so a resource without members empties the group.
        group.getMemberIDs()
                .forEach( memberId -> manager.removeUserFromGroup( memberId, group.getID(), new MembershipType[]{} ) );
        addMembers( group.getID(), updatedGroup );

        return List.of( group.getID().toString() );
    }

    private void addMembers( GUID group, GroupResource updatedGroup )
    {
        for( SCIMMultiValue member : updatedGroup.getMembers() )
        {
            // Each member's value is parsed as a GUID and added without the user-account check
            // that PATCH list values get.
            GUID member_uuid = GUID.valueOf( member.getValue() );
            UserGroupManager.getInstance().addUserToGroup( member_uuid, group, new MembershipType[]{} );
        }
    }

    /**
     * Create a group with the given data.
     * 
     * @param request HTTP request
     * @param response HTTP response
     * @param requestData data that was send
     * @return the UUID of the given group
     */
    private List<String> createGroup2( HttpServletRequest request,
                                       HttpServletResponse response,
                                       @Nonnull List<? extends SCIMSchema> requestData )
    {
        GroupResource toCreate = requestData.stream()
                .filter( data -> GroupResource.class.isAssignableFrom( data.getClass() ) )
                .map( data -> (GroupResource)data )
                .findFirst()
                .orElse( null );
        if( toCreate == null )
        {
            throw new ClientMessageException( "The given data is not a valid Group" );
        }
        // The settings object gets a fresh GUID with an empty list and map; the GUID returned by
        // createGroup is the one used for members and the reply.
        MutableUserGroupData config =
            MutableUserGroupData.createAndFillWithValidValues( GUID.generateNew(), Collections.emptyList(), Collections.emptyMap() );
        GUID group = UserGroupManager.getInstance()
                .createGroup( toCreate.getDisplayName(), UsersAndGroups.GROUPTYPE_STANDARD, config );
        addMembers( group, toCreate );

        // The body for this 201 is built afterwards by handleWithTokens from the returned group
        // ID.
        response.setStatus( HttpServletResponse.SC_CREATED );

        return List.of( group.toString() );
    }

    @Override
    public boolean isMethodAllowedForData( HttpServletRequest request )
    {
        // Adds PATCH to the methods the parent accepts with a request body; the comparison is
        // case-sensitive against "PATCH".
        if( super.isMethodAllowedForData( request ) || "PATCH".equals( request.getMethod() ) )
        {
            return true;
        }
        return false;
    }

    @Override
    public String getHelpPageKey()
    {
        // Key of the help page shown for this endpoint.
        return "webapi.scim.v2.groups";
    }
}
