package com.inet.plugin.webapi.api.annotation;

import com.inet.annotations.InternalApi;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Optional documentation annotation for the partial path represented by
 * {@link RequestHandler}.
 */
@Target( { ElementType.CONSTRUCTOR, ElementType.ANNOTATION_TYPE })
@Retention(RetentionPolicy.RUNTIME)
@Inherited
@InternalApi
public @interface PathInfo
{
    /**
     * The partial path component for the {@link RequestHandler}. It must be a
     * unique identifier. Use the lower-case of the class' name if unsure about
     * a naming-scheme right now.
     *
     * @return the partial path
     */
    public @Nonnull
    String path();

    /**
     * An optional description for this partial path info
     *
     * @return the description
     */
    public @Nullable
    String description() default "";

    /**
     * An optional summary for this partial path info
     *
     * @return the summary
     */
    public @Nullable
    String summary() default "";
}
