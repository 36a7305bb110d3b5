package com.inet.lib.util;

/** Stand-in for the host server (not part of the plug-ins): a scope that undoes a thread setting when closed. */
public interface Scope extends AutoCloseable {

    @Override
    void close();
}
