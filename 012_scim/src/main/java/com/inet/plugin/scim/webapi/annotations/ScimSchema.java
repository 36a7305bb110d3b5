package com.inet.plugin.scim.webapi.annotations;

import com.inet.annotations.InternalApi;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation is used to mark a scim schema with additional information.
 */
@Target( ElementType.TYPE )
@Retention( RetentionPolicy.RUNTIME )
@Documented
@Inherited
@InternalApi
public @interface ScimSchema
{

  /**
   * This is the schema id, e.g. urn:ietf:params:scim:schemas:core:2.0:User.
   */
  String schema();

  /**
   * This is the name of the schema, used as the resource type.
   */
  String name();

  /**
   * This is a description of the schema.
   */
  String description() default "";

  /**
   * This is the endpoint path of the resources of this schema.
   */
  String endpoint() default "";

}
