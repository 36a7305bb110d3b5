package com.inet.plugin.webapi.server.annotation;

import javax.annotation.Nullable;

import org.jsoup.Jsoup;
import org.jsoup.safety.Safelist;

/**
 * Renders the description of an annotation endpoint, which the annotation processor already turned
 * into HTML, as safe HTML for the help pages.
 */
final class DescriptionRenderer {

  private DescriptionRenderer() {
  }

  /**
   * @param description the HTML description, may be null
   * @return the sanitized HTML, an empty string for a null or blank description
   */
  static String render( @Nullable String description ) {
    if( description == null || description.isBlank() ) {
      return "";
    }
    return Jsoup.clean( description, Safelist.relaxed() );
  }
}
