package com.inet.plugin.webapi.server.annotation;

import com.inet.id.GUID;

import java.time.Instant;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nonnull;

/**
 * The scalar types that a request parameter or path value can be converted to, the same types that
 * {@link ApiAnnotationDispatcher} parses.
 */
final class ApiParameterTypes {

  private static final Set<Class<?>> SCALAR_TYPES = Set.of( String.class, boolean.class, Boolean.class, int.class, Integer.class,
      long.class, Long.class, double.class, Double.class, float.class, Float.class, short.class, Short.class, byte.class, Byte.class,
      GUID.class, UUID.class, Instant.class );

  private ApiParameterTypes() {
  }

  /**
   * @param type the parameter type
   * @return true if a single request parameter value can be converted to the type
   */
  static boolean isSupportedScalarType( @Nonnull Class<?> type ) {
    return SCALAR_TYPES.contains( type ) || type.isEnum();
  }
}
