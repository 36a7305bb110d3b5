package com.inet.plugin.scim.webapi.handler.users;

import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.Executable;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.scim.webapi.SchemaRequestHandler;
import com.inet.plugin.scim.webapi.data.ListResponse;
import com.inet.plugin.scim.webapi.data.SearchRequest;
import com.inet.plugin.scim.webapi.data.base.SCIMSchema;
import com.inet.plugin.scim.webapi.data.user.EnterpriseUserResource;
import com.inet.plugin.scim.webapi.data.user.UserResource;
import com.inet.plugin.scim.webapi.util.filter.FilterCommandBuilder;
import com.inet.plugin.webapi.api.handler.RequestHandlerBase;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * RequestHandler for the user search function<br/>
 * see also:<br/>
 * <a href=
 * "https://datatracker.ietf.org/doc/html/rfc7644#section-3.4.3">https://datatracker.ietf.org/doc/html/rfc7644#section-3.4.3</a><br/>
 * {@code
   POST  /Users/.search  {body: {/@link SearchRequest/}}
   }
 */
public class UserSearchHandler extends RequestHandlerBase<SearchRequest, SCIMSchema>
{

  /**
   * Create a new instance of the {@code UserSearchHandler}
   */
  public UserSearchHandler()
  {
    super( ".search" );
  }

  /**
   * Provide the exact key of the help page
   * 
   * @return the help page key
   */
  @Override
  public String getHelpPageKey()
  {
    return "webapi.scim.v2.users.search";
  }

  /**
   * Process a list search request with the given search data
   * 
   * @param request the request
   * @param response the response
   * @param searchData the given search data
   * @param parameters the path parameters
   * @param principalInContext true, if an user is authenticated
   * @return the result of the search
   * @throws IOException if there was an IO Problem
   */
  public SCIMSchema search( @Nonnull HttpServletRequest request,
                                            @Nonnull HttpServletResponse response,
                                            @Nullable SearchRequest searchData,
                                            @Nonnull List<String> parameters,
                                            boolean principalInContext )
    throws IOException
  {
    UserManager usersManager = UserManager.getInstance();
    // startIndex is at least 1. count is capped at 200 but has no lower bound, so zero or a
    // negative count returns no users.
    int startIndex = searchData != null && searchData.getStartIndex() != null
      ? Math.max( 1, searchData.getStartIndex() )
      : 1;
    int count = searchData != null && searchData.getCount() != null
      ? Math.min( searchData.getCount(), 200 )
      : 200;
    String filter = searchData != null ? searchData.getFilter() : null;
    if( !StringFunctions.isEmpty( filter ) )
    {
      try
      {
        // validate the filter syntax before iterating the users
        new FilterCommandBuilder( filter ).build();
      }
      catch( Exception e )
      {
        response.setStatus( HttpServletResponse.SC_BAD_REQUEST );
        throw new ClientMessageException( "Invalid filter syntax: " + filter );
      }
    }
    int totalResults = usersManager.getActiveIndexCount();
    Iterator<GUID> userIdIterator = usersManager.getIteratorOverUserAccountIDs();
    List<Object> responseUsers = new ArrayList<>();
    int itemIndex = 0;
    int resultCount = 0;
    int addedCount = 0;
    // Paging counts matching users only. Users that fail the filter or no longer exist do not use
    // up the count.
    while( userIdIterator.hasNext() && ( addedCount < count || !StringFunctions.isEmpty( filter ) ) )
    {
      GUID userId = userIdIterator.next();
      itemIndex++;
      // Without a filter, itemIndex counts every ID, so startIndex skips the first IDs.
      // startIndex=3 skips two. With a filter, startIndex skips the first matching users.
      if( StringFunctions.isEmpty( filter ) && itemIndex < startIndex )
      {
        continue;
      }
      UserAccount userAccount = usersManager.getUserAccount( userId );
      if( userAccount == null )
      {
        continue;
      }
      List<SCIMSchema> list = new ArrayList<>();
      list.add( UserResource.fromUser( userAccount ) );
      ServerPluginManager.getInstance().runIfPluginLoaded( "helpdesk", () -> new Executable()
      {
        @Override
        public void execute()
        {
          list.add( EnterpriseUserResource.fromUser( userAccount ) );
        }
      } );
      // No request body is passed, so only request parameters can restrict the returned
      // attributes.
      HashMap<String, Object> user = SchemaRequestHandler.buildResponse( request,
                                                                                UserResource.class,
                                                                                List.of(),
                                                                                list );
      if( !StringFunctions.isEmpty( filter ) )
      {
        try
        {
          // The filter is rebuilt for each user. An evaluation error drops only that user.
          if( !new FilterCommandBuilder( filter ).build().applyFilters( List.of( user ) ).isEmpty() )
          {
            resultCount++;
            if( resultCount >= startIndex && addedCount < count )
            {
              responseUsers.add( user );
              addedCount++;
            }
          }
        }
        catch( Exception e )
        {
          // do nothing -> no valid user gets added
        }
      }
      else
      {
        responseUsers.add( user );
        addedCount++;
        resultCount++;
      }

    }
    if( !StringFunctions.isEmpty( filter ) )
    {
      // With a filter, totalResults counts all matching users.
      totalResults = resultCount;
    }
    return ListResponse.from( responseUsers, startIndex, responseUsers.size(), totalResults );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public SCIMSchema handle( @Nonnull HttpServletRequest request,
                        @Nonnull HttpServletResponse response,
                        @Nullable SearchRequest requestBody,
                        @Nonnull List<String> parameters,
                        boolean principalInContext )
    throws IOException
  {
    // A null body is allowed. search then uses its default start, count and no filter.
    return search( request, response, requestBody, parameters, principalInContext );
  }

}
