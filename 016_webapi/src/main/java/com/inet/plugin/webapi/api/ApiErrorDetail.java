package com.inet.plugin.webapi.api;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A single validation or request error detail for an API error response.
 *
 * @param location the technical location of the failed element, for example {@code body.operations[0].day}.
 * @param path     an optional JSON pointer or another stable path.
 * @param code     a client-relevant technical error code, for example {@code INVALID_OPERATION_ID}.
 * @param message  a human-readable error message.
 */
@JsonData
@InternalApi
public record ApiErrorDetail(@Nonnull String location, @Nullable String path, @Nonnull String code,
                             @Nonnull String message) { }
