package com.inet.lib.io;

import java.io.ByteArrayOutputStream;

/** Stand-in for the host server (not part of the plug-ins): an unsynchronised byte buffer. */
public class FastByteArrayOutputStream extends ByteArrayOutputStream {
}
