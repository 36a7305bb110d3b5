package javax.annotation;

import java.lang.annotation.*;

/** Stand-in for the host server (not part of the plug-ins): marker to silence static analysis findings. */
@Retention( RetentionPolicy.CLASS )
public @interface SuppressFBWarnings {
    String[] value() default {};

    String justification() default "";
}
