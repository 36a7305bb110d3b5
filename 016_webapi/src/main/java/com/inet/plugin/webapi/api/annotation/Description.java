package com.inet.plugin.webapi.api.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Optional documentation of a handler, its methods, parameters or data fields for the generated
 * swagger document.
 */
@Target( { ElementType.TYPE, ElementType.METHOD, ElementType.PARAMETER, ElementType.FIELD, ElementType.CONSTRUCTOR } )
@Retention( RetentionPolicy.RUNTIME )
public @interface Description
{
    /**
     * @return the description
     */
    String description() default "";

    /**
     * @return the summary
     */
    String summary() default "";
}
