/*
 * Builds the SCIM description of one resource type from a request handler. The from method reads
 * the ScimSchema annotation of the handler's schema class and copies its name, endpoint and
 * description. It takes the schema id from the handler and lists every additional schema class
 * that carries both the extension and the schema annotations. Optional fields are left out of the
 * JSON while null, and the schemas list holds only this type's own identifier.
 */
package com.inet.plugin.scim.webapi.data.resource;

import com.inet.annotations.JsonData;
import com.inet.annotations.JsonExcludeNull;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.scim.webapi.SchemaRequestHandler;
import com.inet.plugin.scim.webapi.annotations.ScimAttribute;
import com.inet.plugin.scim.webapi.annotations.ScimSchema;
import com.inet.plugin.scim.webapi.annotations.ScimSchemaExtension;
import com.inet.plugin.scim.webapi.data.base.SCIMMeta;
import com.inet.plugin.scim.webapi.data.base.SCIMSchema;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

@ScimSchema( name = "ResourceType",
             description = "Resource Types",
             schema = "urn:ietf:params:scim:schemas:core:2.0:ResourceType",
             endpoint = "/ResourceTypes" )
@JsonData
public class ResourceTypeResponse extends SCIMSchema.SCIMBasicAttributes
{
  /**
   * Same URN as the ScimSchema annotation on this class; it is the single entry of the schemas
   * list.
   */
  protected static final String SCIM_IDENTIFIER = "urn:ietf:params:scim:schemas:core:2.0:ResourceType";

  /**
   * List.of gives an immutable one-element list, so adding to it throws
   * UnsupportedOperationException.
   */
  @ScimAttribute( description = "A list of schemas suported",
                  multiValued = true )
  private final List<String> schemas = List.of( SCIM_IDENTIFIER );

  @JsonExcludeNull
  @ScimAttribute( description = "The resource type name", required = false )
  private String name;

  @JsonExcludeNull
  @ScimAttribute( description = "The resource type description", required = false )
  private String description;

  @JsonExcludeNull
  @ScimAttribute( description = "The resource type endpoint", required = false )
  private String endpoint;

  @JsonExcludeNull
  @ScimAttribute( description = "The resource type schema", required = false )
  private String schema;

  /**
   * Stays null until from finds a qualifying extension class, so resource types without extensions
   * omit this field entirely.
   */
  @JsonExcludeNull
  @ScimAttribute( description = "Schema extensions for the resource type",
                  required = false,
                  multiValued = true )
  private List<Extension> schemaExtensions;

  private ResourceTypeResponse()
  {

  }

  /**
   * The from method calls this with the annotation of the handler's schema class, not this class's
   * own annotation.
   */
  public ResourceTypeResponse( ScimSchema scimSchm )
  {
    super( scimSchm );
  }

  /**
   * Returns an instance of ResourceTypeResponse from the given handler
   * 
   * @param <T> the type of the given handler
   * @param handler the instance to extract the information
   * @return the newly created instance or null if the handlerClass do not have an endpoint set
   */
  public static <T extends SchemaRequestHandler<?>> ResourceTypeResponse from( T handler )
  {
    ScimSchema scimSchm = SCIMSchema.getSCIMSchemaForClass( handler.getSchemaClass() );
    // A schema without an endpoint yields null instead of a response, so callers of from must
    // handle null.
    if( StringFunctions.isEmpty( scimSchm.endpoint() ) )
    {
      return null;
    }
    ResourceTypeResponse response = new ResourceTypeResponse( scimSchm );
    response.name = scimSchm.name();
    response.endpoint = scimSchm.endpoint();
    response.description = scimSchm.description();
    // The schema id comes from the handler, not from the annotation's schema value.
    response.schema = handler.getSchemaId();

    SCIMMeta meta = response.getMeta();
    // Concatenates, with no separator added, the endpoint of the schema returned by getScimSchema
    // and the handler schema's endpoint.
    meta.updateLocation( response.getScimSchema().endpoint() + scimSchm.endpoint() );

    for( Class<?> cls : handler.getAdditionalSchemas() )
    {
      ScimSchemaExtension scimSchemaExt = cls.getAnnotation( ScimSchemaExtension.class );
      ScimSchema scimSchema = cls.getAnnotation( ScimSchema.class );
      // Classes that lack either annotation are skipped without error.
      if( scimSchemaExt != null && scimSchema != null )
      {
        // Creating the list lazily keeps it null, and so out of the JSON, when no class qualifies.
        if( response.schemaExtensions == null )
        {
          response.schemaExtensions = new ArrayList<>();
        }
        // Each entry pairs the extension class's schema URN with the required flag from its
        // ScimSchemaExtension annotation.
        response.schemaExtensions.add( new Extension( scimSchema.schema(), scimSchemaExt.required() ) );
      }
    }

    return response;
  }

  /**
   * One schemaExtensions entry; from builds these from annotated extension classes, and both
   * fields are always serialized.
   */
  @JsonData
  public static class Extension
  {
    @ScimAttribute( description = "The extension schema" )
    private String schema;

    @ScimAttribute( description = "True if the extension is required" )
    private boolean required;

    public Extension( @Nonnull String schema, boolean required )
    {
      this.schema = schema;
      this.required = required;
    }
  }
}
