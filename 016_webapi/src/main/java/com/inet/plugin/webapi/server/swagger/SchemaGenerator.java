package com.inet.plugin.webapi.server.swagger;

import com.inet.id.GUID;
import com.inet.lib.json.ClassWrapper;
import com.inet.lib.json.DeclaredField;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.webapi.WebAPICoreServerPlugin;
import com.inet.plugin.webapi.api.annotation.Description;

import io.swagger.v3.oas.models.Components;
import io.swagger.v3.oas.models.media.ArraySchema;
import io.swagger.v3.oas.models.media.BooleanSchema;
import io.swagger.v3.oas.models.media.ByteArraySchema;
import io.swagger.v3.oas.models.media.IntegerSchema;
import io.swagger.v3.oas.models.media.MapSchema;
import io.swagger.v3.oas.models.media.NumberSchema;
import io.swagger.v3.oas.models.media.ObjectSchema;
import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.oas.models.media.StringSchema;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Class to create a Schema for an given class. The class can be primitive, an {@link Instant}, an {@link Array}, a
 * {@link Collection} or a {@link Map}. These default types are handled differently with custom code. All other Java
 * classes are handled automatically by Reflection.<br>
 */
public class SchemaGenerator {

  @Nonnull
  private Components components;

  private SchemaGenerator(@Nonnull Components components) {
    this.components = components;
  }

  /**
   * Create a new {@link SchemaGenerator} instance.
   *
   * @param components the components, that store Swagger relevant data
   * @return a SchemaGenerator
   */
  public static SchemaGenerator create(@Nonnull Components components) {
    return new SchemaGenerator(components);
  }

  /**
   * Create a AbstractSchema for the given type
   *
   * @param resolveType The type to create the schema for a class (not generic).
   * @return the generated schema or null
   */
  @Nullable
  public Schema<?> toSchema(@Nullable Type resolveType) {
    return resolveSchema(resolveType, null);
  }

  /**
   * Create a AbstractSchema for the given type
   *
   * @param resolveType The type that needs to be resolved
   * @param owner the owner of the resolveType, can be null
   * @return the generated schema or null
   */
  private @Nullable Schema<?> resolveSchema(@Nullable Type resolveType, @Nullable Type owner) {
    // A null type yields a null schema, so callers get no items or property for it. Instant is
    // matched here, before wrapping, and maps to an ISO date-time string.
    if (resolveType == null) {
      return null;
    } else if (resolveType == Instant.class) {
      return new StringSchema().format("date-time");
    } else {
      ClassWrapper type = ClassWrapper.getWrapper(resolveType, owner);
      Schema<?> schema = buildSchema(type);
      if (schema == null) {
        return null;
      }
      return schema;
    }
  }

  private boolean hasSchema(@Nonnull ClassWrapper type) {
    String name = type.getClazz().getName();
    // The schema map of Components can be null until the first addSchemas call. An empty map then
    // means "not registered yet".
    return Objects.requireNonNullElse(this.components.getSchemas(), new HashMap<>())
                  .containsKey(sanitizeName(name));
  }

  private static String schemaRef(@Nonnull ClassWrapper wrapper) {
    return schemaRefFor(wrapper.getClazz());
  }

  /**
   * Returns the schema JSON pointer for the given class. This is the same reference used internally and must be used
   * by external code that references the schema model.
   *
   * @param clazz the class of the schema
   * @return the schema JSON pointer
   */
  public static String schemaRefFor(@Nonnull Class<?> clazz) {
    // This pointer must use the same sanitized key that buildSchema registers under. Otherwise the
    // $ref points at nothing.
    return "#/components/schemas/" + sanitizeName(clazz.getName());
  }

  /**
   * Replace not allowed chars of the string with a '-'
   *
   * @param string the string to sanitize
   * @return the string without not allowed chars
   */
  public static @Nonnull String sanitizeName(@Nonnull String string) {
    // Every character other than an ASCII letter or digit becomes '-'. For example,
    // "a.b.Outer$Inner" becomes "a-b-Outer-Inner".
    return string.replaceAll("[^A-Za-z0-9]", "-");
  }

  /**
   * Create a JSON Swagger AbstractSchema for the given Java class.
   *
   * @param java SchemaType of the class
   * @return the generated schema
   */
  private @Nullable Schema<?> buildSchema(@Nonnull ClassWrapper java) {
    // A class that is already registered is returned as a $ref. Together with the early
    // registration in the default branch, this ends recursion for self-referencing or cyclic
    // classes.
    if (hasSchema(java)) {
      Schema<?> schema = new Schema<>();
      schema.$ref(schemaRef(java));
      return schema;
    }
    final @Nonnull Annotation[] annotations = java.getClazz().getAnnotations();
    // switch over the JSON type codes of the ClassWrapper
    switch (java.getJsonType()) {
      case 1:
      case 2:
      case 16:
        StringSchema stringSchema = new StringSchema();
        if (java.getClazz() == GUID.class) {
          // A new random GUID is the example, so it differs on every generation.
          stringSchema.setExample(GUID.generateNew().toString());
        }
        return stringSchema;
      case 14:
        return new NumberSchema().format("float");
      case 15:
        return new NumberSchema().format("double");
      case 10:
      case 12:
        return new IntegerSchema();
      case 11:
        return new IntegerSchema().format("int32");
      case 13:
        return new NumberSchema().format("int64");
      case 6:
        stringSchema = new StringSchema();
        Object[] values = java.getClazz().getEnumConstants();
        if (values != null) {
          // Enum values come from toString(), so a constant that overrides toString is listed by
          // that text, not its name.
          List<String> enums = Stream.of(values).map(Object::toString).collect(Collectors.toList());
          stringSchema.setEnum(enums);
        }
        return stringSchema;
      case 9:
        return new BooleanSchema();
      case 8:
        return new StringSchema().format("date-time");
      case 3:
      case 5: {
        final Schema<?> arraySchema = fromAnnotations(annotations, ArraySchema::new);
        final @Nullable Type[] typeArguments = java.getTypeArguments();
        final Type type;
        // Only the first type argument gives the item type. Without type arguments, the array
        // component type is used. That is null for a non-array class, and the items then stay
        // null.
        if (typeArguments != null) {
          type = typeArguments[0];
        } else {
          type = java.getClazz().getComponentType();
        }
        arraySchema.items(resolveSchema(type, java.getClazz()));

        return arraySchema;
      }
      case 4: {
        final MapSchema schema = new MapSchema();
        // The supplier hands back this same MapSchema. If an annotation yields a different schema,
        // only its description, title and example are carried over, and the type is forced to
        // "object".
        final Schema<?> s = fromAnnotations(annotations, () -> schema);
        if (s != schema) {
          schema.setDescription(s.getDescription());
          schema.setTitle(s.getTitle());
          schema.setExample(s.getExample());
        }
        schema.setType("object");

        final @Nullable Type[] typeArguments = java.getTypeArguments();
        if (typeArguments != null) {
          Schema<?> keySchema = resolveSchema(typeArguments[0], java.getClazz());
          // OpenAPI map keys are always strings. Other key types are only mentioned in the
          // description, e.g. "Map keys are of type: java.lang.Integer".
          if (keySchema != null && !keySchema.getClass().equals(StringSchema.class)) {
            String desc = schema.getDescription();
            schema.setDescription(
                (desc != null ? desc + ". " : "") +
                    "Map keys are of type: " + typeArguments[0].getTypeName());
          }
          // additionalProperties describes the value type. It is left unset when the value type
          // does not resolve.
          Schema<?> valueSchema = resolveSchema(typeArguments[1], java.getClazz());
          if (valueSchema != null) {
            schema.setAdditionalProperties(valueSchema);
          }
        }
        return schema;
      }
      case 17:
        return new ByteArraySchema();
      default: {
        final Schema<?> fieldSchema = fromAnnotations(annotations, ObjectSchema::new);

        SwaggerAnnotationConverter.forEachDescription(annotations, desc -> {
          if (!StringFunctions.isEmpty(desc)) {
            fieldSchema.description(desc);
          }
        });

        String name = java.getClazz().getName();
        // The title is the simple name after the last dot, e.g. "x.y.Foo" gives "Foo". A name
        // without a dot is kept whole, because lastIndexOf returns -1.
        fieldSchema.setTitle(name.substring(name.lastIndexOf(".") + 1));

        // The schema is registered before its fields are walked. A field of the same or a cyclic
        // type then hits hasSchema and becomes a $ref instead of recursing endlessly.
        components.addSchemas(sanitizeName(name), fieldSchema);

        Map<String, Schema> properties = new HashMap<>();
        try {
          DeclaredField[] fields = java.getDeclaredFields();
          for (DeclaredField declaredField : fields) {
            Field classField = declaredField.getField();
            boolean isStaticOrTransient = (classField.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) > 0;
            if (isStaticOrTransient) {
              // static and transient fields are not part of the schema
              continue;
            }

            Schema<?> propertySchema = fieldSchema(classField, java.getClazz());
            if (propertySchema != null) {
              properties.put(classField.getName(), propertySchema);
            }
          }
        } catch (Exception ex) {
          // A failure while reading fields is only logged. The registered schema keeps the
          // properties collected up to that point.
          WebAPICoreServerPlugin.LOGGER.error(ex);
        }

        fieldSchema.setProperties(properties);

        // Callers always get a $ref here. The full object schema lives only in components.
        Schema<?> refSchema = new Schema<>();
        refSchema.$ref(schemaRef(java));
        return refSchema;
      }
    }
  }

  private Schema<?> fromAnnotations(Annotation[] annotations, Supplier<Schema<?>> defaultSupply) {
    AtomicReference<Schema<?>> fieldSchema = new AtomicReference<>();
    // If several schema annotations are present, the last one converted wins.
    SwaggerAnnotationConverter.forEachSchemaAnnotation(annotations,
                                                       schemaAnnotation -> fieldSchema
                                                           .set(SwaggerAnnotationConverter
                                                                    .of(components)
                                                                    .convertSchema(schemaAnnotation)));
    // The default schema is built even when an annotation supplied one, because requireNonNullElse
    // takes its argument eagerly.
    return Objects.requireNonNullElse(fieldSchema.get(), defaultSupply.get());
  }

  private @Nullable Schema<?> fieldSchema(@Nonnull Field field, @Nullable Type owner) {
    Schema<?> schema = resolveSchema(field.getGenericType(), owner);
    if (schema != null) {
      schema = applyFieldAnnotations(field, schema);
    }
    return schema;
  }

  /**
   * Adds the annotation relevant data to the Schema.<br>
   * This includes the GUI specific annotations and the Swagger relevant annotations.
   *
   * @param field the field to inspect
   * @param schema the schema to fill
   * @return the schema with added descriptive information from the annotation
   */
  private @Nonnull Schema<?> applyFieldAnnotations(@Nonnull Field field, @Nonnull Schema<?> schema) {
    // Start from what resolveSchema produced. Swagger annotation values override these only when
    // they are non-empty.
    String description = schema.getDescription();
    String title = schema.getTitle();
    Object example = schema.getExample();
    // check Swagger annotations
    io.swagger.v3.oas.annotations.media.Schema schemaAnnotation =
        field.getAnnotation(io.swagger.v3.oas.annotations.media.Schema.class);
    if (schemaAnnotation != null) {
      // consolidate Swagger annotation values with actual value
      description = SwaggerAnnotationConverter.defaultIfEmpty(schemaAnnotation.description(), description);
      title = SwaggerAnnotationConverter.defaultIfEmpty(schemaAnnotation.title(), title);
      String annotationExample = schemaAnnotation.example();
      if (StringFunctions.isEmpty(annotationExample)) {
        annotationExample = example != null ? example.toString() : null;
      }
      example = SwaggerAnnotationConverter.emptyToNull(annotationExample);
      // required
      if (schemaAnnotation.required()) {
        AtomicReference<Schema<?>> parentModel = new AtomicReference<>();
        if (field.getDeclaringClass() != null) {
          String className = field.getDeclaringClass().getName();
          // The declaring class was registered before its fields were resolved, so the schema map
          // is non-null here.
          parentModel.set(this.components.getSchemas().get(sanitizeName(className)));
          if (parentModel.get() != null && (parentModel.get().getRequired() == null ||
              !parentModel.get().getRequired().contains(field.getName()))) {
            parentModel.get().addRequiredItem(field.getName());
          }
        }
      }
      // Format, pattern and bounds are applied only to inline schemas. Sibling keywords next to a
      // $ref are ignored by OpenAPI.
      if (schema.get$ref() == null) {
        if (!StringFunctions.isEmpty(schemaAnnotation.format())) {
          schema.setFormat(schemaAnnotation.format());
        }
        if (!StringFunctions.isEmpty(schemaAnnotation.pattern())) {
          schema.setPattern(schemaAnnotation.pattern());
        }
        if (!StringFunctions.isEmpty(schemaAnnotation.minimum()) &&
            Double.valueOf(schemaAnnotation.minimum()).doubleValue() != Double.MIN_VALUE) {
          schema.setMinimum(new BigDecimal(schemaAnnotation.minimum()));
        }
        if (!StringFunctions.isEmpty(schemaAnnotation.maximum()) &&
            Double.valueOf(schemaAnnotation.maximum()).doubleValue() != Double.MAX_VALUE) {
          schema.setMaximum(new BigDecimal(schemaAnnotation.maximum()));
        }
      }
    }

    // check custom annotations
    Description descriptionAnnotation = field.getAnnotation(Description.class);
    // @Description only fills a description or title that is still empty after the Swagger
    // annotation.
    if (descriptionAnnotation != null) {
      if (StringFunctions.isEmpty(description)) {
        description = SwaggerAnnotationConverter.defaultIfEmpty(descriptionAnnotation.description(), description);
      }
      if (StringFunctions.isEmpty(title)) {
        title = SwaggerAnnotationConverter.defaultIfEmpty(descriptionAnnotation.summary(), title);
      }
    }

    // A bare $ref is returned unchanged when there is no metadata. Otherwise the metadata goes on
    // an allOf wrapper, since values placed beside a $ref are ignored.
    if (schema.get$ref() != null) {
      if (StringFunctions.isEmpty(description) && StringFunctions.isEmpty(title) && example == null) {
        return schema;
      }
      // a referenced schema must be wrapped inside an allOf construct together with the new metadata
      Schema<Object> wrapper = new Schema<>();
      wrapper.setDescription(description);
      wrapper.setTitle(title);
      wrapper.setExample(example);
      wrapper.setAllOf(List.of(new Schema().$ref(schema.get$ref())));
      return wrapper;
    } else {
      schema.setDescription(description);
      schema.setTitle(title);
      schema.setExample(example);
      return schema;
    }
  }
}
