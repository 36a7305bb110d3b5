package javax.annotation;

import java.lang.annotation.*;

/** Stand-in for the host server (not part of the plug-ins): the host's own nullness annotation, usable on types. */
@Documented
@Retention( RetentionPolicy.CLASS )
@Target( { ElementType.TYPE_USE, ElementType.METHOD, ElementType.PARAMETER, ElementType.FIELD, ElementType.LOCAL_VARIABLE } )
public @interface Nonnull {
}
