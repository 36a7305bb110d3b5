/*
 * Treats a reflected parameter as nullable when @Nullable is on the parameter itself or on its
 * annotated type.
 */
package com.inet.plugin.webapi.server.annotation;

import java.lang.reflect.Parameter;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

final class NullableParameters {

    static boolean isNullable(@Nonnull Parameter parameter) {
        return parameter.isAnnotationPresent(Nullable.class)
                || parameter.getAnnotatedType().isAnnotationPresent(Nullable.class);
    }
}
