package com.inet.plugin.webapi.api.annotation;

import com.inet.annotations.InternalApi;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The HTTP POST method for creating a child.<br>
 * Any POST Action creating an object.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@InternalApi
public @interface Create
{
  // no fields in this annotation
}
