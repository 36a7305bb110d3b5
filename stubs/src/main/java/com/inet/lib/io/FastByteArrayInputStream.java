package com.inet.lib.io;

import java.io.ByteArrayInputStream;

/** Stand-in for the host server (not part of the plug-ins): an unsynchronised byte input. */
public class FastByteArrayInputStream extends ByteArrayInputStream {

    public FastByteArrayInputStream( byte[] data ) {
        super( data );
    }

    public FastByteArrayInputStream( byte[] data, int offset, int length ) {
        super( data, offset, length );
    }
}
