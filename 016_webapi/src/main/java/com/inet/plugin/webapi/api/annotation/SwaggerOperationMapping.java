package com.inet.plugin.webapi.api.annotation;

import com.inet.annotations.InternalApi;

import io.swagger.v3.oas.annotations.Operation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.annotation.Nonnull;

/**
 * This annotation defines a mapping of a Swagger {@link Operation} to one or many HTTP methods of a REST end point.<br>
 * <br>
 * This mapping expects a {@link javax.ws.rs.Path} annotation where it is used. If the end path has to be changed, the
 * {@link Operation}s {@link Operation#operationId() operationId has to be unique}.
 */
@Target( {ElementType.TYPE, ElementType.METHOD, ElementType.ANNOTATION_TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Repeatable(SwaggerOperationMappings.class)
@InternalApi
public @interface SwaggerOperationMapping
{

  /**
   * The list of HTTP methods for this {@link Operation} {@link Path}.
   *
   * @return a list of methods.
   */
  @Nonnull
  String[] methods();

  /**
   * The {@link Operation} for these {@link #methods()}.
   *
   * @return an {@link Operation} for the {@link #methods()}.
   */
  @Nonnull
  Operation operation();

}
