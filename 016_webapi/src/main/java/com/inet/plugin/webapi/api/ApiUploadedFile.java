package com.inet.plugin.webapi.api;

import com.inet.annotations.InternalApi;

import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A streamed file part from a multipart API request.
 */
@InternalApi
public interface ApiUploadedFile
{

    /**
     * Returns the multipart part name.
     *
     * @return the multipart part name.
     */
    @Nonnull
    String getPartName();

    /**
     * Returns the uploaded file name.
     *
     * @return the uploaded file name.
     */
    @Nonnull
    String getFileName();

    /**
     * Returns the multipart content type.
     *
     * @return the multipart content type, or null if not sent.
     */
    @Nullable
    String getContentType();

    /**
     * Returns the uploaded file size.
     *
     * @return the uploaded file size.
     */
    long getSize();

    /**
     * Opens the uploaded file data stream.
     *
     * @return the uploaded file data stream.
     * @throws IOException if the stream cannot be opened.
     */
    @Nonnull
    InputStream openStream() throws IOException;
}
