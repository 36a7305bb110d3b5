/*
 * Immutable route description: kind, path, parsed template, format and produced media type, with
 * an optional method and property route.
 */
package com.inet.plugin.webapi.server.annotation;

import java.lang.reflect.Method;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

record RouteDescriptor(@Nonnull EndpointDescriptor namer, @Nonnull RouteKind kind, @Nonnull String routePath,
        @Nonnull ApiRouteTemplate template, @Nonnull String format, @Nonnull String produces,
        @Nullable Method method, @Nullable PropertyRoute property) {
}
