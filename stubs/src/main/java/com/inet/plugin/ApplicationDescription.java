package com.inet.plugin;

/** Stand-in for the host server (not part of the plug-ins): name and version of the host application. */
public class ApplicationDescription {

    private static final ApplicationDescription INSTANCE = new ApplicationDescription();

    public static ApplicationDescription get() {
        return INSTANCE;
    }

    public String getApplicationName() {
        return "Plug-in host";
    }

    public Version getVersion() {
        return new Version( 1, 0 );
    }

    /** A version number */
    public record Version( int major, int minor ) {
        @Override
        public String toString() {
            return major + "." + minor;
        }
    }
}
