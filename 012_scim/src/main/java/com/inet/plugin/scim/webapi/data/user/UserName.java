/*
 * Maps a user's name between a user account and the SCIM name object. from fills given name,
 * family name and the formatted display name from the account, leaving middle name and the
 * honorific parts null. getMutableUserData writes only the given and family names back.
 */
package com.inet.plugin.scim.webapi.data.user;

import com.inet.annotations.JsonData;
import com.inet.annotations.JsonExcludeNull;
import com.inet.plugin.scim.webapi.ScimUtils;
import com.inet.plugin.scim.webapi.annotations.ScimAttribute;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;

/**
 * The {@link UserResource} name
 */
@JsonData
public class UserName implements MutableUserDataSource {

    @JsonExcludeNull
    @ScimAttribute(description = "The full name, including all middle names, titles, "
            + "and suffixes as appropriate, formatted for display", required = false)
    private String formatted;

    @JsonExcludeNull
    @ScimAttribute(description = "The family name of the User, or last name in most Western languages", required = false)
    private String familyName;

    @JsonExcludeNull
    @ScimAttribute(description = "The family given of the User, or first name in most Western languages", required = false)
    private String givenName;

    @JsonExcludeNull
    @ScimAttribute(description = "The middle name(s) of the User", required = false)
    private String middleName;

    @JsonExcludeNull
    @ScimAttribute(description = "The honorific prefix(es) of the User, or title in most Western languages", required = false)
    private String honorificPrefix;

    @JsonExcludeNull
    @ScimAttribute(description = "The honorific suffix(es) of the User, or suffix in most Western languages", required = false)
    private String honorificSuffix;

    /**
     * Constructor used by the static constructor from
     */
    private UserName() {
        // empty constructor used for static constructor from
    }

    /**
     * Creates a new {@link UserName} object
     *
     * @param account to get the data from
     * @return the UserName object with the data filled
     */
    public static UserName from(UserAccount account) {
        UserName userName = new UserName();
        // Empty names are turned into null by emptyToNull. The casts throw a ClassCastException if
        // the account holds a non-string value in these fields.
        userName.givenName = ScimUtils.emptyToNull((String)account.getValue(UsersAndGroups.FIELD_FIRSTNAME));
        userName.familyName = ScimUtils.emptyToNull((String)account.getValue(UsersAndGroups.FIELD_LASTNAME));

        // formatted comes from the account's display name, not from joining given and family name.
        userName.formatted = ScimUtils.emptyToNull(account.getDisplayName());
        return userName;
    }

    @Override
    public MutableUserData getMutableUserData() {
        // Only given and family name are passed on, so formatted, middle name and the honorific
        // parts set on this object never reach the account through this method.
        MutableUserData data = new MutableUserData();
        ScimUtils.putIfNotNull(data, UsersAndGroups.FIELD_FIRSTNAME, givenName);
        ScimUtils.putIfNotNull(data, UsersAndGroups.FIELD_LASTNAME, familyName);
        
        return data;
    }
}
