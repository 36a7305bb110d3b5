package com.inet.lib.io;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

/** Stand-in for the host server (not part of the plug-ins): a writer that writes UTF-8 to a stream. */
public class UTF8StreamWriter extends OutputStreamWriter {

    public UTF8StreamWriter( OutputStream out ) {
        super( out, StandardCharsets.UTF_8 );
    }
}
