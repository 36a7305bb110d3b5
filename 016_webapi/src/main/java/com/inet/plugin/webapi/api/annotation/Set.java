package com.inet.plugin.webapi.api.annotation;

import com.inet.annotations.InternalApi;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The HTTP SET method of a SubRequestHandler.<br>
 * Only methods with this annotation will be called as POST from the browser. For this method an
 * entry in swagger will be made automatically. The annotated method must have a parameter to set on the target. For this
 * documentation it is important that all Set methods has one help annotation defined. <br>
 * This method can annotated a field as well for declare the returned json of another call. In this case a SetMethod will
 * be automatically added.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target( {ElementType.METHOD, ElementType.FIELD})
@InternalApi
public @interface Set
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
}
