package com.inet.plugin.webapi.server.annotation;

import com.inet.lib.io.UTF8StreamWriter;
import com.inet.lib.json.Json;
import com.inet.plugin.webapi.api.ApiException;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.annotation.Nonnull;

/**
 * Writes status, body and content type of annotation endpoint responses.
 */
final class ApiResponseWriter {

    /**
     * Serializes one response payload with the server JSON serializer.
     *
     * @param response target response
     * @param status HTTP status code
     * @param payload response payload
     * @throws IOException if writing fails
     */
    static void writeJson(@Nonnull HttpServletResponse response, int status, Object payload) throws IOException {
        // The writer is flushed but not closed, so the servlet output stream is left for the
        // container to close.
        UTF8StreamWriter writer = prepareJsonResponse(response, status);
        new Json().toJson(payload, writer);
        writer.flush();
    }

    /**
     * Prepares one response for a stream-serialized JSON payload.
     *
     * @param response target response
     * @param status HTTP status code
     * @return writer positioned at the response body
     * @throws IOException if writing fails
     */
    static @Nonnull UTF8StreamWriter prepareJsonResponse(@Nonnull HttpServletResponse response, int status)
            throws IOException {
        // Status and headers must be set before the body is written, because they cannot change
        // once the response is committed.
        response.setStatus(status);
        response.setContentType("application/json; charset=utf-8");
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        return new UTF8StreamWriter(response.getOutputStream());
    }

    /**
     * Writes a Web API error envelope for an endpoint-specific exception.
     *
     * @param response target response
     * @param exception API exception
     * @throws IOException if writing fails
     */
    static void writeApiError(@Nonnull HttpServletResponse response, @Nonnull ApiException exception) throws IOException {
        // The HTTP status and the status inside the error envelope are always the same value.
        ApiErrorResponse error = new ApiErrorResponse(exception.getStatus(), exception.getCode(),
                exception.getClientMessage(), exception.getDetails());
        writeJson(response, exception.getStatus(), error);
    }

    /**
     * Sets a status code without writing a body.
     *
     * @param response target response
     * @param status HTTP status code
     */
    static void setStatus(@Nonnull HttpServletResponse response, int status) {
        response.setStatus(status);
    }

    /**
     * Writes one raw response payload.
     *
     * @param response target response
     * @param status HTTP status code
     * @param contentType response content type
     * @param payload response payload
     * @throws IOException if writing fails
     */
    static void writeRaw(@Nonnull HttpServletResponse response, int status, @Nonnull String contentType,
                         Object payload) throws IOException {
        response.setStatus(status);
        response.setContentType(contentType);
        ServletOutputStream output = response.getOutputStream();
        // An InputStream payload is closed after copying, even if the transfer fails.
        if (payload instanceof InputStream input) {
            try (input) {
                input.transferTo(output);
            }
        } else if (payload instanceof byte[] bytes) {
            output.write(bytes);
        } else if (payload instanceof String text) {
            response.setCharacterEncoding(StandardCharsets.UTF_8.name());
            output.write(text.getBytes(StandardCharsets.UTF_8));
        } else {
            // An unsupported payload type throws after status and content type are set, but before
            // any body bytes are written.
            throw new IllegalArgumentException(
                    "A raw annotation response must be an InputStream, byte array, or String.");
        }
        output.flush();
    }
}
