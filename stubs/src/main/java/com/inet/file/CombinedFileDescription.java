package com.inet.file;

/** Stand-in for the host server (not part of the plug-ins): registers a combined file of a plug-in for an application such as the remote GUI. */
public class CombinedFileDescription {

    private final String application;

    private final int priority;

    private final String fileName;

    private final FileCombiner.CombinedFile file;

    public CombinedFileDescription( String application, int priority, String fileName, FileCombiner.CombinedFile file ) {
        this.application = application;
        this.priority = priority;
        this.fileName = fileName;
        this.file = file;
    }

    public CombinedFileDescription( String application, String fileName, FileCombiner.CombinedFile file ) {
        this( application, 0, fileName, file );
    }

    public String getApplication() {
        return application;
    }

    public int getPriority() {
        return priority;
    }

    public String getFileName() {
        return fileName;
    }

    public FileCombiner.CombinedFile getFile() {
        return file;
    }
}
