package com.inet.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Stand-in for the host server (not part of the plug-ins): marks an API that is for internal use only. */
@Documented
@Retention( RetentionPolicy.CLASS )
public @interface InternalApi {
}
