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
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Builds OpenAPI schemas from Java types. Object types are stored once in the given Components
 * under toSafeName of the class name, and callers get a $ref to them. Reuse across calls only
 * works while the same Components instance is passed in.
 */
public class SchemaGenerator
{

  @Nonnull
  private Components components;

  private SchemaGenerator( @Nonnull Components components )
  {
    this.components = components;
  }

  public static SchemaGenerator create( @Nonnull Components components )
  {
    return new SchemaGenerator( components );
  }

  /**
   * Generate a Schema object based on the provided type.
   *
   * @param type the type from which to generate the schema.
   * @return The Schema object representing the type structure, or null if the
   *         type cannot be converted.
   */
  @Nullable
  public Schema<?> toSchema( @Nullable Type type )
  {
    return toSchema( type, null );
  }

  /**
   * Generate a Schema object based on the provided Type.
   *
   * @param type  the Type from which to generate the schema.
   * @param owner the owner of the type, used to resolve type variables
   *              ("&lt;T&gt;")
   * @return The Schema object representing the type structure, or null if the
   *         type cannot be converted.
   */
  @Nullable
  private Schema<?> toSchema( @Nullable Type type, @Nullable Type owner )
  {
    if( type == null )
    {
      return null;
    }

    ClassWrapper wrapper = ClassWrapper.getWrapper( type, owner );
    return buildSchema( wrapper );
  }

  /**
   * Check if a Schema for the provided ClassWrapper has already been created
   *
   * @param wrapper a ClassWrapper
   * @return true if a Schema has been created, false otherwise
   */
  private boolean hasSchema( @Nonnull ClassWrapper wrapper )
  {
    String name = wrapper.getClazz().getName();
    // Components holds no schema map until the first addSchemas call, so a null map counts as
    // empty.
    Map<String, Schema> schemas = Objects.requireNonNullElse( components.getSchemas(), new HashMap<>() );
    return schemas.containsKey( toSafeName( name ) );
  }

  /**
   * Get a JSON reference-pointer for the class of the wrapper
   *
   * @param wrapper a ClassWrapper
   * @return a reference-pointer to the schema of the class
   */
  private static String refName( @Nonnull ClassWrapper wrapper )
  {
    return schemaRef( wrapper.getClazz() );
  }

  /**
   * Create a JSON reference-pointer for the given class.
   *
   * @param clazz - the class
   * @return - a reference-pointer to the schema of the class
   */
  public static String schemaRef( @Nonnull Class<?> clazz )
  {
    return "#/components/schemas/" + toSafeName( clazz.getName() );
  }

  /**
   * Replace all characters of the name other than letters and digits with '-'
   * so that it can be used in a reference and as a JSON key.
   *
   * @param value the name of field/class to use
   * @return escaped name
   */
  public static @Nonnull String toSafeName( @Nonnull String value )
  {
    // For example "com.acme.Outer$Inner" becomes "com-acme-Outer-Inner". Lookup, registration and
    // $ref must all go through this method so the keys match.
    return value.replaceAll( "[^A-Za-z0-9]", "-" );
  }

  /**
   * Build a Schema for the provided ClassWrapper. We try to reuse schemas if
   * they have already been created.
   *
   * @param wrapper a ClassWrapper
   * @return the Schema built for the given wrapper, which may be a Schema,
   *         binary array, or a reference to an already created schema, or
   *         null if none could be created.
   */
  private @Nullable Schema<?> buildSchema( @Nonnull ClassWrapper wrapper )
  {
    //check if a Schema for this ClassWrapper has already been created
    if( hasSchema( wrapper ) )
    {
      //a Schema has already been created -> return reference pointer
      Schema<?> schemaRef = new Schema<>();
      schemaRef.$ref( refName( wrapper ) );
      return schemaRef;
    }
    final @Nonnull Annotation[] annotations = wrapper.getClazz().getAnnotations();
    switch( wrapper.getJsonType() )
    {
      case 1:
      case 2:
      case 16:
        {
          StringSchema s = new StringSchema();
          if( wrapper.getClazz() == GUID.class )
          {
            // A fresh random GUID is generated as the example on every call.
            s.setExample( GUID.generateNew().toString() );
          }
          return s;
        }
      case 3:
      case 5:
        {
          Schema schema = schemaFromAnnotations( annotations, () -> new ArraySchema() );
          //determine the item type
          Type itemType = null;
          Type[] typeArgument = wrapper.getTypeArguments();
          if( typeArgument != null )
          {
            // Only the first type argument is used as the item type. Arrays carry no type
            // arguments and fall back to the component type.
            itemType = typeArgument[0];
          }
          else
          {
            itemType = wrapper.getClazz().getComponentType(); // use componentType for arrays
          }

          //recursive call to build Schema for the component (item) type
          Schema<?> itemSchema = toSchema( itemType, wrapper.getClazz() );
          schema.items( itemSchema );

          return schema;
        }
      case 4:
        {
          MapSchema schema = new MapSchema();
          Schema<?> annotationSchema = schemaFromAnnotations( annotations, () -> schema );

          //apply annotation
          if( annotationSchema != schema )
          {
            schema.setDescription( annotationSchema.getDescription() );
            schema.setTitle( annotationSchema.getTitle() );
            schema.setExample( annotationSchema.getExample() );
          }

          schema.setType( "object" );
          @Nullable
          Type[] mapTypeArguments = wrapper.getTypeArguments();
          if( mapTypeArguments != null )
          {
            //additionalProperties are defined with generics-argument <keyType, valueType>
            Class<?> valueType = wrapper.getClazz();
            Schema<?> keySchema = toSchema( mapTypeArguments[0], valueType );
            // JSON object keys are strings, so a non-string key type is only noted in the
            // description. For example, "Counts" becomes "Counts. Map keys are of type:
            // java.lang.Integer". Converting the key may also register an object schema as a side
            // effect.
            if( keySchema != null && keySchema.getClass().equals( StringSchema.class ) == false )
            {
              //present keySchema is not StringSchema: keys must be string convertible
              String description = schema.getDescription();
              schema.setDescription( ( description != null ? description + ". " : "" ) + "Map keys are of type: "
                  + mapTypeArguments[0].getTypeName() );
            }
            //additionsProperties can be any object (Schema)
            Schema<?> additionalProperties = toSchema( mapTypeArguments[1], valueType );

            // When the value type cannot be converted, additionalProperties stays unset.
            if( additionalProperties != null )
            {
              schema.setAdditionalProperties( additionalProperties );
            }
          }
          return schema;
        }
      case 6:
        {
          StringSchema schema = new StringSchema();
          // Null for a non-enum class. Values come from toString(), not name(), so an overridden
          // toString changes the listed constants.
          Object[] values = wrapper.getClazz().getEnumConstants();
          if( values != null )
          {
            schema.setEnum(
                Stream.of( values )
                    .map( Object::toString )
                    .collect( Collectors.toList() ) );
          }
          return schema;
        }
        case 8:
          return new StringSchema().format( "date-time" );
        case 9:
          return new BooleanSchema();
        case 10:
          return new IntegerSchema();
        case 11:
          return new IntegerSchema().format( "int32" );
        case 12:
          return new IntegerSchema();
        case 13:
          return new NumberSchema().format( "int64" );
        case 14:
          return new NumberSchema().format( "float" );
        case 15:
          return new NumberSchema().format( "double" );
        case 17:
          return new ByteArraySchema();
        default:
          {
            Schema schema = schemaFromAnnotations( annotations, () -> new ObjectSchema() );
            // A non-empty description from the class annotations replaces any description taken
            // from the schema annotation.
            OpenApiBuilder.withDescription( annotations, description ->
            {
              if( !StringFunctions.isEmpty( description ) )
              {
                schema.description( description );
              }
            } );

            // the title is the simple class name
            String className = wrapper.getClazz().getName();
            // Strips the package, so "a.b.Foo" gives "Foo". A name without a dot gives index 0 and
            // is kept whole. Nested classes keep their "Outer$Inner" form.
            String classNameTitle = className.substring( className.lastIndexOf( "." ) + 1 );
            schema.setTitle( classNameTitle );

            // add to the components
            String id = toSafeName( className );
            // Registration happens before the fields are walked. A field whose type is this class,
            // directly or through a cycle, then hits hasSchema and gets a $ref instead of
            // recursing forever. The required handling in applyFieldAnnotations also looks up this
            // entry.
            components.addSchemas( id, schema );

            // add properties of the type to OBJECT
            Map<String, Schema> properties = new HashMap<>();
            try
            {
              for( DeclaredField f : wrapper.getDeclaredFields() )
              {
                Field field = f.getField();
                // Skips a field if either the transient bit or the static bit is set.
                if( ( field.getModifiers() & ( Modifier.TRANSIENT | Modifier.STATIC ) ) > 0 )
                {
                  // no static field
                  // no transient field
                  continue;
                }
                Schema<?> fieldSchema = fieldSchema( field, wrapper.getClazz() );
                if( fieldSchema != null )
                {
                  // This runs after applyFieldAnnotations, so a non-empty description from the
                  // field's annotations overwrites the one set there.
                  OpenApiBuilder.withDescription( field.getAnnotations(), description ->
                  {
                    if( !StringFunctions.isEmpty( description ) )
                    {
                      fieldSchema.description( description );
                    }
                  } );
                  properties.put( field.getName(), fieldSchema );
                }
              }
            }
            catch( Exception e )
            {
              // A failure while reading fields is only logged. Properties collected up to that
              // point are still set below.
              WebAPICoreServerPlugin.LOGGER.error( e );
            }
            schema.setProperties( properties );

            // create a new schema, which is a reference to the real schema
            Schema<?> schemaRef = new Schema<>();
            schemaRef.$ref( refName( wrapper ) );

            // Callers always get a reference, never the registered schema itself.
            return schemaRef;
          }
    }
  }

  /**
   * Create a schema from annotations, or a new one if the annotation is not
   * present.
   *
   * @param annotations the annotations are read from an field or type
   * @param newSchema   a new schema which is created if no schema is present
   * @return the schema found or created
   */
  private Schema<?> schemaFromAnnotations( Annotation[] annotations, Supplier<Schema<?>> newSchema )
  {
    AtomicReference<Schema> schemaRef = new AtomicReference<>();
    OpenApiBuilder.withSchemaAnnotation( annotations, schemaAnnotation ->
    {
      Schema<?> schema = OpenApiBuilder.forComponents( components ).convertSchema( schemaAnnotation );
      schemaRef.set( schema );
    } );
    // newSchema.get() is evaluated even when an annotation schema exists. The map case depends on
    // the supplier returning its own instance, so it can compare identities.
    return Objects.requireNonNullElse( schemaRef.get(), newSchema.get() );
  }

  /**
   * Entry-point to build a schema of a field
   *
   * @param field the field for which to build a Schema.
   * @param owner containing type
   * @return The schema for the described field, or null if the
   *         field cannot be converted.
   */
  private @Nullable Schema<?> fieldSchema( @Nonnull Field field, @Nullable Type owner )
  {
    Schema<?> schema = toSchema( field.getGenericType(), owner );
    if( schema != null )
    {
      applyFieldAnnotations( field, schema );
    }
    return schema;
  }

  private void applyFieldAnnotations( @Nonnull Field field, @Nonnull Schema<?> schema )
  {
    io.swagger.v3.oas.annotations.media.Schema schemaAnnotation = field.getAnnotation( io.swagger.v3.oas.annotations.media.Schema.class );
    if( schemaAnnotation != null )
    {
      // description case
      String newDescription = OpenApiBuilder.firstNonEmpty( schemaAnnotation.description(), schema.getDescription() );
      schema.setDescription( newDescription );
      // title case
      String newTitle = OpenApiBuilder.firstNonEmpty( schemaAnnotation.title(), schema.getTitle() );
      schema.setTitle( newTitle );
      // example case
      String newExample = schemaAnnotation.example();
      if( StringFunctions.isEmpty( newExample ) )
      {
        newExample = schema.getExample() != null ? schema.getExample().toString() : null;
      }
      // An empty example string ends up as null, which clears the example.
      schema.setExample( OpenApiBuilder.emptyToNull( newExample ) );
      // required
      if( schemaAnnotation.required() )
      {
        AtomicReference<Schema> fieldSchema = new AtomicReference<>();
        if( field.getDeclaringClass() != null )
        {
          String className = field.getDeclaringClass().getName();
          // Required is recorded on the registered schema of the declaring class. For an inherited
          // field that may be the superclass entry. Nothing is added if that class is not
          // registered, and a name already in the list is not added again.
          fieldSchema.set( components.getSchemas().get( toSafeName( className ) ) );
          if( fieldSchema.get() != null &&
              ( fieldSchema.get().getRequired() == null ||
              !fieldSchema.get().getRequired().contains( field.getName() ) ) )
          {
            fieldSchema.get().addRequiredItem( field.getName() );
          }
        }
      }
      //format
      if( !StringFunctions.isEmpty( schemaAnnotation.format() ) )
      {
        schema.setFormat( schemaAnnotation.format() );
      }
      //pattern
      if( !StringFunctions.isEmpty( schemaAnnotation.pattern() ) )
      {
        schema.setPattern( schemaAnnotation.pattern() );
      }
      //minimum
      if( !StringFunctions.isEmpty( schemaAnnotation.minimum() ) && Double.valueOf( schemaAnnotation.minimum() ) != Double.MIN_VALUE )
      {
        schema.setMinimum( new BigDecimal( schemaAnnotation.minimum() ) );
      }
      //maximum
      if( !StringFunctions.isEmpty( schemaAnnotation.maximum() ) && Double.valueOf( schemaAnnotation.maximum() ) != Double.MAX_VALUE )
      {
        schema.setMaximum( new BigDecimal( schemaAnnotation.maximum() ) );
      }
    }

    Description descriptionAnnotation = field.getAnnotation( Description.class );
    if( descriptionAnnotation != null )
    {
      //description
      if( StringFunctions.isEmpty( schema.getDescription() ) )
      {
        String newDescription = OpenApiBuilder.firstNonEmpty( descriptionAnnotation.description(), schema.getDescription() );
        schema.setDescription( newDescription );
      }
      //title
      if( StringFunctions.isEmpty( schema.getTitle() ) )
      {
        String newTitle = OpenApiBuilder.firstNonEmpty( descriptionAnnotation.summary(), schema.getTitle() );
        schema.setTitle( newTitle );
      }
    }
  }
}
