package com.inet.taskplanner.server.api.result;

/** Stand-in for the host server (not part of the plug-ins): a text result. */
public interface TextResult extends Result {

    String getText() throws java.io.IOException;

    @Override
    default ResultFlavor getFlavor() {
        return ResultFlavor.TEXT;
    }
}
