/*
 * Binds a multipart/form-data request to the arguments of an action method. File parts go to
 * uploaded-file parameters, and a part named json is parsed into the method's one other parameter.
 * bind reads every part first, then fills values through bindJsonPart and bindUploads, and
 * failures surface as ApiException with status 400, 413 or 415. The binder keeps every wrapped
 * file it creates; close marks them unavailable and closes any stream they handed out.
 */
package com.inet.plugin.webapi.server.annotation;

import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;
import com.inet.plugin.webapi.api.ApiException;
import com.inet.plugin.webapi.api.ApiUploadedFile;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.Part;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

final class MultipartBinder implements AutoCloseable {

    /**
     * Files wrapped by any bind call, kept so close can release their streams.
     */
    private final List<PartUploadedFile> uploadedFiles = new ArrayList<>();

    /**
     * argumentIndexes lists the positions in values this binder fills; other positions are left
     * untouched.
     */
    void bind(@Nonnull EndpointDescriptor namer, @Nonnull Method method, @Nonnull Parameter[] parameters,
            @Nonnull Object[] values, @Nonnull List<Integer> argumentIndexes,
            @Nonnull HttpServletRequest request) {
        checkMultipartContentType(request);
        List<Integer> uploadIndexes = argumentIndexes.stream()
                .filter(index -> UploadedFileParameters.isUploadedFileParameter(parameters[index]))
                .toList();
        List<Integer> jsonIndexes = argumentIndexes.stream()
                .filter(index -> !UploadedFileParameters.isUploadedFileParameter(parameters[index]))
                .toList();
        // Checked before the try block below, so this configuration error is not caught there and
        // reported as 413.
        if (jsonIndexes.size() > 1) {
            throw new IllegalStateException(
                    "A multipart @Action method can have at most one JSON request parameter: " + method);
        }

        Part jsonPart = null;
        List<PartUploadedFile> files = new ArrayList<>();
        try {
            for (Part part : request.getParts()) {
                // A part is a file unless the method has a JSON parameter and the part is named
                // json. A part without a submitted file name outside that case is rejected with
                // 400.
                if (jsonIndexes.isEmpty() || !"json".equals(part.getName())) {
                    if (part.getSubmittedFileName() == null) {
                        throw ApiException.badRequest("unexpected_multipart_part",
                                "The multipart request contains an unsupported form part.",
                                "body", part.getName());
                    }
                    PartUploadedFile file = new PartUploadedFile(part);
                    // Registered as soon as it is wrapped, so close can still release it if a
                    // later check fails.
                    uploadedFiles.add(file);
                    files.add(file);
                } else if (jsonPart != null) {
                    throw ApiException.badRequest("duplicate_json_part",
                            "The multipart request contains more than one JSON part.", "body", "json");
                } else {
                    jsonPart = part;
                }
            }
        } catch (IllegalStateException e) {
            throw new ApiException(413, "upload_too_large",
                    "The multipart request exceeds the configured upload limit.", List.of(), e);
        } catch (IOException | ServletException e) {
            throw new ApiException(400, "invalid_multipart",
                    "The multipart request could not be read.", List.of(), e);
        }
        // JSON is bound before uploads, and values filled before a failure stay in the array.
        bindJsonPart(namer, method, parameters, values, jsonIndexes, jsonPart);
        bindUploads(namer, method, parameters, values, uploadIndexes, files);
    }

    private static void bindJsonPart(@Nonnull EndpointDescriptor namer, @Nonnull Method method,
            @Nonnull Parameter[] parameters, @Nonnull Object[] values, @Nonnull List<Integer> jsonIndexes,
            @Nullable Part jsonPart) {
        if (jsonIndexes.isEmpty()) {
            if (jsonPart != null) {
                throw ApiException.badRequest("unexpected_json_part",
                        "The action does not accept JSON request data.", "body", "json");
            }
            return;
        }
        // At most one JSON index exists after the check in bind.
        int index = jsonIndexes.get(0);
        String parameterName = namer.parameterName(method, index);
        if (jsonPart == null) {
            if (NullableParameters.isNullable(parameters[index])) {
                values[index] = null;
                return;
            }
            throw ApiException.badRequest("missing_json_part",
                    "The multipart request is missing its JSON part.", "body", "json");
        }
        // Media parameters such as charset are ignored; a part without a content type compares
        // against null and is rejected with 415.
        if (!"application/json".equalsIgnoreCase(stripMediaParameters(jsonPart.getContentType()))) {
            throw new ApiException(415, "unsupported_media_type",
                    "The multipart JSON part must use application/json.");
        }
        try (InputStream in = jsonPart.getInputStream()) {
            // Deserialized to the parameter's generic type. A JSON null is accepted only for
            // @Nullable parameters; any other result that is not an instance of the raw parameter
            // type, null included, is a 400.
            Object value = new Json().fromJson(in, parameters[index].getParameterizedType(), null, null);
            if (value == null && NullableParameters.isNullable(parameters[index])) {
                values[index] = null;
                return;
            }
            if (!parameters[index].getType().isInstance(value)) {
                throw ApiException.badRequest("object_body_required",
                        "The JSON part must be an object matching the action request type.", "body", parameterName);
            }
            values[index] = value;
        } catch (IOException | JsonException e) {
            throw new ApiException(400, "invalid_json",
                    "The multipart JSON part is not valid JSON.", List.of(), e);
        }
    }

    /**
     * With exactly one single-file parameter and no list parameter, the file is bound whatever its
     * part name. Otherwise each single-file parameter claims the file whose part name equals its
     * parameter name. A list parameter then takes every leftover file, and leftovers without one
     * are rejected.
     */
    private static void bindUploads(@Nonnull EndpointDescriptor namer, @Nonnull Method method,
            @Nonnull Parameter[] parameters, @Nonnull Object[] values, @Nonnull List<Integer> uploadIndexes,
            @Nonnull List<PartUploadedFile> files) {
        List<Integer> singleIndexes = uploadIndexes.stream()
                .filter(index -> UploadedFileParameters.isUploadedFile(parameters[index])).toList();
        Integer listIndex = uploadIndexes.stream()
                .filter(index -> UploadedFileParameters.isUploadedFileList(parameters[index])).findFirst().orElse(null);
        if (singleIndexes.size() == 1 && listIndex == null) {
            bindSingleUpload(namer, method, parameters, values, singleIndexes.get(0), files);
            return;
        }

        // Example: parameters avatar and a file list, with parts avatar, doc1 and doc2, bind
        // avatar to the avatar part and the list to doc1 and doc2.
        List<PartUploadedFile> remaining = new ArrayList<>(files);
        for (int index : singleIndexes) {
            String parameterName = namer.parameterName(method, index);
            List<PartUploadedFile> matching = remaining.stream()
                    .filter(file -> parameterName.equals(file.getPartName())).toList();
            if (matching.size() > 1) {
                throw ApiException.badRequest("duplicate_upload",
                        "A single upload parameter received more than one file.", "body", parameterName);
            }
            if (matching.isEmpty()) {
                if (NullableParameters.isNullable(parameters[index])) {
                    values[index] = null;
                    continue;
                }
                throw ApiException.badRequest("missing_upload",
                        "A required uploaded file is missing.", "body", parameterName);
            }
            PartUploadedFile file = matching.get(0);
            values[index] = file;
            remaining.remove(file);
        }

        if (listIndex != null) {
            String parameterName = namer.parameterName(method, listIndex);
            // A @Nullable list parameter receives an empty list rather than null when nothing is
            // left.
            if (remaining.isEmpty() && !NullableParameters.isNullable(parameters[listIndex])) {
                throw ApiException.badRequest("missing_upload",
                        "At least one uploaded file is required.", "body", parameterName);
            }
            // Copied into an unmodifiable list so the invoked method cannot alter the binder's
            // working list.
            values[listIndex] = Collections.unmodifiableList(new ArrayList<>(remaining));
            return;
        }
        if (!remaining.isEmpty()) {
            throw ApiException.badRequest("unexpected_upload",
                    "The multipart request contains an unexpected uploaded file.", "body",
                    remaining.get(0).getPartName());
        }
    }

    private static void bindSingleUpload(@Nonnull EndpointDescriptor namer, @Nonnull Method method,
            @Nonnull Parameter[] parameters, @Nonnull Object[] values, int index,
            @Nonnull List<PartUploadedFile> files) {
        String parameterName = namer.parameterName(method, index);
        if (files.isEmpty()) {
            if (NullableParameters.isNullable(parameters[index])) {
                values[index] = null;
                return;
            }
            throw ApiException.badRequest("missing_upload",
                    "A required uploaded file is missing.", "body", parameterName);
        }
        if (files.size() > 1) {
            throw ApiException.badRequest("unexpected_upload",
                    "The action accepts only one uploaded file.", "body", files.get(1).getPartName());
        }
        values[index] = files.get(0);
    }

    @SuppressFBWarnings(value = "SERVLET_CONTENT_TYPE",
            justification = "The client media type selects the documented multipart request parser.")
    private static void checkMultipartContentType(@Nonnull HttpServletRequest request) {
        if (!"multipart/form-data".equalsIgnoreCase(
                stripMediaParameters(request.getContentType()))) {
            throw new ApiException(415, "unsupported_media_type",
                    "The request body must use multipart/form-data.");
        }
    }

    /**
     * Example: "multipart/form-data; boundary=x" becomes "multipart/form-data"; null stays null.
     */
    private static @Nullable String stripMediaParameters(@Nullable String contentType) {
        return contentType == null ? null : contentType.split(";", 2)[0].trim();
    }

    @Override
    public void close() {
        uploadedFiles.forEach(PartUploadedFile::close);
    }

    /**
     * Adapts a servlet Part to ApiUploadedFile and records every stream it hands out, so the
     * owning binder can close them.
     */
    private static final class PartUploadedFile implements ApiUploadedFile {

        private final Part part;

        private final List<InputStream> openStreams = new ArrayList<>();

        private boolean closed;

        private PartUploadedFile(@Nonnull Part part) {
            this.part = part;
        }

        @Override
        public @Nonnull String getPartName() {
            return part.getName();
        }

        @Override
        public @Nonnull String getFileName() {
            String fileName = part.getSubmittedFileName();
            return fileName == null ? "" : fileName;
        }

        @Override
        public @Nullable String getContentType() {
            return part.getContentType();
        }

        @Override
        public long getSize() {
            return part.getSize();
        }

        @Override
        public @Nonnull InputStream openStream() throws IOException {
            // Once the file is closed, openStream throws IOException; streams opened earlier were
            // closed by close.
            if (closed) {
                throw new IOException("The uploaded file is no longer available.");
            }
            InputStream in = part.getInputStream();
            openStreams.add(in);
            return in;
        }

        /**
         * Marks the file unavailable, closes each stream handed out so far, and then forgets them.
         */
        private void close() {
            closed = true;
            for (InputStream in : openStreams) {
                try {
                    in.close();
                } catch (IOException e) {
                    // close failures are ignored
                }
            }
            openStreams.clear();
        }
    }
}
