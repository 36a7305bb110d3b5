/*
 * Streams a multipart/form-data request body into an HttpURLConnection. The constructor sets
 * chunked output and the boundary header, each writeFile or writeJson call appends one part, and
 * close appends the closing boundary marker. Every write goes through writeBody, which stages
 * header text in an in-memory buffer and copies it to the connection's output stream. All parts
 * must therefore be written before close, and, as HttpURLConnection requires, before the response
 * is read.
 */
package com.inet.plugin.taskplanner.cowork.server.util;

import com.inet.http.utils.MimeTypes;
import com.inet.lib.io.FastByteArrayInputStream;
import com.inet.lib.io.FastByteArrayOutputStream;
import com.inet.lib.json.Json;
import com.inet.lib.util.IOFunctions;

import jakarta.servlet.ServletException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

/**
 * Utility Class to Create a Multipart Connection
 */
public class MultipartRequestWriter implements AutoCloseable {

    private final String boundary;

    private HttpURLConnection connection;

    /**
     * Create a new Request for the given Connection
     * 
     * @param connection to use
     */
    public MultipartRequestWriter(HttpURLConnection connection) {
        // The same boundary value separates every part and forms the closing marker.
        boundary = Long.toHexString(System.currentTimeMillis());
        this.connection = connection;
        connection.setDoOutput(true);
        // Chunked streaming sends the body in 1024-byte chunks without a known total length, so
        // the connection does not have to buffer the whole upload.
        connection.setChunkedStreamingMode(1024);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
    }

    private void writeBody(ThrowingTriConsumer<FastByteArrayOutputStream, PrintWriter, OutputStream> body) {
        try (FastByteArrayOutputStream outputBuffer = new FastByteArrayOutputStream();
             PrintWriter writer = new PrintWriter(new OutputStreamWriter(outputBuffer, StandardCharsets.UTF_8), true);) {
            // Only the buffer and writer are closed by the try block; the connection stream stays
            // open so later parts can follow.
            OutputStream out = connection.getOutputStream();
            body.accept(outputBuffer, writer, out);
            writer.flush();

            // Text the body left in the buffer, such as a trailing CRLF or the closing marker, is
            // sent last.
            outputBuffer.writeTo(out);
        } catch (IOException | ServletException e) {
            // IO and servlet failures surface as an unchecked IllegalStateException, so callers
            // see no checked exception.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Output an Json Object.
     * 
     * @param  object to use
     */
    public void writeJson(Object object) {
        StringBuilder buffer = new StringBuilder();
        new Json().toJson(object, buffer);
        // The JSON becomes a UTF-8 part named "json" with file name "json.json", and MimeTypes
        // picks its content type from that name.
        writeFile("json", "json.json", new FastByteArrayInputStream(buffer.toString().getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Write a single (binary) file
     * 
     * @param  fieldName name of the field in the multipart entry
     * @param  fileName  of the file
     * @param  inputData to read from
     */
    public void writeFile(String fieldName, String fileName, InputStream inputData) {
        writeBody((outputBuffer, writer, out) -> {
            writer.append("--" + MultipartRequestWriter.this.boundary).append("\r\n");
            writer.append("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName + "\"")
                  .append("\r\n");
            writer.append("Content-Type: " + MimeTypes.getMimeType(fileName)).append("\r\n");
            writer.append("\r\n").flush();
            // The headers must reach the stream before the file bytes. Resetting the buffer keeps
            // writeBody's final copy from sending them a second time.
            outputBuffer.writeTo(out);
            IOFunctions.copyData(inputData, out);
            outputBuffer.reset();
            writer.append("\r\n");
        });
    }

    @Override
    public void close() throws Exception {
        // Writes "--boundary--", which ends the body; no part may be written after this.
        writeBody((outputBuffer, writer, out) -> {
            writer.append("--" + MultipartRequestWriter.this.boundary + "--").append("\r\n");
        });
    }

}
