package com.inet.plugin.taskplanner.cowork.server.util;

import jakarta.servlet.ServletException;

import java.io.IOException;

/**
 * like BiConsumer with 3 parameters and a {@link IOException}
 * 
 * @param <T> The type of the first argument to write operation.
 * @param <U> The type of the second argument to write operation.
 * @param <V> The type of the third argument to write operation.
 */
@FunctionalInterface
public interface ThrowingTriConsumer<T, U, V> {

    /**
     * Performs this operation on the given arguments.
     * 
     * @param  t the first input argument
     * @param  u the second input argument
     * @param  v the third input argument
     * @throws ServletException if body cannot be written.
     * @throws IOException      if body cannot be written.
     */
    public void accept(T t, U u, V v) throws ServletException, IOException;

}
