package com.inet.plugin.webapi.api.annotation;

import com.inet.annotations.InternalApi;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * On a path using the {@link Action} annotation all method calls are only
 * accepted, if they sending a parameter with the key 'Actionproceed'. Without
 * this parameter a question is send to the client to proceed first. If this
 * annotation is present it is possible to call an action without this knowhow
 * to proceed. <br>
 * All automatically handled methods, like create, delete, set, ... are marked with this
 * annotation.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@InternalApi
public @interface Commit
{
}
