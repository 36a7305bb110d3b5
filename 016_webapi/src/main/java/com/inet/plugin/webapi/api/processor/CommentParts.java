/*
 * Immutable holder for an HTML description, a return-value description and per-parameter
 * descriptions keyed by name.
 */
package com.inet.plugin.webapi.api.processor;

import java.util.Map;

import javax.annotation.Nonnull;

record CommentParts( @Nonnull String description,
					   @Nonnull String getReturnDescription,
					   @Nonnull Map<String, String> getParamDescriptions ) {
}
