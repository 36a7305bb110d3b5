package com.inet.plugin;

import java.lang.annotation.*;

/** Stand-in for the host server (not part of the plug-ins): describes a server plug-in. */
@Retention( RetentionPolicy.RUNTIME )
@Target( ElementType.TYPE )
public @interface PluginInfo {
    String id();

    String version() default "";

    String group() default "";

    String dependencies() default "";

    String optionalDependencies() default "";

    String packages() default "";

    String icon() default "";

    String flags() default "";

    String internal() default "";

    String external() default "";

    String initAfter() default "";
}
