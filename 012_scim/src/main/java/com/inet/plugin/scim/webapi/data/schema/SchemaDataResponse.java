package com.inet.plugin.scim.webapi.data.schema;

import com.inet.annotations.JsonData;
import com.inet.annotations.JsonExcludeNull;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.scim.webapi.annotations.ScimAttribute;
import com.inet.plugin.scim.webapi.annotations.ScimSchema;
import com.inet.plugin.scim.webapi.data.base.SCIMSchema;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * An entry of the schemas endpoint
 */
@ScimSchema(name = "Schema", //
        schema = SchemaDataResponse.SCIM_IDENTIFIER,//
        description = "Schema definition", //
        endpoint = "/Schemas"//
)
@JsonData
public class SchemaDataResponse extends SCIMSchema.SCIMBasicAttributes {

    /**
     * The schema's identifier
     */
    final static String SCIM_IDENTIFIER = "urn:ietf:params:scim:schemas:core:2.0:Schema";

    @JsonExcludeNull
    @ScimAttribute(description = "The schema's name", required = false)
    private String name;

    @JsonExcludeNull
    @ScimAttribute(description = "The schema's description", required = false)
    private String description;

    @ScimAttribute(description = "A list of attributes for the schema", multiValued = true)
    private List<SchemaAttribute> attributes = new ArrayList<>();

    @ScimAttribute(description = "A list of schemas suported", multiValued = true)
    private List<String> schemas = List.of(SCIM_IDENTIFIER);

    /**
     * Returns the schema's identifier
     * 
     * @return the schema's identifier
     */
    public String getId() {
        return id;
    }

    /**
     * Returns the attributes
     *
     * @return the attributes
     */
    public List<SchemaAttribute> getAttributes() {
        return attributes;
    }

    /**
     * Creates a new Schemas entry from the given class
     *
     * @param clazz The class to create the entry from
     * @return the new SchemaDataResponse for the class
     */
    public static SchemaDataResponse from(Class<? extends SCIMSchema> clazz) {
        final var schemas = new SchemaDataResponse();

        final var schemaAnnotation = SCIMSchema.getSCIMSchemaForClass(clazz);
        schemas.id = schemaAnnotation.schema();
        schemas.name = StringFunctions.isEmpty(schemaAnnotation.name()) ? null : schemaAnnotation.name();
        schemas.description = StringFunctions.isEmpty(schemaAnnotation
                .description()) ? null : schemaAnnotation.description();

        schemas.getMeta().updateLocation(schemas.getScimSchema().endpoint() + "/" + schemaAnnotation.schema());

        final var fields = getAllFields(clazz);

        for (final var field : fields) {
            final var sa = SchemaAttribute.from(field);
            schemas.attributes.add(sa);
        }

        schemas.attributes.removeIf(e -> e == null);

        return schemas;
    }

    /**
     * Gets all fields from a class and its superclass, if the superclass is also of the {@link SCIMSchema} type
     *
     * @param clazz The class to get the fields from
     * @return a list[field] of all fields of the class and its superclass and supersuperclass and so on
     */
    public static List<Field> getAllFields(Class<? extends SCIMSchema> clazz) {
        List<Field> fields = new ArrayList<>();
        while (clazz != null) {
            for (final var field : clazz.getDeclaredFields()) {
                if (Modifier.isTransient(field.getModifiers()) || Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                fields.add(field);
            }

            final var clazzParent = clazz.getSuperclass();
            clazz = clazzParent != null && SCIMSchema.class.isAssignableFrom(clazzParent) ? (Class<? extends SCIMSchema>) clazz
                    .getSuperclass()
                    : null;
        }
        return fields;
    }
}
