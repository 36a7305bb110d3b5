/*
 * Serves as the base for every SCIM JSON model: its constructor looks up the ScimSchema annotation
 * of the runtime class and throws if none is found, and because that annotation is Inherited, one
 * on a superclass also counts. The schema URN doubles as the extension name. The nested
 * SCIMBasicAttributes adds id, externalId and meta to resource types. The static helpers get the
 * annotation for a class object by creating a throwaway instance through its no-argument
 * constructor.
 */
package com.inet.plugin.scim.webapi.data.base;

import com.inet.annotations.JsonData;
import com.inet.annotations.JsonExcludeNull;
import com.inet.plugin.NamedExtension;
import com.inet.plugin.scim.webapi.annotations.ScimAttribute;
import com.inet.plugin.scim.webapi.annotations.ScimSchema;
import com.inet.plugin.scim.webapi.data.base.types.Mutability;
import com.inet.plugin.scim.webapi.data.base.types.Returned;

import java.lang.reflect.Constructor;

import javax.annotation.Nonnull;

/**
 * This class is the base model for all SCIM schema related access.
 */
@JsonData
public abstract class SCIMSchema implements NamedExtension
{

  /**
   * Transient so the cached annotation is never written to JSON.
   */
  private transient ScimSchema scimSchema;

  public SCIMSchema()
  {
    scimSchema = getClass().getAnnotation( ScimSchema.class );
    if ( scimSchema == null )
    {
      throw new IllegalArgumentException(
        "The class '" + getClass() + "' must have the " + ScimSchema.class.getSimpleName() + " annotation." );
    }
  }

  @Override
  public @Nonnull String getExtensionName()
  {
    // For BulkRequest this is "urn:ietf:params:scim:api:messages:2.0:BulkRequest".
    return scimSchema.schema();
  }

  public ScimSchema getScimSchema()
  {
    return scimSchema;
  }

  /**
   * This class represents the basic properties for any SCIM object, e.g. id, externalId and meta.
   */
  @JsonData
  public static abstract class SCIMBasicAttributes extends SCIMSchema
  {

    @ScimAttribute( description = "Unique identifier for the resource",
                    returned = Returned.Always,
                    mutability = Mutability.readOnly )
    protected String id;

    @JsonExcludeNull
    @ScimAttribute( description = "Identifier for the resource as defined by the provisioning client",
                    returned = Returned.Always, mutability = Mutability.readWrite, caseExact = true )
    protected String externalId;

    @ScimAttribute( description = "Metadata about the resource", mutability = Mutability.readOnly )
    protected SCIMMeta meta;

    protected SCIMBasicAttributes()
    {
      // Works because the SCIMSchema constructor has already run and filled the annotation; the
      // meta location is taken from the current request.
      meta = new SCIMMeta( getScimSchema() );
    }



    public SCIMBasicAttributes( ScimSchema scimSchema )
    {
      // Here the id is set to the schema name rather than a resource id; the implicit super call
      // still checks this class's own annotation and throws if it is missing.
      this.id = scimSchema.name();
      this.meta = new SCIMMeta( scimSchema );
    }

    public SCIMMeta getMeta()
    {
      return meta;
    }

  }

  /**
   * Needs a declared no-argument constructor; setAccessible also allows private ones. The instance
   * is discarded, but its constructor side effects still run, such as building a SCIMMeta from the
   * current request. Any failure, including a missing annotation, is wrapped in a
   * RuntimeException.
   */
  public static @Nonnull ScimSchema getSCIMSchemaForClass( @Nonnull Class<? extends SCIMSchema> scimClass )
  {
    try
    {
      Constructor<?> constructor = scimClass.getDeclaredConstructor();
      constructor.setAccessible( true );
      return ( (SCIMSchema)constructor.newInstance() ).getScimSchema();
    }
    catch ( Exception ex )
    {
      throw new RuntimeException( "Unable to initialize class name", ex );
    }
  }

  public static @Nonnull String getSCIMSchemaIDForClass( @Nonnull Class<? extends SCIMSchema> scimClass )
  {
    // A class without a no-argument constructor, such as ErrorResponse, makes
    // getDeclaredConstructor fail, and that failure surfaces here as a RuntimeException.
    return getSCIMSchemaForClass( scimClass ).schema();
  }
}
