/*
 * Helpers for moving extra user data between SCIM requests and user accounts. getExtraUserFields
 * collects the account values not already covered by core User attributes. putAllFields and
 * putField write client values back; each value is converted through the field's display-value
 * parser or field type, then passed through the field's getValidOrDefaultValue. getHelpdeskKey
 * maps a few enterprise attribute names to help desk field keys, and setLocation turns a location
 * name into a location ID, creating the location when none matches. All members are static and
 * share only the two fixed key sets.
 */
package com.inet.plugin.scim.webapi.data.user;

import com.inet.field.Field;
import com.inet.helpdesk.core.ticketmanager.fields.location.LocationManager;
import com.inet.helpdesk.core.ticketmanager.fields.location.LocationVO;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.http.ClientMessageException;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.ui.fields.user.UserFieldDefinition;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class UserResourceHelper
{
  /**
   * Keys that dedicated User attributes already carry (name parts, email, telephone, userName), so
   * they are not repeated among the extra fields.
   */
  private static final Set<String> EXCLUDED_FIELD_KEYS = Set.of( UsersAndGroups.FIELD_FIRSTNAME.getKey(), UsersAndGroups.FIELD_LASTNAME.getKey(),
                                                                 UsersAndGroups.FIELD_EMAIL.getKey(), UsersAndGroups.FIELD_TELEPHONE.getKey(),
                                                                 UserResource.FIELD_USERNAME.getKey() );

  private static final Set<String> IMPORT_ONLY_FIELD_KEYS = Set.of( HDUsersAndGroups.FIELD_IMPORT_NAME.getKey() );

  public static @Nullable String getHelpdeskKey( @Nonnull String enterpriseKey )
  {
    // Matching ignores case, so "CostCenter" gives the cost centre key. "division" maps to the
    // room field, "department" to the literal key "department", and every other name to null.
    return switch( enterpriseKey.toLowerCase() )
    {
      case "costcenter" -> HDUsersAndGroups.FIELD_COST_CENTRE.getKey();
      case "department" -> "department";
      case "division" -> HDUsersAndGroups.FIELD_ROOM.getKey();

      default -> null;
    };
  }

  public static void setLocation( @Nonnull MutableUserData data, @Nullable String locationName )
  {
    // A null or blank name resets the location ID to the field's default instead of leaving it
    // unchanged.
    if( locationName == null || locationName.isBlank() )
    {
      data.put( HDUsersAndGroups.FIELD_LOCATION_ID, HDUsersAndGroups.FIELD_LOCATION_ID.getDefaultValue() );
      return;
    }

    LocationVO location = LocationManager.getInstance().getByDisplayName( locationName, false );
    if( location == null )
    {
      try
      {
        // When no location has this display name, a new one with ID -1 and only the name set is
        // added, then read back by the ID that add returned.
        int id = LocationManager.getInstance().add( new LocationVO( -1, locationName, null, null, null, 0, false ) );
        location = LocationManager.getInstance().get( id );
      }
      catch( SQLException e )
      {
        // Database failures reach the client as a ClientMessageException naming the location.
        throw new ClientMessageException( "Could not resolve organization/location '" + locationName + "'." );
      }
    }
    // If the read-back returns null, the location ID in data is left untouched.
    if( location != null )
    {
      data.putValidOrDefaultValueLazily( HDUsersAndGroups.FIELD_LOCATION_ID, location.getId() );
    }
  }

  public static @Nonnull Map<String, Object> getExtraUserFields( @Nonnull UserAccount userAccount )
  {
    List<UserField> allFields = UserManager.getAllFields();
    if( allFields == null || allFields.isEmpty() )
    {
      return Collections.emptyMap();
    }

    // A LinkedHashMap keeps the order of UserManager.getAllFields in the result.
    Map<String, Object> result = new LinkedHashMap<>();

    for( UserField field : allFields )
    {
      if( field == null )
      {
        continue;
      }

      String key = field.getKey();
      if( key == null || EXCLUDED_FIELD_KEYS.contains( key ) || IMPORT_ONLY_FIELD_KEYS.contains( key ) )
      {
        continue;
      }

      // Fields without a value on this account are omitted rather than reported as null.
      Object value = userAccount.getValue( field );
      if( value == null )
      {
        continue;
      }

      result.put( key, value );
    }

    // When nothing qualifies, callers get Collections.emptyMap, so they must not modify the
    // result.
    return result.isEmpty() ? Collections.emptyMap() : result;
  }

  public static void putAllFields( @Nonnull MutableUserData data, @Nullable Map<String, Object> values )
  {
    if( values == null || values.isEmpty() )
    {
      return;
    }

    for( Map.Entry<String, Object> entry : values.entrySet() )
    {
      // Entries are written in map order. An unknown key throws at its own entry, after the
      // earlier entries are already in data.
      putField( data, entry.getKey(), entry.getValue() );
    }
  }

  public static void putField( @Nonnull MutableUserData data, @Nonnull String key, @Nullable Object value )
  {
    // The key must name a registered field; otherwise the request fails with a client message.
    UserField field = UserManager.getInstance().getField( key );
    if( field == null )
    {
      throw new ClientMessageException( "Unsupported user field '" + key + "'." );
    }

    data.put( field, field.getValidOrDefaultValue( convertFieldValue( field, value ), null ) );
  }

  private static @Nullable Object convertFieldValue( @Nonnull UserField<Object> field, @Nullable Object value )
  {
    if( value == null )
    {
      return null;
    }

    if( value instanceof Map )
    {
      // A SCIM complex value is reduced to its "value" entry and converted recursively; for
      // example, {"value":"3","display":"x"} converts "3". A map without a "value" entry is
      // returned as is.
      Object mapValue = new HashMap<String, Object>( (Map<String, Object>)value ).get( "value" );
      if( mapValue != null )
      {
        return convertFieldValue( field, mapValue );
      }
      return value;
    }

    if( value instanceof String )
    {
      // TODO(scim) need extra scim flag for fields (with custom converter?)
      String stringValue = (String)value;
      // Strings first go through the field definition's display-value parser. A null result or an
      // UnsupportedOperationException falls through to the field type's valueOf, and if that
      // throws, the original string is kept.
      UserFieldDefinition userFieldDefinition = UsersAndGroups.getUserFieldDefinitionByKey( field.getKey() );
      if( userFieldDefinition != null )
      {
        try
        {
          Object converted = userFieldDefinition.valueFromDisplayValue( stringValue );
          if( converted != null )
          {
            return converted;
          }
        }
        catch( UnsupportedOperationException ignore )
        {
          // do nothing
        }
      }

      Field<Object> objectField = field;
      if( objectField.getFieldType() != null )
      {
        try
        {
          return objectField.getFieldType().valueOf( stringValue );
        }
        catch( RuntimeException ignore )
        {
          return value;
        }
      }
    }

    // Non-string values, and strings for fields without a field type, are returned unchanged.
    return value;
  }

}
