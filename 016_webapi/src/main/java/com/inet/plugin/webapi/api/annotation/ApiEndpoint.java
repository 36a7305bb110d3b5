package com.inet.plugin.webapi.api.annotation;

import com.inet.annotations.InternalApi;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a RequestHandler as a swagger jaxrs endpoint.
 * It is only used if swagger does not support the path elements swagger-jaxrs.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@InternalApi
public @interface ApiEndpoint
{
  /**
   * This swagger  path that describe this class. This is one subpath.
   *
   * @return the path that describe this class
   */
  String path();

  /**
   * The name of this endpoint.
   *
   * @return the title as short description to this endpoint
   */
  String title() default "";
}
