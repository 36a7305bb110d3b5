package com.inet.plugin.scim.webapi.data.base;

import com.inet.annotations.JsonData;
import com.inet.annotations.JsonExcludeNull;
import com.inet.plugin.scim.webapi.annotations.ScimAttribute;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This class stores a single multi value object for any attribute which is a multi value object.
 */
@JsonData
public class SCIMMultiValue
{

  /**
   * Null optional parts are omitted from JSON, so an instance built with only a value serializes
   * just "value".
   */
  @JsonExcludeNull
  @ScimAttribute( description = "A label indicating the attribute's function", required = false )
  private String type;

  @JsonExcludeNull
  @ScimAttribute( description = "A Boolean value indicating the 'primary' or preferred attribute value", required = false )
  private Boolean primary;

  @ScimAttribute( description = "The attribute's value" )
  private String value;

  @JsonExcludeNull
  @ScimAttribute( description = "A human-readable name, primarily used for display purposes", required = false )
  private String display;

  /**
   * The $ sign is part of the field name, matching the SCIM attribute name $ref.
   */
  @JsonExcludeNull
  @ScimAttribute( description = "A URI that points to a resource representing the attribute's data", required = false )
  private String $ref;

  private SCIMMultiValue()
  {
    //only used for deserialization
  }

  /**
   * A multi value object with only the value
   *
   * @param value of the multi value object
   */
  public SCIMMultiValue( @Nonnull String value )
  {
    // Delegates to the full constructor with type, primary and $ref all null.
    this( value, null, null, null );
  }

  /**
   * A multi value object with the value, the display and the reference
   *
   * @param value of the multi value object
   * @param display of the multi value object
   * @param $ref of the multi value object
   */
  public SCIMMultiValue( @Nonnull String value, @Nullable String display, @Nullable String $ref )
  {
    // Delegates with null type and primary, then sets display, because the four-argument
    // constructor takes no display.
    this( value, null, null, $ref );
    this.display = display;
  }

  /**
   * A multi value object with all parameters
   *
   * @param value of the multi value object
   * @param type of the multi value object
   * @param primary of the multi value object
   * @param $ref of the multi value object
   */
  public SCIMMultiValue( @Nonnull String value,
                         @Nullable String type,
                         @Nullable Boolean primary,
                         @Nullable String $ref )
  {
    // value is declared Nonnull but is not checked here.
    this.value = value;
    this.type = type;
    this.primary = primary;
    this.$ref = $ref;
  }

  public String getValue()
  {
    return value;
  }

  public String getType()
  {
    return type;
  }

  public Boolean getPrimary()
  {
    return primary;
  }
}
