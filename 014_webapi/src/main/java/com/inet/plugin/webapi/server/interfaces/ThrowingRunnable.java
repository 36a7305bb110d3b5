package com.inet.plugin.webapi.server.interfaces;

import java.io.IOException;

/**
 * interface to supply an action which may throw an {@link IOException}
 *  
 */
@FunctionalInterface
public interface ThrowingRunnable
{
    /**
     * Run a method which may throw an {@link IOException}
     *
     * @throws IOException if an I/O Exception occurs
     */
    void accept() throws IOException;
}
