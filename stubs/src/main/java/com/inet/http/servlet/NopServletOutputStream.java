package com.inet.http.servlet;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.WriteListener;

/**
 * Stand-in for the host's output stream that discards everything written to it.
 */
public class NopServletOutputStream extends ServletOutputStream {

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public void setWriteListener( WriteListener writeListener ) {
        // nothing to write
    }

    @Override
    public void write( int b ) {
        // discarded
    }
}
