package com.inet.plugin.webapi.api;

import com.inet.annotations.InternalApi;

import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * Describes one API endpoint context for UI listing.
 */
@InternalApi
public final class WebAPIContextInfo
{

    private final String name;

    private final String path;

    /**
     * Localized text, only for display; getName is the technical key.
     */
    private final String displayName;

    /**
     * Creates a context description.
     *
     * @param name the technical context name, for example core.
     * @param path the request path prefix.
     * @param displayName the localized display name of the extension.
     */
    public WebAPIContextInfo( @Nonnull String name, @Nonnull String path, @Nonnull String displayName )
    {
        // All three values are required; a null value fails here with a NullPointerException.
        this.name = Objects.requireNonNull( name );
        this.path = Objects.requireNonNull( path );
        this.displayName = Objects.requireNonNull( displayName );
    }

    /**
     * Returns the technical context name.
     *
     * @return the technical context name, for example core.
     */
    @Nonnull
    public String getName()
    {
        return name;
    }

    /**
     * Returns the request path prefix.
     *
     * @return the request path prefix, for example /api/core.
     */
    @Nonnull
    public String getPath()
    {
        return path;
    }

    /**
     * Returns the localized display name.
     *
     * @return the display name of the extension.
     */
    @Nonnull
    public String getDisplayName()
    {
        return displayName;
    }
}
