package com.inet.plugin.webapi.api.annotation;

import com.inet.annotations.InternalApi;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.annotation.Nonnull;

/**
 * This annotation allows to define more then one mapping to different methods a different operation and overcome the
 * limitation that {@link Operation} and {@link Hidden} can not be used at the same class.<br>
 * <b>Remarks</b>: These annotations are important for defining endpoints that are not visible to Swagger, like
 * endpoints that are created within REST end points like a SandboxAPI.<br>
 * Any annotation defined on {@link Operation} level with be forwarded to swagger.<br>
 * If a class defines multiple ways to create (@Html, @Json) the right mapping has to be defined as well.
 */
@Target( {ElementType.TYPE, ElementType.METHOD, ElementType.ANNOTATION_TYPE})
@Retention(RetentionPolicy.RUNTIME)
@InternalApi
public @interface SwaggerOperationMappings
{

  /**
   * The list of mapping to the HTTP method and the Swagger operation.
   *
   * @return a list of mappings
   */
  @Nonnull
  SwaggerOperationMapping[] value();

}
