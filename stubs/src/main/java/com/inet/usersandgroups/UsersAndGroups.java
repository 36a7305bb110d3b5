package com.inet.usersandgroups;

import java.util.List;

import com.inet.permissions.Permission;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.ui.fields.user.UserFieldDefinition;

/**
 * Stand-in for the host's users and groups: the fields and permissions it defines.
 */
public class UsersAndGroups {

    /** Permission to manage users and groups */
    public static final Permission PERMISSION_USERS_AND_GROUPS_MANAGER_ADMIN = Permission.valueOfExistingOrCreate( "usersandgroupsmanager" );

    public static final UserField<String> FIELD_EMAIL = new UserField<>( "email" );

    public static final UserField<String> FIELD_FIRSTNAME = new UserField<>( "firstname" );

    public static final UserField<String> FIELD_LASTNAME = new UserField<>( "lastname" );

    public static final UserField<String> FIELD_TELEPHONE = new UserField<>( "telephone" );

    public static final UserField<String> FIELD_DEPARTMENT = new UserField<>( "department" );

    /** The type of plain user groups */
    public static final com.inet.usersandgroups.api.groups.GroupType GROUPTYPE_STANDARD = new com.inet.usersandgroups.api.groups.GroupType( "standard" );

    /** The fields of user accounts */
    public static final List<UserField<?>> FIELDS = List.of( FIELD_EMAIL, FIELD_FIRSTNAME, FIELD_LASTNAME, FIELD_TELEPHONE, FIELD_DEPARTMENT );

    /** @return the user field of the key, null if unknown */
    @SuppressWarnings( "unchecked" )
    public static <T> UserField<T> getFieldByKey( String key ) {
        return (UserField<T>)FIELDS.stream().filter( field -> field.getKey().equals( key ) ).findFirst().orElse( null );
    }

    /** @return the display definition of the field, null if it has none */
    public static UserFieldDefinition getUserFieldDefinitionByKey( String key ) {
        return null;
    }
}
