/*
 * Turns path text into structured form: class-level endpoint paths and method-level operation
 * paths become ApiRouteTemplate objects through one shared segment grammar, and request paths
 * become lists of percent-decoded segments. Declared paths with bad slashes, empty segments,
 * backslashes, percent signs, control characters, invalid or repeated placeholders, dot segments
 * or the reserved name swagger.json throw IllegalArgumentException. Malformed request paths throw
 * a bad-request ApiException instead. normalizeKey provides the lower-case form used for
 * case-insensitive comparisons.
 */
package com.inet.plugin.webapi.server.annotation;

import com.inet.annotations.InternalApi;
import com.inet.plugin.webapi.api.ApiException;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Parses declared endpoint/operation paths and concrete request paths with one shared grammar.
 */
@InternalApi
public final class ApiPathNormalizer {

  /**
   * A placeholder name must start with a letter or underscore, so {id} is accepted and {1x} is
   * rejected.
   */
  private static final Pattern PLACEHOLDER_NAME =
      Pattern.compile( "[A-Za-z_][A-Za-z0-9_]*" );
  /**
   * Static segments may contain only letters, digits and the characters . _ ~ $ -, and must
   * contain at least one character.
   */
  private static final Pattern SEGMENT_PATTERN =
      Pattern.compile( "[A-Za-z0-9._~$-]+" );

  private ApiPathNormalizer() {
  }

  /** Parses a class-level endpoint such as {@code /hr/employees/{id}}. */
  @Nonnull
  public static ApiRouteTemplate endpoint( @Nonnull String value ) {
    // "/hr/employees" is passed on as "hr/employees"; "/", "//hr" and "/hr/" are rejected here.
    if( !value.startsWith( "/" ) || value.startsWith( "//" ) ) {
      throw new IllegalArgumentException( "An endpoint path must start with exactly one '/': " + value );
    }
    if( value.length() == 1 || value.endsWith( "/" ) ) {
      throw new IllegalArgumentException( "An endpoint path must contain a segment and must not end with '/': "
          + value );
    }
    return buildTemplate( value.substring( 1 ), value );
  }

  /** Parses a method-level operation such as {@code active/export/{format}}; empty means zero segments. */
  @Nonnull
  public static ApiRouteTemplate operation( @Nonnull String value ) {
    // An empty operation has no segments, so the route it forms is the endpoint path itself.
    if( value.isEmpty() ) {
      return new ApiRouteTemplate( List.of() );
    }
    if( value.startsWith( "/" ) || value.endsWith( "/" ) ) {
      throw new IllegalArgumentException( "An operation path must be relative and must not start or end with '/': "
          + value );
    }
    return buildTemplate( value, value );
  }

  /** Splits and percent-decodes one request path, returning an unmodifiable list of segments. */
  @Nonnull
  public static List<String> request( @Nullable String pathInfo ) {
    // A null, empty or "/" path means no segments. One trailing slash is tolerated, so "/hr/x/"
    // gives ["hr", "x"], but "//" anywhere is rejected.
    if( pathInfo == null || pathInfo.isEmpty() || "/".equals( pathInfo ) ) {
      return List.of();
    }
    if( !pathInfo.startsWith( "/" ) || pathInfo.contains( "//" ) ) {
      throw invalidPath();
    }
    String relative = pathInfo.endsWith( "/" )
        ? pathInfo.substring( 1, pathInfo.length() - 1 )
        : pathInfo.substring( 1 );
    if( relative.isEmpty() ) {
      return List.of();
    }
    // The limit -1 keeps empty pieces so they can be rejected. Splitting before decoding, together
    // with validateDecodedSegment, makes an encoded %2F a rejected '/' inside a segment rather
    // than a new separator.
    String[] rawSegments = relative.split( "/", -1 );
    List<String> result = new ArrayList<>( rawSegments.length );
    for( String rawSegment : rawSegments ) {
      if( rawSegment.isEmpty() ) {
        throw invalidPath();
      }
      String decoded = decodePercentEncoding( rawSegment );
      validateDecodedSegment( decoded );
      result.add( decoded );
    }
    return Collections.unmodifiableList( result );
  }

  @Nonnull
  private static ApiRouteTemplate buildTemplate( @Nonnull String path, @Nonnull String originalValue ) {
    // Percent signs are forbidden in declared paths because templates are compared against request
    // segments that are already decoded.
    if( path.contains( "//" ) || path.indexOf( '\\' ) >= 0 || path.indexOf( '%' ) >= 0 ) {
      throw new IllegalArgumentException( "The path contains a forbidden separator or encoding: " + originalValue );
    }
    String[] rawSegments = path.split( "/", -1 );
    List<ApiRouteTemplate.ApiRouteSegment> segments = new ArrayList<>( rawSegments.length );
    List<String> variableNames = new ArrayList<>();
    for( String rawSegment : rawSegments ) {
      checkControlCharacters( rawSegment, originalValue );
      // A placeholder needs at least one character between the braces, so "{}" falls through to
      // the segment pattern and is rejected there.
      if( rawSegment.length() > 2 && rawSegment.startsWith( "{" ) && rawSegment.endsWith( "}" ) ) {
        String variableName = rawSegment.substring( 1, rawSegment.length() - 1 );
        if( !PLACEHOLDER_NAME.matcher( variableName ).matches()
            || variableNames.contains( variableName ) ) {
          throw new IllegalArgumentException( "The path contains an invalid or duplicate placeholder: "
              + originalValue );
        }
        variableNames.add( variableName );
        segments.add( new ApiRouteTemplate.ApiRouteSegment( null, variableName ) );
        continue;
      }
      // Dot segments pass the character pattern, so they are excluded explicitly; swagger.json is
      // reserved regardless of case.
      if( !SEGMENT_PATTERN.matcher( rawSegment ).matches()
          || ".".equals( rawSegment )
          || "..".equals( rawSegment )
          || "swagger.json".equalsIgnoreCase( rawSegment ) ) {
        throw new IllegalArgumentException( "The path contains an invalid or reserved segment '"
            + rawSegment + "': " + originalValue );
      }
      segments.add( new ApiRouteTemplate.ApiRouteSegment( rawSegment, null ) );
    }
    return new ApiRouteTemplate( segments );
  }

  private static void checkControlCharacters( @Nonnull String segment, @Nonnull String originalValue ) {
    for( int index = 0; index < segment.length(); index++ ) {
      if( Character.isISOControl( segment.charAt( index ) ) ) {
        throw new IllegalArgumentException( "The path contains a control character: " + originalValue );
      }
    }
  }

  @Nonnull
  private static String decodePercentEncoding( @Nonnull String value ) {
    // Collects raw bytes: each %XX adds one byte, and every other character is added as its UTF-8
    // bytes; the whole sequence is then decoded strictly. For example, "caf%C3%A9" becomes the
    // bytes of "caf" plus C3 A9, which decode to "café".
    var bytes = new ByteArrayOutputStream( value.length() );
    int index = 0;
    while( index < value.length() ) {
      char character = value.charAt( index );
      if( character == '%' ) {
        // Two hex digits must follow each '%', so "%4" or a trailing "%" is invalid.
        if( index + 2 >= value.length() ) {
          throw invalidPath();
        }
        int high = Character.digit( value.charAt( index + 1 ), 16 );
        int low = Character.digit( value.charAt( index + 2 ), 16 );
        if( high < 0 || low < 0 ) {
          throw invalidPath();
        }
        // Combines the two hex digits into one byte, for example "%41" becomes 4 * 16 + 1 = 65.
        bytes.write( ( high << 4 ) + low );
        index += 3;
        continue;
      }
      // Reading whole code points keeps a surrogate pair together when it is re-encoded.
      int codePoint = value.codePointAt( index );
      bytes.writeBytes( new String( Character.toChars( codePoint ) ).getBytes( StandardCharsets.UTF_8 ) );
      index += Character.charCount( codePoint );
    }
    try {
      // REPORT makes malformed input, such as a lone "%FF", throw, and the catch maps it to
      // invalidPath instead of inserting replacement characters.
      return StandardCharsets.UTF_8.newDecoder()
                                   .onMalformedInput( CodingErrorAction.REPORT )
                                   .onUnmappableCharacter( CodingErrorAction.REPORT )
                                   .decode( ByteBuffer.wrap( bytes.toByteArray() ) )
                                   .toString();
    } catch( CharacterCodingException invalidEncoding ) {
      throw invalidPath();
    }
  }

  private static void validateDecodedSegment( @Nonnull String value ) {
    // Rejects what decoding may have introduced: an empty segment, '/' from %2F, a backslash, or a
    // control character such as %00.
    if( value.isEmpty() || value.indexOf( '/' ) >= 0 || value.indexOf( '\\' ) >= 0 ) {
      throw invalidPath();
    }
    for( int index = 0; index < value.length(); index++ ) {
      if( Character.isISOControl( value.charAt( index ) ) ) {
        throw invalidPath();
      }
    }
  }

  @Nonnull
  private static ApiException invalidPath() {
    return ApiException.badRequest( "invalid_path", "The request path is invalid.", "path", null );
  }

  @Nonnull
  static String normalizeKey( @Nonnull String value ) {
    // Locale.ROOT keeps lower-casing independent of the server's default locale, where rules such
    // as the Turkish dotted and dotless i would change the result.
    return value.toLowerCase( Locale.ROOT );
  }

}
