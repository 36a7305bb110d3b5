package com.inet.plugin.scim.webapi.data.group;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;
import com.inet.plugin.scim.webapi.annotations.ScimAttribute;
import com.inet.plugin.scim.webapi.annotations.ScimSchema;
import com.inet.plugin.scim.webapi.data.base.SCIMMeta;
import com.inet.plugin.scim.webapi.data.base.SCIMMultiValue;
import com.inet.plugin.scim.webapi.data.base.SCIMSchema;
import com.inet.plugin.scim.webapi.data.user.UserResource;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * The Group is used to create and manage groups of resources such as Users
 */
@ScimSchema( description = "User Groups",
             name = "Group",
             schema = "urn:ietf:params:scim:schemas:core:2.0:Group",
             endpoint = "/Groups" )
@JsonData
public class GroupResource extends SCIMSchema.SCIMBasicAttributes
{
  @ScimAttribute( description = "A human-readable name for the Group.",
                  required = true )
  private String displayName;

  /**
   * Starts as an empty list, so a resource built by minimal has no members rather than null.
   */
  @ScimAttribute( description = "A list of members of the Group.",
                  multiValued = true )
  private List<SCIMMultiValue> members = new ArrayList<SCIMMultiValue>();

  /**
   * Private, so instances come only from minimal or from.
   */
  private GroupResource()
  {
  }

  /**
   * Create a GroupResource without members
   * 
   * @param group the UserGroupInfo
   * @return a GroupResource
   */
  @Nonnull
  public static GroupResource minimal( @Nonnull UserGroupInfo group )
  {
    GroupResource groupResource = new GroupResource();
    // The meta is changed in place on the new resource rather than built separately.
    SCIMMeta meta = groupResource.getMeta();
    meta.addLocationId( group.getID().toString() );
    meta.setLastModified( group.getLastModified() );

    // id and externalId both take the group GUID string, so they are always equal.
    groupResource.id = group.getID().toString();
    groupResource.displayName = group.getDisplayName();

    // the externalId mirrors the internal id
    groupResource.externalId = groupResource.id;

    return groupResource;
  }

  /**
   * Create a GroupResource including its members
   * 
   * @param group the UserGroupInfo
   * @return a GroupResource
   */
  @Nonnull
  public static GroupResource from( @Nonnull UserGroupInfo group )
  {
    // Builds on minimal, so id, externalId and meta match it. Only the members are added here.
    GroupResource resource = minimal( group );
    UserManager manager = UserManager.getInstance();

    // Each member id is resolved through UserManager. A UserResource is built only to take its
    // meta location as the member reference.
    for( GUID memberId : (Set<GUID>)group.getMemberIDs() )
    {
      UserAccount memberAccount = manager.getUserAccount( memberId );
      SCIMMeta meta = UserResource.fromUser( memberAccount ).getMeta();
      resource.members.add( new SCIMMultiValue( memberAccount.getID().toString(), memberAccount.getDisplayName(), meta.getLocation() ) );
    }

    return resource;
  }

  /**
   * A human-readable name for the Group.
   * 
   * @return displayName
   */
  public String getDisplayName()
  {
    return displayName;
  }

  /**
   * A list of members of the Group.
   * 
   * @return members
   */
  public List<SCIMMultiValue> getMembers()
  {
    // Returns the list itself, not a copy, so changes made by callers alter this resource.
    return members;
  }
}
