package com.inet.plugin.ai.typesafe;

import com.inet.annotations.PublicApi;

/**
 * Thrown when a TypeSafe request cannot be built, sent or read.
 */
@PublicApi
public class TypeSafeException extends RuntimeException {

    /**
     * @param message the description of the failure
     */
    public TypeSafeException(String message) {
        super(message);
    }

    /**
     * @param message the description of the failure
     * @param cause the cause
     */
    public TypeSafeException(String message, Throwable cause) {
        super(message, cause);
    }
}
