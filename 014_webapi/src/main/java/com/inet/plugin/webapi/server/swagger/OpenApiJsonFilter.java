/*
 * Adjusts the JSON output of OpenAPI model objects on top of the null-excluding writer filter. It
 * drops four named fields, renames the field _enum to enum, and writes security scheme types as
 * strings.
 */
package com.inet.plugin.webapi.server.swagger;

import com.inet.lib.json.DeclaredField;
import com.inet.lib.json.JsonWriterFilter;

import io.swagger.v3.oas.models.security.SecurityScheme;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Json filter for the open api specification
 *
 */
public class OpenApiJsonFilter extends JsonWriterFilter.ExcludeNullJsonWriterFilter
{

    @Override
    public boolean fieldShouldBeIgnored( @Nonnull DeclaredField declaredField, @Nullable Object object )
    {
        switch( declaredField.getName() )
        {
            // These fields are skipped whatever their value; all others follow the parent's rule.
            case "exampleSetFlag":
            case "valueSetFlag":
            case "specVersion":
            case "types":
                return true;
        }
        return super.fieldShouldBeIgnored( declaredField, object );
    }

    @Override
    public @Nonnull String transformFieldName( DeclaredField declaredField )
    {
        String name = super.transformFieldName( declaredField );
        switch( name )
        {
            // A Java field cannot be named enum, a keyword, so the written name is restored here.
            case "_enum":
                return "enum";
        }
        return name;
    }

    @Override
    public @Nullable Object transformValue( @Nonnull DeclaredField declaredField, @Nullable Object object )
    {
        if( "type".equals( declaredField.getName() ) )
        {
            // Only a SecurityScheme.Type value in a field named type is turned into its toString
            // form; everything else goes to the parent.
            if( object instanceof SecurityScheme.Type )
            {
                return ((SecurityScheme.Type)object).toString();
            }
        }
        return super.transformValue( declaredField, object );
    }
}
