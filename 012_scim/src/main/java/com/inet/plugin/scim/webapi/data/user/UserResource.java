/*
 * Maps a user account to the SCIM User representation and back. The static fromUser reads an
 * account, its login settings, its group memberships and the current HTTP request to fill the
 * annotated attributes. Optional lists it has no data for stay null, so the null-excluding JSON
 * output omits them. In the other direction, getMutableUserData turns the attributes a client sent
 * into a MutableUserData, taking name parts from UserName and storing the user name under the
 * custom FIELD_USERNAME. The constructor is private, so code outside the class gets instances
 * through fromUser.
 */
package com.inet.plugin.scim.webapi.data.user;

import com.inet.annotations.JsonData;
import com.inet.annotations.JsonExcludeNull;
import com.inet.http.servlet.SessionStore;
import com.inet.lib.util.EncodingFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.scim.webapi.annotations.ScimAttribute;
import com.inet.plugin.scim.webapi.annotations.ScimSchema;
import com.inet.plugin.scim.webapi.data.base.SCIMMultiValue;
import com.inet.plugin.scim.webapi.data.base.SCIMSchema;
import com.inet.plugin.scim.webapi.data.base.types.Uniqueness;
import com.inet.shared.servlet.ProxyHttpServletRequest;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * This class represents the SCIM schema for the User resource.
 */
@ScimSchema( name = "User", description = "User Account", schema = "urn:ietf:params:scim:schemas:core:2.0:User", endpoint = "/Users" )
@JsonData
public class UserResource extends SCIMSchema.SCIMBasicAttributes implements MutableUserDataSource
{

  /**
   * Custom user field under the key scim_username. getMutableUserData stores the SCIM userName in
   * it, and UserResourceHelper excludes its key from the extra fields it reports.
   */
  public static final UserField<String> FIELD_USERNAME = new UserField<String>( "scim_username" )
  {
  };

  /**
   * fromUser fills this from the login ID of the first "system" login settings entry, or from the
   * account ID when there is no such entry.
   */
  @ScimAttribute( description = "Unique identifier for the User", uniqueness = Uniqueness.server, caseExact = true )
  private String userName;

  // optional from RFC:

  @ScimAttribute( description = "The components of the user's real name.", required = false )
  private UserName name;

  @JsonExcludeNull
  @ScimAttribute( description = "The name of the User, suitable for display to end-users.", required = false )
  private String displayName;

  @JsonExcludeNull
  @ScimAttribute( description = "The casual way to address the user in real life", required = false )
  private String nickName;

  @JsonExcludeNull
  @ScimAttribute( description = "The URI that points to a location representing the user's online profile", required = false )
  private String profileURL;

  @JsonExcludeNull
  @ScimAttribute( description = "The user's title", required = false )
  private String title;

  @JsonExcludeNull
  @ScimAttribute( description = "The type of user (e.g., 'Employee', 'Contractor')", required = false )
  private String userType;

  @JsonExcludeNull
  @ScimAttribute( description = "The user's preferred language", required = false )
  private String preferredLanguage;

  @JsonExcludeNull
  @ScimAttribute( description = "The user's locale", required = false )
  private String locale;

  @JsonExcludeNull
  @ScimAttribute( description = "The user's timezone", required = false )
  private String timezone;

  @JsonExcludeNull
  @ScimAttribute( description = "A Boolean value indicating the user's administrative status", required = false )
  private Boolean active;

  /**
   * Transient, write-only and never returned; fromUser does not set it and getMutableUserData does
   * not read it.
   */
  @JsonExcludeNull
  @ScimAttribute( description = "The user's clear text password", required = false, mutability = com.inet.plugin.scim.webapi.data.base.types.Mutability.writeOnly, returned = com.inet.plugin.scim.webapi.data.base.types.Returned.Never )
  private transient String password;

  @JsonExcludeNull
  @ScimAttribute( description = "Email addresses for the user", multiValued = true, required = false )
  private List<SCIMMultiValue> emails;

  // TODO(scim) add we always display type as office, we could add more information to the data we fetch from the database
  @JsonExcludeNull
  @ScimAttribute( description = "Phone numbers for the user", multiValued = true, required = false )
  private List<SCIMMultiValue> phoneNumbers;

  @JsonExcludeNull
  @ScimAttribute( description = "Instant messaging addresses for the user", multiValued = true, required = false )
  private List<String> ims;

  @JsonExcludeNull
  @ScimAttribute( description = "URLs of photos of the user", multiValued = true, required = false )
  private List<SCIMMultiValue> photos;

  @JsonExcludeNull
  @ScimAttribute( description = "Physical addresses for the user", multiValued = true, required = false )
  private List<UserAddress> addresses;

  /** this cannot be added to the user-resource, because a user does not store the information. */
  @JsonExcludeNull
  @ScimAttribute( description = "Groups that the user is a member of", multiValued = true, required = false, mutability = com.inet.plugin.scim.webapi.data.base.types.Mutability.readOnly )
  private List<UserGroup> groups;

  @JsonExcludeNull
  @ScimAttribute( description = "Entitlements for the user", multiValued = true, required = false )
  private List<String> entitlements;

  @JsonExcludeNull
  @ScimAttribute( description = "Roles for the user", multiValued = true, required = false )
  private List<String> roles;

  @JsonExcludeNull
  @ScimAttribute( description = "Certificates for the user", multiValued = true, required = false )
  private List<String> x509Certificates;

  /**
   * Returns a {@link UserResource} representing the given {@link UserAccount}.
   *
   * @param userAccount the user account
   * @return the user resource
   */
  public static UserResource fromUser( UserAccount userAccount ) {
    // The meta location, id and externalId all use the account ID string, so id and externalId are
    // equal for every resource built here.
    UserResource resource = new UserResource();
    resource.meta.addLocationId( userAccount.getID().toString() );
    resource.meta.setLastModified( userAccount.getLastModified() );
    resource.id = userAccount.getID().toString();
    resource.externalId = userAccount.getID().toString();

    // Only the first entry of the set is used; with no entry, userName falls back to the account
    // ID.
    Set<LoginSettings> loginSettings = userAccount.getLoginSettingsFor( "system" );
    LoginSettings loginSetting = loginSettings.stream().findFirst().orElse( null );
    resource.userName = loginSetting != null ? loginSetting.getLoginID() : userAccount.getID().toString();

    resource.displayName = userAccount.getDisplayName();

    resource.name = UserName.from( userAccount );

    // Without a current request, profileURL and photos stay null and are left out of the JSON.
    HttpServletRequest request = SessionStore.getHttpServletRequest();
    if( request != null ) {
      // The server part combines the proxy-aware server and port with the context path, and both
      // links are built on it.
      String serverUrl = ProxyHttpServletRequest.getHttpServerPort( request) + ProxyHttpServletRequest.getContextPath( request );
      resource.profileURL = serverUrl + "/usersandgroups/user/" + resource.id;
      String baseUrl = serverUrl + "/usersandgroups/?method=usersandgroupsmanager_geticon&hash=";
      // The icon hash parameter is the text "user", a newline and the account ID, URL-encoded as
      // one value.
      String urlParam = EncodingFunctions.encodeUrlParameter( "user" + '\n' + userAccount.getID().toString() );
      String url = baseUrl + urlParam;
      resource.photos = List.of( new SCIMMultiValue( url, "photo", null, null ) );
    }

    resource.active = userAccount.isActive();

    String userAccountEmail = userAccount.getValue( UsersAndGroups.FIELD_EMAIL );
    if( !StringFunctions.isEmpty( userAccountEmail ) ) {
      resource.emails = new ArrayList<>();
      int i = 0;
      for( String s : userAccountEmail.split( "[,; ]" ) ) {
        if( !StringFunctions.isEmpty( s ) ) resource.emails.add( new SCIMMultiValue( s, "work", i++ == 0 ? Boolean.TRUE : null, null ) );
      }
    }

    // TODO(scim) handle other telephone formats: mobile, fax, etc.
    String userAccountPhone = userAccount.getValue( UsersAndGroups.FIELD_TELEPHONE );
    if( !StringFunctions.isEmpty( userAccountPhone ) ) {
      // The whole telephone value becomes a single primary office entry and is not split.
      resource.phoneNumbers = List.of( new SCIMMultiValue( userAccountPhone, "office", Boolean.TRUE, null ) );
    }

    UserAddress address = UserAddress.from( userAccount );
    // A null address leaves addresses null, so the attribute is omitted.
    if( address != null ) {
      resource.addresses = List.of( address );
    }

    Set<UserGroupInfo> groups = UserGroupManager.getInstance().getGroupsForUser( userAccount.getID() );
    // With no memberships, groups stays null rather than empty, so the JSON output omits it.
    if( groups.size() > 0 ) {
      resource.groups = new ArrayList<>();
      for( UserGroupInfo group : groups ) {
        resource.groups.add( UserGroup.from( group ) );
      }
    }
    return resource;
  }

  @Override
  public MutableUserData getMutableUserData() {
    // Builds fresh data from what the client supplied. Null attributes are not put; the user name
    // is always put, even when null.
    MutableUserData data = new MutableUserData();
    if( name != null ) {
      // transfer values
      com.inet.plugin.scim.webapi.ScimUtils.copyFields( data, name.getMutableUserData() );
    }
    if( emails != null ) {
      // Values are joined with ";", which fromUser splits on, so reading the data back gives the
      // same addresses; types and primary flags are dropped. An empty list joins to "", and then
      // the email field is not set.
      String email = emails.stream().map( v -> v.getValue() ).collect( Collectors.joining( ";" ) );
      if( !StringFunctions.isEmpty( email ) ) {
        data.put( UsersAndGroups.FIELD_EMAIL, email );
      }
    }
    if( phoneNumbers != null ) {
      // Numbers are joined with ", "; fromUser does not split telephone values, so several numbers
      // come back as one office entry.
      String phone = phoneNumbers.stream().map( v -> v.getValue() ).collect( Collectors.joining( ", " ) );
      if( !StringFunctions.isEmpty( phone ) ) {
        data.put( UsersAndGroups.FIELD_TELEPHONE, phone );
      }
    }
    // TODO(scim) add addresses to data

    data.put( FIELD_USERNAME, userName );
    return data;
  }

  private UserResource() {}

}
