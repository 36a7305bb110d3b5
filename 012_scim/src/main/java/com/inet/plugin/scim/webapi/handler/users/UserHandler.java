package com.inet.plugin.scim.webapi.handler.users;

import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.lib.util.EncodingFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.Executable;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.scim.webapi.ScimUtils;
import com.inet.plugin.scim.webapi.SchemaRequestHandler;
import com.inet.plugin.scim.webapi.data.ListResponse;
import com.inet.plugin.scim.webapi.data.PatchOperationRequest;
import com.inet.plugin.scim.webapi.data.PatchOperationRequest.PatchOperationType;
import com.inet.plugin.scim.webapi.data.base.SCIMSchema;
import com.inet.plugin.scim.webapi.data.user.EnterpriseUserResource;
import com.inet.plugin.scim.webapi.data.user.MutableUserDataSource;
import com.inet.plugin.scim.webapi.data.user.UserResourceHelper;
import com.inet.plugin.scim.webapi.data.user.UserResource;
import com.inet.plugin.scim.webapi.util.filter.FilterCommandBuilder;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * RequestHandler for the SCIM Users endpoint.
 */
public class UserHandler extends SchemaRequestHandler<UserResource>
{

  /**
   * Create a new instance of this class.
   */
  public UserHandler()
  {
    super( "Users" );

    // Handles POST requests to Users/.search.
    registerRequestHandler( new UserSearchHandler() );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getHelpPageKey()
  {
    return "webapi.scim.v2.users";
  }

  /**
   * {@inheritDoc}
  */
  @Override
  public @Nullable List<? extends SCIMSchema> handleWithTokens( @Nonnull HttpServletRequest request,
                                                             @Nonnull HttpServletResponse response,
                                                             @Nonnull List<? extends SCIMSchema> body,
                                                             List<String> parameters,
                                                             boolean principalInContext )
    throws IOException
  {
    UserManager usersManager = UserManager.getInstance();
    String method = request.getMethod();
    if( method == null )
    {
      method = "get"; // use get if no other method is specified
    }
    // Method names are compared in lower case. GET and unknown methods fall through to the read
    // part below.
    switch( method.toLowerCase() )
    {
      case "put":
        UserAccount userAccount = findUserAccount( response, parameters );
        // After the update, the switch falls through to return the updated user.
        UserManager.getInstance().updateUserData( userAccount.getID(), toMutableUserData( body ) );
        break;
      case "post":
        // The returned ID list makes the code below respond with the created user.
        parameters = createUser( request, response, body );
        break;
      case "patch":
        UserAccount patchUserAccount = findUserAccount( response, parameters );
        parameters = patchUser( request, response, body, patchUserAccount );
        break;
      case "delete":
        UserManager.getInstance().deleteUserAccount( findUserAccount( response, parameters ).getID() );
        response.setStatus( HttpServletResponse.SC_NO_CONTENT );
        // Delete returns no body, only status 204.
        return null;
    }

    if( parameters.size() > 0 )
    {
      UserAccount userAccount = findUserAccount( response, parameters );
      // The enterprise resource is added only when the helpdesk plugin is loaded.
      ArrayList<SCIMSchema> list = new ArrayList<>( List.of( UserResource.fromUser( userAccount ) ) );
      ServerPluginManager.getInstance().runIfPluginLoaded( "helpdesk", () -> new Executable()
      {
        @Override
        public void execute()
        {
          list.add( EnterpriseUserResource.fromUser( userAccount ) );
        }
      } );
      return list;
    }

    List<Map<String, Object>> users = new ArrayList<>();
    int totalResults = usersManager.getActiveIndexCount();
    Iterator<GUID> userIdIterator = usersManager.getIteratorOverUserAccountIDs();
    String startIndexParam = request.getParameter( "startIndex" );
    String countParam = request.getParameter( "count" );
    int totalCount = 0;
    int resultCount = 0;
    // SCIM startIndex is 1-based and is turned into a 0-based skip count here, so "3" skips two
    // users. A missing value, or a value of 1 or lower, skips none. A non-numeric value makes
    // Integer.valueOf throw NumberFormatException.
    int startIndex = StringFunctions.isEmpty( startIndexParam ) || startIndexParam == null ? 0
      : Math.max( 0, Integer.valueOf( startIndexParam ) - 1 );
    // Without a count the page size is 200. A count of 0 gives an empty page: without a filter the
    // loop breaks on the first pass, with one the page taken from the matches is empty.
    int count = StringFunctions.isEmpty( countParam ) || countParam == null ? 200
      : Math.max( 0, Integer.valueOf( countParam ) );
    String filter = request.getParameter( "filter" );
    boolean hasFilter = !StringFunctions.isEmpty( filter );
    while( userIdIterator.hasNext() )
    {
      totalCount++;
      // Items are counted before next() is called, so the loop stops without consuming a user.
      // Example: startIndex=3 (skip 2) and count=5 return the 3rd to 7th IDs and break when
      // totalCount reaches 8. Requests above 200 are capped at 200. With a filter, all users are
      // collected and paged after filtering.
      if( !hasFilter && (totalCount - startIndex) > Math.min( count, 200 ) )
      {
        break;
      }
      GUID userId = userIdIterator.next();
      if( !hasFilter && startIndex >= totalCount )
      {
        continue;
      }
      resultCount++;
      UserAccount user = usersManager.getUserAccount( userId );
      // Each list entry merges the base and enterprise views through the requested attribute
      // filter.
      users.add( buildResponse( request, getSchemaClass(), body,
                                       List.of( UserResource.fromUser( user ), EnterpriseUserResource.fromUser( user ) ) ) );
    }

    if( hasFilter )
    {
      filter = EncodingFunctions.decodeUrlParameter( filter );
      // The filter runs over all users. totalResults is the number of matches, and the page is
      // taken from the matches.
      users = new FilterCommandBuilder( filter ).build().applyFilters( users );
      totalResults = users.size();
      users = users.subList( Math.min( startIndex, totalResults ),
                             Math.min( totalResults, startIndex + Math.min( count, 200 ) ) );
      resultCount = users.size();
    }
    // Adds 1 so the response reports the 1-based startIndex the client sent.
    return List.of( ListResponse.from( users, startIndex + 1, resultCount, totalResults ) );
  }

  /**
   * Resolve a single user from the path parameters.
   *
   * @param response current response
   * @param parameters path parameters
   * @return the resolved user account
   */
  private @Nonnull UserAccount findUserAccount( @Nonnull HttpServletResponse response,
                                                @Nonnull List<String> parameters )
  {
    UserManager usersManager = UserManager.getInstance();
    UserAccount userAccount = null;
    if( parameters.size() == 0 )
    {
      // The status is set before throwing so the client sees 404 rather than a generic error.
      response.setStatus( HttpServletResponse.SC_NOT_FOUND );
      throw new ClientMessageException( "Resource not found" );
    }
    String userId = parameters.get( 0 );
    try
    {
      // A malformed ID makes GUID.valueOf throw. It is then handled like an unknown ID and
      // answered with 404.
      userAccount = usersManager.getUserAccount( GUID.valueOf( userId ) );
    }
    catch( IllegalArgumentException e )
    {
      // skip
    }
    if( userAccount == null )
    {
      response.setStatus( HttpServletResponse.SC_NOT_FOUND );
      throw new ClientMessageException( String.format( "Resource '%s' not found", userId ) );
    }
    return userAccount;
  }

  /**
   * Create a new user account from the given data.
   *
   * @param request the original request
   * @param response the current response
   * @param data data resources from the request body
   * @return the path parameters with the ID of the new user
   */
  private List<String> createUser( HttpServletRequest request,
                                   HttpServletResponse response,
                                   @Nonnull List<? extends SCIMSchema> data )
  {
    UserManager usersManager = UserManager.getInstance();
    MutableUserData userData = toMutableUserData( data );
    // A userName taken by an active account is rejected before the account is created.
    String userName = (String)userData.get( UserResource.FIELD_USERNAME );
    if( userName != null && usersManager.findActiveUserAccount( "system", userName ) != null )
    {
      response.setStatus( HttpServletResponse.SC_CONFLICT );
      throw new ClientMessageException( "Another user with userName '" + userName + "' already exists." );
    }
    UserAccount userAccount = usersManager.createUserAccount( UserAccountType.Standard, userData );

    if( userName != null && usersManager.findActiveUserAccount( "system", userName ) == null )
    {
      LoginSettings loginSettings = new LoginSettings( "system", userName, null );
      usersManager.updateLoginSettings( userAccount.getID(), Arrays.asList( loginSettings ), Collections.emptyList() );
    }
    response.setStatus( HttpServletResponse.SC_CREATED );
    // The new ID becomes the path parameter, so handleRequest returns the created resource with
    // status 201.
    return List.of( userAccount.getID().toString() );
  }

  /**
   * Apply a SCIM patch operation to an existing user.
   *
   * @param request original request
   * @param response current response
   * @param data patch request resources
   * @param userAccount user to patch
   * @return the path parameters with the ID of the user
   */
  private List<String> patchUser( HttpServletRequest request,
                                  HttpServletResponse response,
                                  @Nonnull List<? extends SCIMSchema> data,
                                  @Nonnull UserAccount userAccount )
  {
    // Only the first PatchOperationRequest in the body is used. Other resources are ignored.
    PatchOperationRequest patchRequest = data.stream()
                                             .filter( schema ->
                                                        PatchOperationRequest.class.isAssignableFrom( schema.getClass() ) )
                                             .map( schema -> (PatchOperationRequest)schema )
                                             .findFirst()
                                             .orElse( null );
    if( patchRequest == null || patchRequest.getOperations() == null )
    {
      throw new ClientMessageException( "The given data is not a valid Patch Request" );
    }

    MutableUserData userData = new MutableUserData();
    boolean changed = false;
    String username = null;
    for( PatchOperationRequest.PatchOperation operation : patchRequest.getOperations() )
    {
      if( operation == null || operation.getOp() == null )
      {
        throw new ClientMessageException( "Patch operation is missing op" );
      }

      String path = StringFunctions.isEmpty( operation.getPath() ) ? "" : operation.getPath().trim();
      // Paths are compared in lower case, so "userName" and "USERNAME" select the same field.
      String lowerPath = path.toLowerCase();
      PatchOperationType op = operation.getOp();

      // With no path, the value must be an object whose keys name the fields. Only remove needs a
      // path.
      if( StringFunctions.isEmpty( path ) )
      {
        if( PatchOperationType.remove == op )
        {
          throw new ClientMessageException( "Patch operation 'remove' requires a path." );
        }
        String newUserName = applyPatchWithoutPath( userData, operation.getValue() );
        if( !StringFunctions.isEmpty( newUserName ) )
        {
          username = newUserName;
        }
        changed = true;
        continue;
      }

      switch( op )
      {
        case add:
        case replace:
          if( "username".equals( lowerPath ) )
          {
            username = toStringValue( operation.getValue(), path );
            changed = true;
          }
          else if( "name".equals( lowerPath ) )
          {
            applyNameValue( userData, operation.getValue(), path );
            changed = true;
          }
          else if( "name.givenname".equals( lowerPath ) )
          {
            userData.put( UsersAndGroups.FIELD_FIRSTNAME, toStringValue( operation.getValue(), path ) );
            changed = true;
          }
          else if( "name.familyname".equals( lowerPath ) )
          {
            userData.put( UsersAndGroups.FIELD_LASTNAME, toStringValue( operation.getValue(), path ) );
            changed = true;
          }
          else if( "emails".equals( lowerPath ) )
          {
            userData.put( UsersAndGroups.FIELD_EMAIL, toMultiValueString( operation.getValue(), path ) );
            changed = true;
          }
          else if( "phonenumbers".equals( lowerPath ) )
          {
            userData.put( UsersAndGroups.FIELD_TELEPHONE, toMultiValueString( operation.getValue(), path ) );
            changed = true;
          }
          else if( lowerPath.startsWith( "urn:ietf:params:scim:schemas:extension:enterprise:2.0:User".toLowerCase() + ":" ) )
          {
            applyEnterpriseExtension( userData, path, lowerPath, operation.getValue(), false );
            changed = true;
          }
          else
          {
            throw new ClientMessageException( "Patch path is not supported for users: '" + path + "'." );
          }
          break;
        case remove:
          if( "username".equals( lowerPath ) )
          {
            throw new ClientMessageException( "Removing 'userName' is not supported." );
          }
          else if( "name".equals( lowerPath ) )
          {
            // Remove clears the field with an empty string. Enterprise fields are cleared with
            // null instead.
            userData.put( UsersAndGroups.FIELD_FIRSTNAME, "" );
            userData.put( UsersAndGroups.FIELD_LASTNAME, "" );
            changed = true;
          }
          else if( "name.givenname".equals( lowerPath ) )
          {
            userData.put( UsersAndGroups.FIELD_FIRSTNAME, "" );
            changed = true;
          }
          else if( "name.familyname".equals( lowerPath ) )
          {
            userData.put( UsersAndGroups.FIELD_LASTNAME, "" );
            changed = true;
          }
          else if( "emails".equals( lowerPath ) )
          {
            userData.put( UsersAndGroups.FIELD_EMAIL, "" );
            changed = true;
          }
          else if( "phonenumbers".equals( lowerPath ) )
          {
            userData.put( UsersAndGroups.FIELD_TELEPHONE, "" );
            changed = true;
          }
          else if( lowerPath.startsWith( "urn:ietf:params:scim:schemas:extension:enterprise:2.0:User".toLowerCase() + ":" ) )
          {
            applyEnterpriseExtension( userData, path, lowerPath, "", true );
            changed = true;
          }
          else
          {
            throw new ClientMessageException( "Patch path is not supported for users: '" + path + "'." );
          }
          break;
      }
    }

    if( changed )
    {
      UserManager usersManager = UserManager.getInstance();
      // All operations are gathered into one MutableUserData and written here once. A failing
      // operation earlier throws before anything is stored. The userName check runs before this
      // write.
      if( !StringFunctions.isEmpty( username ) )
      {
        // userName is kept apart from the user data and stored as a "system" login. An empty
        // userName leaves the logins unchanged.
        ensureUserName( usersManager, userAccount, username );
      }
      usersManager.updateUserData( userAccount.getID(), userData );
    }
    return List.of( userAccount.getID().toString() );
  }

  /**
   * Apply a patch operation without a path to the user data.
   *
   * @param userData target user data
   * @param value patch value
   * @return the username if a username was provided
   */
  private String applyPatchWithoutPath( MutableUserData userData, Object value )
  {
    if( !( value instanceof Map ) )
    {
      throw new ClientMessageException( "Patch operation without path requires an object value." );
    }
    String username = null;
    // Keys are lower-cased to match. A null key matches nothing and is rejected. When a key
    // repeats a field, the later entry wins, and the last userName found is returned.
    Map<String, Object> values = (Map<String, Object>)value;
    for( Map.Entry<String, Object> entry : values.entrySet() )
    {
      String key = entry.getKey();
      String lowerKey = key == null ? "" : key.toLowerCase();
      Object entryValue = entry.getValue();
      if( "username".equals( lowerKey ) )
      {
        username = toStringValue( entryValue, key );
      }
      else if( "name".equals( lowerKey ) )
      {
        applyNameValue( userData, entryValue, key );
      }
      else if( "name.givenname".equals( lowerKey ) )
      {
        userData.put( UsersAndGroups.FIELD_FIRSTNAME, toStringValue( entryValue, key ) );
      }
      else if( "name.familyname".equals( lowerKey ) )
      {
        userData.put( UsersAndGroups.FIELD_LASTNAME, toStringValue( entryValue, key ) );
      }
      else if( "emails".equals( lowerKey ) )
      {
        userData.put( UsersAndGroups.FIELD_EMAIL, toMultiValueString( entryValue, key ) );
      }
      else if( "phonenumbers".equals( lowerKey ) )
      {
        userData.put( UsersAndGroups.FIELD_TELEPHONE, toMultiValueString( entryValue, key ) );
      }
      else if( "urn:ietf:params:scim:schemas:extension:enterprise:2.0:User".equalsIgnoreCase( key ) ) // enterprise user resource
      {
        if( !( entryValue instanceof Map ) )
        {
          throw new ClientMessageException( "Enterprise extension patch value must be an object." );
        }
        for( Map.Entry<String, Object> enterpriceEntry : ((Map<String, Object>)entryValue).entrySet() )
        {
          String fullPath = "urn:ietf:params:scim:schemas:extension:enterprise:2.0:User:" + enterpriceEntry.getKey();
          applyEnterpriseExtension( userData, fullPath, fullPath.toLowerCase(), enterpriceEntry.getValue(), false );
        }
      }
      else if( lowerKey.startsWith( "urn:ietf:params:scim:schemas:extension:enterprise:2.0:User".toLowerCase() + ":" ) ) // enterprise extension resource
      {
        applyEnterpriseExtension( userData, key, lowerKey, entryValue, false );
      }
      else
      {
        throw new ClientMessageException( "Patch path is not supported for users: '" + key + "'." );
      }
    }
    return username;
  }

  /**
   * Apply enterprise extension patch values.
   *
   * @param userData target user data
   * @param path patch path
   * @param lowerPath lowercased patch path
   * @param value patch value
   * @param remove true if this is a remove operation
   */
  private void applyEnterpriseExtension( MutableUserData userData,
                                         String path,
                                         String lowerPath,
                                         Object value,
                                         boolean remove )
  {
    String schemaPrefix = "urn:ietf:params:scim:schemas:extension:enterprise:2.0:User:";
    // path and lowerPath are both cut at the prefix length, so both must start with the extension
    // URN plus ":".
    String fieldPath = path.substring( schemaPrefix.length() );
    String lowerFieldPath = lowerPath.substring( schemaPrefix.length() );
    if( "organization".equals( lowerFieldPath ) )
    {
      UserResourceHelper.setLocation( userData, remove ? null : toStringValue( value, path ) );
      return;
    }
    String fieldName;
    // "fields.X" writes field X exactly as given, e.g. "fields.costCenter" becomes "costCenter". A
    // bare "fields." falls through to the name mapping below. An unmapped name is used as it is.
    if( lowerFieldPath.startsWith( "fields." )
        && fieldPath.length() > "fields.".length() )
    {
      fieldName = fieldPath.substring( "fields.".length() );
    }
    else
    {
      fieldName = UserResourceHelper.getHelpdeskKey( fieldPath );
      if( fieldName == null )
      {
        fieldName = fieldPath;
      }
    }
    UserResourceHelper.putField( userData, fieldName, remove ? null : value );
  }

  /**
   * Apply name patch values.
   *
   * @param userData target user data
   * @param value patch value
   * @param path patch path
   */
  private void applyNameValue( MutableUserData userData, Object value, String path )
  {
    if( !( value instanceof Map ) )
    {
      throw new ClientMessageException( "Patch value for '" + path + "' must be an object." );
    }
    Map<String, Object> name = (Map<String, Object>)value;
    // Only the subkeys present are changed, and these subkeys are case-sensitive, unlike paths. A
    // null value for a present key is rejected by toStringValue.
    if( name.containsKey( "givenName" ) )
    {
      userData.put( UsersAndGroups.FIELD_FIRSTNAME, toStringValue( name.get( "givenName" ), path ) );
    }
    if( name.containsKey( "familyName" ) )
    {
      userData.put( UsersAndGroups.FIELD_LASTNAME, toStringValue( name.get( "familyName" ), path ) );
    }
  }

  /**
   * Convert a patch value to a single string value.
   *
   * @param value patch value
   * @param path patch path
   * @return string value
   */
  private String toStringValue( Object value, String path )
  {
    // null is not a String, so add and replace cannot clear a field with null. Remove must be used
    // for that.
    if( value instanceof String )
    {
      return (String)value;
    }
    throw new ClientMessageException( "Patch value for '" + path + "' must be a string." );
  }

  /**
   * Convert multivalue patch values to the server format.
   *
   * @param value patch value
   * @param path patch path
   * @return user accounts format string
   */
  private String toMultiValueString( Object value, String path )
  {
    // null gives an empty string and so clears the field.
    if( value == null )
    {
      return "";
    }
    if( value instanceof String )
    {
      return (String)value;
    }
    if( value instanceof List<?> )
    {
      // List entries are joined with ";". ["a@x", {"value":"b@x"}] gives "a@x;b@x", and an empty
      // list gives "".
      return ((List<?>)value).stream().map( item -> {
        if( item instanceof String )
        {
          return (String)item;
        }
        if( item instanceof Map )
        {
          Object valueField = ((Map<?, ?>)item).get( "value" );
          if( valueField instanceof String )
          {
            return (String)valueField;
          }
        }
        throw new ClientMessageException(
                                          "Patch value for '" + path
                                                          + "' must contain strings or objects with a 'value' property." );
      } ).collect( Collectors.joining( ";" ) );
    }
    throw new ClientMessageException( "Patch value for '" + path + "' must be a string or a list." );
  }

  /**
   * Ensure a user has a login id with the provided username.
   *
   * @param usersManager user manager
   * @param userAccount user account to update
   * @param userName username to apply
   */
  private void ensureUserName( UserManager usersManager, UserAccount userAccount, String userName )
  {
    UserAccount existing = usersManager.findActiveUserAccount( "system", userName );
    // The name must not belong to another active "system" login. Reusing the user's own name is
    // allowed.
    if( existing != null && !userAccount.getID().equals( existing.getID() ) )
    {
      throw new ClientMessageException( "Another user with userName '" + userName + "' already exists." );
    }
    List<LoginSettings> present = new ArrayList<>( userAccount.getLoginSettingsFor( "system" ) );
    // Nothing changes only when this name is the user's sole "system" login. Otherwise every
    // existing "system" login is replaced by this one.
    if( present.stream().map( login -> login.getLoginID() ).collect( Collectors.toSet() ).contains( userName )
        && present.size() == 1 )
    {
      // if the login id is already present, we do not need to update it
      return;
    }
    LoginSettings loginSettings = new LoginSettings( "system", userName, null );
    usersManager.updateLoginSettings( userAccount.getID(), Arrays.asList( loginSettings ), present );
  }

  @SuppressWarnings("unchecked")
  private MutableUserData toMutableUserData( @Nonnull List<? extends SCIMSchema> data )
  {
    MutableUserData userData = new MutableUserData();
    // null entries and resources that do not carry user data are skipped. Later resources
    // overwrite fields copied from earlier ones.
    for( SCIMSchema val : data )
    {
      if( val == null )
      {
        continue;
      }
      if( MutableUserDataSource.class.isAssignableFrom( val.getClass() ) )
      {
        ScimUtils.copyFields( userData, ((MutableUserDataSource)val).getMutableUserData() );
      }
    }
    return userData;
  }

  /**
   * {@inheritDoc}
   * Adds the enterprise user extension if the helpdesk plugin is loaded.
   */
  @Override
  public @Nonnull List<Class<? extends SCIMSchema>> getAdditionalSchemas()
  {
    // The enterprise schema is advertised only while the helpdesk plugin is loaded, matching the
    // single-resource response.
    if( ServerPluginManager.getInstance().isPluginLoaded( "helpdesk" ) )
    {
      return List.of( EnterpriseUserResource.class );
    }
    return super.getAdditionalSchemas();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isAllowedWithoutAuthentication()
  {
    return false;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isMethodAllowedForData( HttpServletRequest request )
  {
    // PATCH carries a body, so it is allowed in addition to what the base class permits. The
    // comparison is case-sensitive.
    return super.isMethodAllowedForData( request ) || "PATCH".equals( request.getMethod() );
  }
}
