package com.inet.plugin.scim.webapi.data.base.types;

import com.inet.annotations.JsonData;
import com.inet.plugin.scim.webapi.data.base.SCIMSchema;
import com.inet.plugin.scim.webapi.data.schema.SchemaAttribute;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Describes one schema for the schema endpoint. getExtensionName always reports the core Schema
 * URN, whatever the id field holds.
 */
@JsonData
public class SchemaResponse extends SCIMSchema
{

  @Nonnull
  private static final String SCIM_IDENTIFIER = "urn:ietf:params:scim:schemas:core:2.0:Schema";

  /**
   * The unique URI of the schema.  When applicable, service providers MUST specify the URI.
   */
  private String id;

  /**
   * The schema's human-readable name.  When applicable, service providers MUST specify the name
   */
  private String name;

  /**
   * The schema's human-readable description.  When applicable, service providers MUST specify the description.
   */
  private String description;

  /**
   * A complex type used to represent attributes of the schema.
   */
  private List<SchemaAttribute> attributes;

  /**
   * {@inheritDoc}
   */
  @Nonnull
  @Override
  public String getExtensionName()
  {
    return SCIM_IDENTIFIER;
  }
}
