/*
 * Builds the schema description of one attribute by reflecting over a Java field and its
 * ScimAttribute annotation. The static from reads the field name and type and copies the
 * annotation's settings. It splits the annotation's canonical value and reference type strings
 * into lists. For complex fields it recurses into the declared fields of the field's type to fill
 * sub-attributes, and any list that would be empty is left null instead. The returned setting is
 * stored as a string and turned back into a Returned value by getReturned.
 */
package com.inet.plugin.scim.webapi.data.schema;

import com.inet.annotations.JsonData;
import com.inet.annotations.JsonExcludeNull;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.scim.webapi.annotations.ScimAttribute;
import com.inet.plugin.scim.webapi.data.base.SCIMMultiValue;
import com.inet.plugin.scim.webapi.data.base.types.AttributeType;
import com.inet.plugin.scim.webapi.data.base.types.Mutability;
import com.inet.plugin.scim.webapi.data.base.types.Returned;
import com.inet.plugin.scim.webapi.data.base.types.Uniqueness;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A SchemaAttribute which is used for the SchemaDataResponse
 */
@JsonData
public class SchemaAttribute {

    @ScimAttribute(description = "The attribute's name")
    private String name;

    @ScimAttribute(description = "The attribute's description")
    private String description;

    @ScimAttribute(description = "The attribute's data type")
    private String type;

    @JsonExcludeNull
    @ScimAttribute(description = "Sub-attributes of the attribute", required = false, multiValued = true)
    private List<SchemaAttribute> subAttributes;

    @ScimAttribute(description = "Indicates if the attribute is multi-valued")
    private boolean multiValued;

    @ScimAttribute(description = "Indicates if the attribute is required")
    private boolean required;

    @JsonExcludeNull
    @ScimAttribute(description = "A list of canonical values for the attribute", required = false, multiValued = true)
    private List<String> canonicalValues;

    @ScimAttribute(description = "Indicates if the attribute is case exact")
    private boolean caseExact;

    @ScimAttribute(description = "The mutability of the attribute")
    private Mutability mutability;

    /**
     * Holds the string form of the annotation's Returned value, and is null when the field carries
     * no ScimAttribute annotation.
     */
    @ScimAttribute(description = "The returnability of the attribute")
    private String returned;

    @ScimAttribute(description = "The uniqueness of the attribute")
    private Uniqueness uniqueness;

    @JsonExcludeNull
    @ScimAttribute(description = "A list of reference types for the attribute", required = false, multiValued = true)
    private List<@Nonnull SCIMMultiValue> referenceTypes;

    /**
     * Gets the attribute's name
     * 
     * @return the attribute's name
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the returned attribute data as a Returned object
     *
     * @return the returned attribute data as a Returned Enum
     */
    public Returned getReturned() {
        // Converts the stored string back with Returned.fromString, reversing the toString done in
        // from.
        return Returned.fromString(returned);
    }

    /**
     * Get the SchemaAttributes
     * 
     * @return the SchemaAttributes
     */
    public @Nullable List<SchemaAttribute> getSubAttributes() {
        return subAttributes;
    }
    
    /**
     * Creates a new SchemaAttribute from the given field
     *
     * @param field The field to create the attribute from
     * @return a new SchemaAttribute corresponding to the field
     */
    public static SchemaAttribute from(Field field) {
        SchemaAttribute schemaAttribute = new SchemaAttribute();
        schemaAttribute.name = field.getName();
        AttributeType attType = AttributeType.fromField(field);
        schemaAttribute.type = attType.toString();

        ScimAttribute attribute = field.getAnnotation(ScimAttribute.class);
        // Without the annotation only name and type are filled, and description, the flags and the
        // lists keep their defaults of null or false.
        if (attribute == null) {
            return schemaAttribute;
        }

        schemaAttribute.description = attribute.description();
        schemaAttribute.multiValued = attribute.multiValued();

        schemaAttribute.mutability = attribute.mutability();
        schemaAttribute.uniqueness = attribute.uniqueness();

        schemaAttribute.required = attribute.required();
        schemaAttribute.returned = attribute.returned().toString();

        // The annotation string is split at each semicolon, comma or whitespace character, so 'a,
        // b' yields 'a', '' and 'b', and the empty piece is removed next. The pieces are copied
        // into an ArrayList because List.of is immutable and removeIf would throw on it.
        List<String> values = new ArrayList<>(List.of(attribute.canonicalValues().split("[;,\\s]")));
        values.removeIf(e -> StringFunctions.isEmpty(e));
        // Only a non-empty list is stored, so an annotation without canonical values leaves the
        // field null.
        if (values.size() > 0) {
            schemaAttribute.canonicalValues = values;
        }

        // Reference types use the same separators, and each remaining token becomes its own
        // SCIMMultiValue. They are read only for Reference attributes, so a referenceTypes setting
        // on any other type is ignored.
        if (AttributeType.Reference == attType) {
            var references = List.of(attribute.referenceTypes().split("[;,\\s]")).stream()
                   .filter(r -> !StringFunctions.isEmpty(r)).map(r -> new SCIMMultiValue(r))
                   .collect(Collectors.toList());
            if (references.size() > 0) {
                schemaAttribute.referenceTypes = references;
            }
        }

        // add the field information here
        else if (AttributeType.Complex == attType) {
            // A freshly created object has no sub-attributes yet, so this always creates the list.
            if (schemaAttribute.subAttributes == null) {
                schemaAttribute.subAttributes = new ArrayList<>();
            }
            // Each instance field declared directly on the field's type becomes a sub-attribute by
            // recursing into from. Inherited fields of that type are not visited, and transient or
            // static ones are skipped.
            for (final var field1 : field.getType().getDeclaredFields()) {
                if (Modifier.isTransient(field1.getModifiers()) || Modifier.isStatic(field1.getModifiers())) {
                    continue;
                }
                schemaAttribute.subAttributes.add(from(field1));
            }
            schemaAttribute.subAttributes.removeIf(e -> e == null);
            // A complex type with no usable fields ends up with null rather than an empty list.
            if (schemaAttribute.subAttributes.isEmpty()) {
                schemaAttribute.subAttributes = null;
            }
        }

        return schemaAttribute;
    }
}
