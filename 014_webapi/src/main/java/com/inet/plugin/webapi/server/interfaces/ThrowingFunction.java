package com.inet.plugin.webapi.server.interfaces;

import java.io.IOException;

/**
 * interface to supply a function which may throw an {@link IOException}
 * 
 * 
 * @param <T> type of the input
 * @param <V> type of the result
 */
@FunctionalInterface
public interface ThrowingFunction<T, V>
{

    /**
     * Run a method which may throw an {@link IOException}
     * @param t input for the method
     * @return result of the method
     * @throws IOException if an I/O Exception occurs
     */
    V accept( T t ) throws IOException;
}
