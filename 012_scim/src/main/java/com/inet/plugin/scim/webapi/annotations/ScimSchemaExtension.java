package com.inet.plugin.scim.webapi.annotations;

import com.inet.annotations.InternalApi;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Mark a schema class as extension of the {@link ScimSchema}
 *
 */
@Target( ElementType.TYPE )
@Retention( RetentionPolicy.RUNTIME )
@Documented
@Inherited
@InternalApi
public @interface ScimSchemaExtension
{
  /**
   * @return true if this extension is required.
   */
  boolean required() default true;
}
