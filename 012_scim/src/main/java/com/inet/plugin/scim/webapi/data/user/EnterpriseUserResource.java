/*
 * Maps the enterprise extension of a SCIM user to and from a user account. fromUser reads the cost
 * centre, location, department, room and extra user fields into the resource. getMutableUserData
 * writes the same values back into a MutableUserData. Both do their work in an Executable handed
 * to runIfPluginLoaded for the helpdesk plugin, so fields that are not filled there stay null. The
 * SCIM names map to differently named account fields: organization to the location and division to
 * the room.
 */
package com.inet.plugin.scim.webapi.data.user;

import com.inet.annotations.JsonData;
import com.inet.annotations.JsonExcludeNull;
import com.inet.helpdesk.core.ticketmanager.fields.location.LocationManager;
import com.inet.helpdesk.core.ticketmanager.fields.location.LocationVO;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.plugin.Executable;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.scim.webapi.ScimUtils;
import com.inet.plugin.scim.webapi.annotations.ScimAttribute;
import com.inet.plugin.scim.webapi.annotations.ScimSchema;
import com.inet.plugin.scim.webapi.annotations.ScimSchemaExtension;
import com.inet.plugin.scim.webapi.data.base.SCIMMultiValue;
import com.inet.plugin.scim.webapi.data.base.SCIMSchema;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;

import java.util.Map;

/**
 * Resource Object storing the enterprise extension data of a user. The data is only read and written if the
 * helpdesk plugin is loaded.
 */
@JsonData
@ScimSchema(//
        name = "EnterpriseUser",
        schema = EnterpriseUserResource.SCHEMA //
)
@ScimSchemaExtension
public class EnterpriseUserResource extends SCIMSchema implements MutableUserDataSource {

    /**
     * The schema identifier
     */
    public static final String SCHEMA = "urn:ietf:params:scim:schemas:extension:enterprise:2.0:User";

    @JsonExcludeNull
    @ScimAttribute(description = "Numeric or alphanumeric identifier assigned to a person, "
            + "typically based on order of hire or association with an organization", required = false)
    private String employeeNumber;

    @JsonExcludeNull
    @ScimAttribute(description = "Identifies the name of a cost center", required = false)
    private String costCenter;

    @JsonExcludeNull
    @ScimAttribute(description = "Identifies the name of an organization", required = false)
    private String organization;

    @JsonExcludeNull
    @ScimAttribute(description = "Identifies the name of a division", required = false)
    private String division;

    @JsonExcludeNull
    @ScimAttribute(description = "Identifies the name of a department", required = false)
    private String department;

    @JsonExcludeNull
    @ScimAttribute(description = "The user's manager", required = false)
    private SCIMMultiValue manager;

    /**
     * Extra user fields keyed by internal field key, read with
     * UserResourceHelper.getExtraUserFields and written back through putAllFields.
     */
    @JsonExcludeNull
    @ScimAttribute(description = "Additional HelpDesk user fields by internal field key", required = false)
    private Map<String, Object> fields;

    /**
     * Constructor used by the static constructor fromUser
     */
    private EnterpriseUserResource() {
        // empty constructor used for static constructor fromUser
    }

    /**
     * Creates a new {@link EnterpriseUserResource} from a user.
     * 
     * @param account the user account to create the resource for
     * @return a new {@link EnterpriseUserResource} from the received account
     */
    public static EnterpriseUserResource fromUser(UserAccount account) {
        // The resource is returned even when nothing fills it, in which case every field is null.
        EnterpriseUserResource res = new EnterpriseUserResource();
        ServerPluginManager.getInstance().runIfPluginLoaded("helpdesk", () -> new Executable() {

            @Override
            public void execute() {
                // The casts to String throw a ClassCastException if the account stores a value of
                // another type under these fields.
                res.costCenter = ScimUtils.emptyToNull((String)account.getValue(HDUsersAndGroups.FIELD_COST_CENTRE));
                // The location id is resolved through LocationManager, and when no location is
                // found organization stays null rather than holding the raw id.
                LocationVO vo = LocationManager.getInstance().get(account.getValue(HDUsersAndGroups.FIELD_LOCATION_ID));
                res.organization = vo == null ? null : ScimUtils.emptyToNull(vo.getDisplayValue());
                res.department = ScimUtils.emptyToNull((String)account.getValue(UsersAndGroups.getFieldByKey("department")));
                res.division = ScimUtils.emptyToNull((String)account.getValue(HDUsersAndGroups.FIELD_ROOM));
                res.fields = UserResourceHelper.getExtraUserFields(account);
            }
        });
        return res;
    }

    @Override
    public MutableUserData getMutableUserData() {
        // Starts empty, so only the values written inside the callback end up in the result.
        MutableUserData userData = new MutableUserData();
        ServerPluginManager.getInstance().runIfPluginLoaded("helpdesk", () -> new Executable() {

            @Override
            public void execute() {
                ScimUtils.putIfNotNull(userData, HDUsersAndGroups.FIELD_COST_CENTRE, costCenter);
                // Organization goes through UserResourceHelper.setLocation instead of a direct
                // put, as the counterpart of reading it from the location's display value in
                // fromUser.
                UserResourceHelper.setLocation(userData, organization);
                ScimUtils.putIfNotNull(userData, UsersAndGroups.getFieldByKey("department"), department);
                ScimUtils.putIfNotNull(userData, HDUsersAndGroups.FIELD_ROOM, division);

                // The free-form field map is applied after the named attributes.
                UserResourceHelper.putAllFields(userData, fields);
            }
        });
        return userData;
    }
}
