package com.inet.plugin.webapi.api;

import com.inet.annotations.InternalApi;

import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * API exception with an HTTP status and technical error details.
 */
@InternalApi
public class ApiException extends RuntimeException {

    /**
     * Always in the range 400 to 599; the constructor rejects anything else.
     */
    private final int status;

    private final String code;

    private final String clientMessage;

    private final List<ApiErrorDetail> details;

    /**
     * Creates an exception without field details.
     *
     * @param status  the HTTP status, must be an error status.
     * @param code    the stable API error code.
     * @param message the human-readable error message without stack trace.
     */
    public ApiException(int status, @Nonnull String code, @Nonnull String message) {
        // No field details and no cause; the details list is empty, never null.
        this(status, code, message, List.of(), null);
    }

    /**
     * Creates an exception.
     *
     * @param status  the HTTP status, must be an error status.
     * @param code    the stable API error code.
     * @param message the human-readable error message without stack trace.
     * @param details optional validation details.
     * @param cause   optional original exception.
     */
    public ApiException(int status, @Nonnull String code, @Nonnull String message, @Nonnull List<ApiErrorDetail> details, @Nullable Throwable cause) {
        // Message and cause are handed to RuntimeException; a null message fails before the status
        // check.
        super(Objects.requireNonNull(message), cause);
        // Success and redirect codes are rejected, e.g. 200 or 302 throw IllegalArgumentException.
        if (status < 400 || status > 599) {
            throw new IllegalArgumentException("An API error status must be between 400 and 599.");
        }
        this.status = status;
        this.code = Objects.requireNonNull(code);
        // Kept in a separate field, so getClientMessage returns the constructor message regardless
        // of how getMessage behaves.
        this.clientMessage = message;
        // List.copyOf gives an unmodifiable copy and rejects null elements, so later changes to
        // the caller's list have no effect here.
        this.details = List.copyOf(Objects.requireNonNull(details));
    }

    /**
     * Creates a standard 400 validation exception.
     *
     * @param code     the stable API error code.
     * @param message  the human-readable error message.
     * @param location the technical location of the failed element.
     * @param path     an optional JSON pointer or path.
     * @return the API exception.
     */
    public static @Nonnull ApiException badRequest(@Nonnull String code, @Nonnull String message, @Nonnull String location, @Nullable String path) {
        // The single detail repeats the exception code and message, together with the failed
        // location.
        ApiErrorDetail detail = new ApiErrorDetail(location, path, code, message);
        return new ApiException(400, code, message, List.of(detail), null);
    }

    /**
     * Creates a standard 403 exception.
     *
     * @param code    the stable API error code.
     * @param message the human-readable error message.
     * @return the API exception.
     */
    public static @Nonnull ApiException forbidden(@Nonnull String code, @Nonnull String message) {
        return new ApiException(403, code, message);
    }

    /**
     * Creates a standard 404 exception.
     *
     * @param code    the stable API error code.
     * @param message the human-readable error message.
     * @return the API exception.
     */
    public static @Nonnull ApiException notFound(@Nonnull String code, @Nonnull String message) {
        return new ApiException(404, code, message);
    }

    /**
     * Creates a standard 409 exception.
     *
     * @param code    the stable API error code.
     * @param message the human-readable error message.
     * @return the API exception.
     */
    public static @Nonnull ApiException conflict(@Nonnull String code, @Nonnull String message) {
        return new ApiException(409, code, message);
    }

    /**
     * Returns the HTTP status.
     *
     * @return the HTTP status.
     */
    public int getStatus() {
        return status;
    }

    /**
     * Returns the stable API error code.
     *
     * @return the stable API error code.
     */
    public @Nonnull String getCode() {
        return code;
    }

    /**
     * Returns the human-readable error message.
     *
     * @return the human-readable error message.
     */
    public @Nonnull String getClientMessage() {
        return clientMessage;
    }

    /**
     * Returns the field level validation details.
     *
     * @return the validation details.
     */
    public @Nonnull List<ApiErrorDetail> getDetails() {
        return details;
    }
}
