package com.inet.plugin.webapi.api.annotation;

import com.inet.annotations.InternalApi;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The HTTP GET method of a SubRequestHandler. Only methods with this annotation
 * will be called as GET from the browser. For this method an entry in swagger
 * will be made automatically. If the method has no parameters it can be used to
 * declare a field in a JSON response.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target( {ElementType.METHOD, ElementType.FIELD})
@InternalApi
public @interface Get
{
  /**
   * The path under that this handler will be available under all subpaths are
   * unsupported. The path consists of segments, which are all separated by
   * &quot;/&quot;. Special values are also supported.
   * <ul>
   * <li>#GENERIC# This will match any path segment</li>
   * </ul>
   * 
   * @return the path in which this handler will be called
   */
  String path() default "";

  /**
   * Give an hint what is returned in the format of JSONFormatter.
   *
   * @return empty as default
   */
  String format() default "";

  /**
   * Help about the result produced by this method. Only useful if format is different to json.
   * @return the mime type
   */
  String produces() default "application/json";

}
