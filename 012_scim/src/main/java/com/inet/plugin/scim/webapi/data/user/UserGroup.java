package com.inet.plugin.scim.webapi.data.user;

import com.inet.annotations.JsonData;
import com.inet.plugin.scim.webapi.annotations.ScimAttribute;
import com.inet.plugin.scim.webapi.data.base.types.Returned;
import com.inet.plugin.scim.webapi.data.group.GroupResource;
import com.inet.usersandgroups.api.groups.UserGroupInfo;

/**
 * A SCIM {@link UserResource} group
 */
@JsonData
public class UserGroup {

    @ScimAttribute(description = "Unique identifier for the UserGroup", returned = Returned.Always)
    private String id;

    @ScimAttribute(description = "A URI that points to the resource", referenceTypes = "external")
    private String $ref;

    /**
     * Constructor used for creating a group from a UserGroupInfo
     */
    private UserGroup() {
        // empty constructor used for static constructor from
    }

    /**
     * Creates a new UserGroup from a UserGroupInfo. This creates a minimal representation of the Group
     * 
     * @param g the group to create
     * @return a new UserGroup using the received {@link UserGroupInfo}
     */
    public static UserGroup from(UserGroupInfo g) {
        UserGroup ug = new UserGroup();
        ug.id = g.getID().toString();
        ug.$ref = GroupResource.minimal(g).getMeta().getLocation();
        return ug;
    }
}
