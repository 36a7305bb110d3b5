package com.inet.taskplanner.server.api.result;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/** Stand-in for the host server (not part of the plug-ins): a file result held in memory. */
public class FileResult implements Result {

    private final String fileName;

    private final byte[] content;

    public FileResult( String fileName, byte[] content ) {
        this.fileName = fileName;
        this.content = content;
    }

    public String getFileName() {
        return fileName;
    }

    public InputStream getFileContent() {
        return new ByteArrayInputStream( content );
    }

    @Override
    public ResultFlavor getFlavor() {
        return ResultFlavor.FILE;
    }
}
