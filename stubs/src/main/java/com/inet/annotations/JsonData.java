package com.inet.annotations;

import java.lang.annotation.*;

/** Stand-in for the host server (not part of the plug-ins): marks a class that is written to or read from JSON. */
@Retention( RetentionPolicy.RUNTIME )
@Target( ElementType.TYPE )
public @interface JsonData {
}
