package com.inet.plugin.webapi.api.interfaces;

import com.inet.annotations.InternalApi;

/**
 * Custom endpoint path token binding
 *
 */
@InternalApi
public interface TypedPathToken<PATH_TOKEN> {
    /**
     * @return the name of the segment to recognize in routes with dash blocks
     */
    String getName();

    /**
     * Translate given segment into given PATH_TOKEN (= ID). The path token is used as toString value within the token
     * to be put into a path string.
     *
     * @param pathSegment of a dash segment
     * @return token
     */
    PATH_TOKEN typeFor(String pathSegment);

    /**
     * Check if the segment belongs to this token
     *
     * @param token of a dash segment
     * @return true when token can handle given text
     */
    default boolean canHandle(String token) {
        // Any exception or error thrown by typeFor, including a parse failure on unexpected text,
        // counts as "cannot handle" instead of propagating. A null result is treated the same way.
        try {
            return typeFor(token) != null;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * With above canHandle implementation, this method will just trust the user (speed up)
     *
     * @param token of a dash segment
     * @return true when the token can be handled without resolving it
     */
    default boolean canHandleWithoutResolving(String token) {
        // Default false makes every check resolve the segment through canHandle. An override that
        // returns true skips that resolution.
        return false;
    }

    /**
     * Get path token representation to use in generic paths (that can't handle the specific return for {@link #typeFor(String)})
     *
     * @return token presentation
     */
    default String getGenericPathToken() {
        // For a token named "user" this yields "-user-id-".
        return '-' + getName() + "-id-";
    }
}
