/*
 * JSON shape for a context index: its path, a message, the endpoint paths under it, and a swagger
 * value.
 */
package com.inet.plugin.webapi.server.annotation;

import com.inet.annotations.JsonData;

import java.util.List;

import javax.annotation.Nonnull;

@JsonData
record ApiContextIndex( @Nonnull String path,
                        @Nonnull String message,
                        @Nonnull List<Endpoint> endpoints,
                        @Nonnull String swagger ) {

  @JsonData
  record Endpoint( @Nonnull String path ) {
  }

}
