package com.inet.plugin.webapi.api.annotation;

import com.inet.annotations.InternalApi;

import io.swagger.v3.oas.annotations.Parameter;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.annotation.Nonnull;

/**
 * A request handler can have a normal and alternative description. Normal is more for i.e. a GUID and alternative for the human readable usage.
 * Alternative should refer to a path which is allowed to be called for normal.
 */
@Target( { ElementType.CONSTRUCTOR, ElementType.ANNOTATION_TYPE })
@Retention(RetentionPolicy.RUNTIME)
@Inherited
@InternalApi
public @interface AlternativePathInfo
{
    /**
     * The path
     *
     * @return the path
     */
    public @Nonnull
    PathInfo pathInfo();

    /**
     * The parameter for the {@link PathInfo} and {@link #pathInfo()}
     *
     * @return the parameter
     */
    public @Nonnull
    Parameter[] parameter();
}
