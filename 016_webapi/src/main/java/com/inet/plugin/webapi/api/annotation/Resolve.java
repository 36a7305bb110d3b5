package com.inet.plugin.webapi.api.annotation;

import com.inet.annotations.InternalApi;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation must be set to exact one method in a RequestHandler that
 * resolves a string value to an object that is used as parameter of all other
 * methods using this object. Use this if your handler has no direct handling of
 * an object. Do not use this annotation in combination with #Set or #Get
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@InternalApi
public @interface Resolve
{
  // only marker annotation
}
