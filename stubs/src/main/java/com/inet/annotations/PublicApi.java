package com.inet.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Stand-in for the host server (not part of the plug-ins): marks an API that other plug-ins may use. */
@Documented
@Retention( RetentionPolicy.CLASS )
public @interface PublicApi {
}
