/*
 * Derives a single SCIM work address for a user by scanning every user field whose key looks like
 * an address component. from normalizes each key and matches it by substring against token lists
 * in a fixed order. It keeps the first value found for each component, with normalize, isAnyMatch
 * and appendAddressPart as helpers. If no formatted address field exists, one is composed from the
 * components. When nothing at all was found the method returns null instead of an empty address.
 */
package com.inet.plugin.scim.webapi.data.user;

import com.inet.annotations.JsonData;
import com.inet.annotations.JsonExcludeNull;
import com.inet.plugin.scim.webapi.ScimUtils;
import com.inet.plugin.scim.webapi.annotations.ScimAttribute;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.List;

import javax.annotation.Nullable;

/**
 * A SCIM {@link UserResource} address
 */
@JsonData
public class UserAddress {

    @JsonExcludeNull
    @ScimAttribute(description = "A label indicating the attribute's function", required = false)
    private String type;

    @JsonExcludeNull
    @ScimAttribute(description = "The full mailing address, formatted for display or use with a mailing label", required = false)
    private String formatted;

    @JsonExcludeNull
    @ScimAttribute(description = "The full street address component, which may include house number, street name, etc.", required = false)
    private String streetAddress;

    @JsonExcludeNull
    @ScimAttribute(description = "The city or locality component", required = false)
    private String locality;

    @JsonExcludeNull
    @ScimAttribute(description = "The state or region component", required = false)
    private String region;

    @JsonExcludeNull
    @ScimAttribute(description = "The postal code component", required = false)
    private String postalCode;

    @JsonExcludeNull
    @ScimAttribute(description = "The country name component", required = false)
    private String country;

    @JsonExcludeNull
    @ScimAttribute(description = "A Boolean value indicating the 'primary' or preferred attribute value", required = false)
    private Boolean primary;

    /**
     * Constructor used for an empty address that will be filled
     */
    private UserAddress() {
        // empty constructor used for static constructor from
    }

    /**
     * Creates a new UserAddress, if any address data is available
     *
     * @param account user account
     * @return new UserAddress for the account or null if no address data is available
     */
    public static @Nullable UserAddress from(UserAccount account) {
        UserAddress address = new UserAddress();
        List<UserField> fields = UserManager.getAllFields();
        if (fields != null) {
            for (UserField field : fields) {
                // Fields without a key cannot be matched, and values that are null or that
                // emptyToNull turns into null contribute nothing.
                if (field == null || field.getKey() == null) {
                    continue;
                }
                Object value = account.getValue(field);
                String stringValue = value == null ? null : ScimUtils.emptyToNull(String.valueOf(value));
                if (stringValue == null) {
                    continue;
                }
                // Keys are compared in normalized form, so a key such as 'Postal_Code' becomes
                // 'postalcode' and is found by the 'postal' token.
                String key = normalize(field.getKey());
                // The checks run in this order and the first match wins, and each component keeps
                // the first value it receives. For example, a second field keyed 'postaladdress'
                // no longer fits the filled formatted slot and falls through to streetAddress,
                // because it contains 'address'.
                if (address.formatted == null && isAnyMatch(key, "fulladdress", "postaladdress", "mailingaddress")) {
                    address.formatted = stringValue;
                } else if (address.streetAddress == null && isAnyMatch(key, "street", "strasse", "addressline", "address")) {
                    address.streetAddress = stringValue;
                } else if (address.locality == null && isAnyMatch(key, "city", "locality", "town", "ort")) {
                    address.locality = stringValue;
                } else if (address.region == null && isAnyMatch(key, "state", "region", "province", "bundesland")) {
                    address.region = stringValue;
                } else if (address.postalCode == null && isAnyMatch(key, "postal", "zipcode", "zip", "plz")) {
                    address.postalCode = stringValue;
                } else if (address.country == null && isAnyMatch(key, "country", "land")) {
                    address.country = stringValue;
                }
            }
        }
        // Composes formatted from the components in street, locality, region, postal code, country
        // order. For example, street 'A' and country 'B' give 'A, B'.
        if (address.formatted == null) {
            StringBuilder builder = new StringBuilder();
            appendAddressPart(builder, address.streetAddress);
            appendAddressPart(builder, address.locality);
            appendAddressPart(builder, address.region);
            appendAddressPart(builder, address.postalCode);
            appendAddressPart(builder, address.country);
            address.formatted = builder.length() > 0 ? builder.toString() : null;
        }
        // An account with no address data yields null, so callers must handle a missing address.
        if (address.formatted == null && address.streetAddress == null && address.locality == null
                && address.region == null && address.postalCode == null && address.country == null) {
            return null;
        }
        // Every returned address is labelled 'work' and marked primary.
        address.type = "work";
        address.primary = Boolean.TRUE;
        return address;
    }

    private static String normalize(String key) {
        // Lowercases the key and removes every character outside a-z and 0-9. The lowercasing uses
        // the default locale.
        return key.toLowerCase().replaceAll("[^a-z0-9]", "");
    }

    /**
     * A substring test rather than equality, which lets a short token such as 'zip' match longer
     * keys.
     */
    private static boolean isAnyMatch(String key, String... tokens) {
        for (String token : tokens) {
            if (key.contains(token)) {
                return true;
            }
        }
        return false;
    }

    private static void appendAddressPart(StringBuilder builder, String part) {
        // Null or blank parts are skipped, so no empty segment or doubled separator appears.
        if (part == null || part.isBlank()) {
            return;
        }
        if (builder.length() > 0) {
            builder.append(", ");
        }
        builder.append(part);
    }
}
