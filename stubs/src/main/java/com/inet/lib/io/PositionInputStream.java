package com.inet.lib.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Stand-in for the host server (not part of the plug-ins): an input stream that counts the bytes read. */
public class PositionInputStream extends FilterInputStream {

    private long position;

    public PositionInputStream( InputStream in ) {
        super( in );
    }

    @Override
    public int read() throws IOException {
        int b = super.read();
        if( b >= 0 ) {
            position++;
        }
        return b;
    }

    @Override
    public int read( byte[] b, int off, int len ) throws IOException {
        int count = super.read( b, off, len );
        if( count > 0 ) {
            position += count;
        }
        return count;
    }

    public long getPosition() {
        return position;
    }
}
