package com.inet.plugin.webapi.server.interfaces;

import java.io.IOException;

/**
 * A consumer of three arguments that throws {@link IOException}.
 *
 */
@FunctionalInterface
public interface IoTriConsumer<T, U, V>
{

    /**
     * Performs this operation on the given arguments.
     *
     * @param t the first input argument
     * @param u the second input argument
     * @param v the third input argument
     * @throws IOException if a I/O error occurs
     */
    void accept( T t, U u, V v ) throws IOException;

}
