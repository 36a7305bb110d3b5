package com.inet.plugin.webapi.api.annotation;

import com.inet.annotations.InternalApi;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The HTTP DELETE method for removing a child. Use POST action with a path for everything else;
 *
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@InternalApi
public @interface Delete
{
  // no fields in this annotation
}
