/*
 * Serves the skills stored as JSON in the ai.skills configuration value to GET requests: with no
 * path segment it returns the whole list sorted by name, with one segment the matching skill, and
 * with more it answers 404. The value is read and parsed on every call. Parsing is lenient:
 * malformed JSON, a non-array value or entries without a name yield fewer entries or an empty list
 * instead of an error.
 */
package com.inet.plugin.ai.webapi.handler;

import com.inet.config.ConfigurationManager;
import com.inet.lib.json.Json;
import com.inet.plugin.ai.webapi.data.AISkillResponseData;
import com.inet.plugin.webapi.api.ResponseWriter;
import com.inet.plugin.webapi.api.handler.RequestHandlerBase;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Reads skills context from {@code ai.skills}.
 */
public class AISkillHandler extends RequestHandlerBase<Void, Object> {

  /**
   * Creates a new request handler for skills.
   */
  public AISkillHandler() {
    super( "skills" );
  }

  @Override
  public String getHelpPageKey() {
    return "ai-webapi.skills";
  }

  @Override
  public Object handle( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, @Nullable Void body,
                        @Nonnull List<String> path, boolean isAdmin ) throws IOException {
    if( !"GET".equalsIgnoreCase( request.getMethod() ) ) {
      response.setStatus( HttpServletResponse.SC_METHOD_NOT_ALLOWED );
      return null;
    }

    // Read on each call with no caching, so configuration changes show up in the next request.
    String rawSkills = ConfigurationManager.getInstance().getCurrent().get( "ai.skills" );
    List<AISkillResponseData> skills = parseSkills( rawSkills );

    if( path.isEmpty() ) {
      return skills;
    }
    if( path.size() > 1 ) {
      ResponseWriter.notFound( response, "skills path" );
      return null;
    }

    // The path segment is URL-decoded and matched with the same rule as provider names, so a skill
    // named "Code Review" is found under "code-review".
    String requestedName = URLDecoder.decode( path.get( 0 ), StandardCharsets.UTF_8 );
    // The list is already sorted, so when several skills match, the first in collation order is
    // returned.
    for( AISkillResponseData skill : skills ) {
      if( matchesSkillName( skill.getName(), requestedName ) ) {
        return skill;
      }
    }

    ResponseWriter.notFound( response, "AI skill" );
    return null;
  }

  /**
   * Parses the config JSON into the response object list.
   */
  static @Nonnull List<AISkillResponseData> parseSkills( @Nullable String raw ) {
    if( raw == null || raw.isBlank() ) {
      return List.of();
    }

    Object parsed;
    try {
      // Any RuntimeException from parsing yields an empty list, so a broken configuration returns
      // no skills rather than an error response.
      parsed = new Json().fromJson( raw, Object.class );
    }
    catch( RuntimeException ex ) {
      return List.of();
    }

    // The top level must be a JSON array; an object or scalar yields an empty list.
    if( !(parsed instanceof List<?> values) ) {
      return List.of();
    }

    List<AISkillResponseData> result = new ArrayList<>();
    for( Object value : values ) {
      SkillEntry entry = toSkillEntry( value );
      // Entries whose name is blank, including whitespace-only names and entries of an unsupported
      // shape, are dropped.
      if( !entry.name().isBlank() ) {
        result.add( new AISkillResponseData( entry.name(), entry.description() ) );
      }
    }

    // A Locale.ROOT collator gives a locale-independent order that differs from plain
    // character-code comparison.
    Collator collator = Collator.getInstance( Locale.ROOT );
    result.sort( Comparator.comparing( AISkillResponseData::getName, collator ) );
    return result;
  }

  private static @Nonnull SkillEntry toSkillEntry( @Nullable Object value ) {
    String name = "";
    String description = "";
    // Two entry shapes are accepted: an array read as [name, description] with extra elements
    // ignored, or an object with "name" and "description" keys; a missing element or key leaves
    // "". For example ["a", "b"] gives name a and description b.
    if( value instanceof List<?> list ) {
      if( !list.isEmpty() ) {
        name = toStringValue( list.get( 0 ) );
      }
      if( list.size() > 1 ) {
        description = toStringValue( list.get( 1 ) );
      }
    }
    else if( value instanceof Map<?, ?> map ) {
      name = toStringValue( map.get( "name" ) );
      description = toStringValue( map.get( "description" ) );
    }
    return new SkillEntry( name, description );
  }

  private static @Nonnull String toStringValue( @Nullable Object value ) {
    // Null becomes "" and any other value its toString form, so a non-string name is kept as text.
    return Objects.toString( value, "" );
  }

  private static boolean matchesSkillName( @Nonnull String candidateName, @Nonnull String requestedName ) {
    if( candidateName.equalsIgnoreCase( requestedName ) ) {
      return true;
    }
    // Only the stored name is trimmed and dash-converted; the requested name is compared as
    // decoded.
    return candidateName.trim().replace( ' ', '-' ).equalsIgnoreCase( requestedName );
  }

  /**
   * Parsed representation of one entry in the {@code ai.skills} config array.
   */
  private record SkillEntry( @Nonnull String name, @Nonnull String description ) {
  }
}
