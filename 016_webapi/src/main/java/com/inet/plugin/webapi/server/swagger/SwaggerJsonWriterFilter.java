package com.inet.plugin.webapi.server.swagger;

import com.inet.lib.json.DeclaredField;
import com.inet.lib.json.JsonWriterFilter;

import io.swagger.v3.oas.models.parameters.Parameter;
import io.swagger.v3.oas.models.security.SecurityScheme;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Exclude Additional data of OpenApi Schema that will not be recognized by a OpenApi Parser Implementation
 *
 */
public class SwaggerJsonWriterFilter extends JsonWriterFilter.ExcludeNullJsonWriterFilter {

  /**
   * Excludes fields of OpenApi Schema that will not be recognized by a OpenApi Parser Implementation
   */
  @Override
  public boolean fieldShouldBeIgnored( @Nonnull DeclaredField field, @Nullable Object value ) {
    // These fields are always left out, whatever their value; all others fall back to the parent's
    // null exclusion.
    switch ( field.getName() ) {
      case "exampleSetFlag" :
      case "valueSetFlag" :
      case "defaultSetFlag" :
      case "specVersion" :
      case "types" :
        return true;
      default :
    }
    return super.fieldShouldBeIgnored( field, value );
  }

  /**
   * Converts field name "_enum" to "enum"
   */
  @Nonnull
  @Override
  public String transformFieldName( DeclaredField field ) {
    String name = super.transformFieldName( field );
    // A field cannot be named "enum" in Java, so the model uses "_enum" and the output needs the
    // real key.
    if ( "_enum".equals( name ) ) {
      return "enum";
    }
    return name;
  }

  /**
   * Converts special enum fields to string values
   */
  @Nullable
  @Override
  public Object transformValue( @Nonnull DeclaredField field, @Nullable Object value ) {

    // Only a field named "type" is converted for SecurityScheme.Type, while StyleEnum is converted
    // on any field; toString yields the spec value instead of the constant name.
    if ( "type".equals( field.getName() ) && value instanceof SecurityScheme.Type data ) {
      return data.toString();
    } else if ( value instanceof Parameter.StyleEnum data ) {
      return data.toString();
    }

    return super.transformValue( field, value );
  }

}
