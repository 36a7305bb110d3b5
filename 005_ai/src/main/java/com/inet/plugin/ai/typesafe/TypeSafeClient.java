package com.inet.plugin.ai.typesafe;

import com.inet.annotations.PublicApi;
import com.inet.lib.json.Json;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.SuppressFBWarnings;

/**
 * HTTP client for the TypeSafe System One API.
 *
 * <p>The client provides fluent operations for System One requests while also exposing JavaBean-style accessors
 * for integrations that expect plain Java beans.
 */
@PublicApi
public final class TypeSafeClient implements AutoCloseable {

  /** Environment variable that can override the API base URL. */
  public static final String BASE_URL_ENV = "TYPESAFE_BASE_URL";

  /** Environment variable that can supply the default model identifier. */
  public static final String DEFAULT_MODEL_ENV = "TYPESAFE_DEFAULT_MODEL";

  /** Default TypeSafe API base URL. */
  public static final String DEFAULT_BASE_URL = "https://api.typesafe.ai";

  /** Default System One model identifier. */
  public static final String DEFAULT_MODEL = "jev-latest";

  private final String apiKey;

  private final String baseUrl;

  private final String defaultModel;

  private final int connectTimeoutMillis;

  private final int readTimeoutMillis;

  /**
   * Creates a client with default endpoint and timeout settings.
   *
   * @param apiKey TypeSafe API key
   */
  public TypeSafeClient( String apiKey ) {
    this( apiKey, null, null, 20_000, 60_000 );
  }

  /**
   * Creates a client with a custom base URL.
   *
   * @param apiKey TypeSafe API key
   * @param baseUrl API base URL; trailing slashes are removed
   */
  public TypeSafeClient( String apiKey, String baseUrl ) {
    this( apiKey, baseUrl, null, 20_000, 60_000 );
  }

  private TypeSafeClient( String apiKey, String baseUrl, String defaultModel, int connectTimeoutMillis,
                          int readTimeoutMillis ) {
    // Null or blank keys fail here. A padded key is stored trimmed, so no whitespace reaches the
    // Authorization header.
    this.apiKey = requireValue( apiKey, "API key" );
    this.baseUrl = normalizeBaseUrl( firstNonBlank( baseUrl, System.getenv( BASE_URL_ENV ), DEFAULT_BASE_URL ) );
    this.defaultModel = firstNonBlank( defaultModel, System.getenv( DEFAULT_MODEL_ENV ), DEFAULT_MODEL );
    // Checked after the URL is resolved, so an invalid base URL is reported before bad timeouts.
    if( connectTimeoutMillis <= 0 || readTimeoutMillis <= 0 ) {
      throw new TypeSafeException( "HTTP timeouts must be positive." );
    }
    this.connectTimeoutMillis = connectTimeoutMillis;
    this.readTimeoutMillis = readTimeoutMillis;
  }

  /**
   * Creates a client with default endpoint and timeout settings.
   *
   * @param apiKey TypeSafe API key
   * @return configured client
   */
  public static TypeSafeClient create( String apiKey ) {
    return new TypeSafeClient( apiKey );
  }

  /**
   * Creates a builder for a configured TypeSafe client.
   *
   * @return client builder
   */
  public static TypeSafeClientBuilder builder() {
    return new TypeSafeClientBuilder();
  }

  /**
   * Creates a fluent System One request builder.
   *
   * @return System One request builder
   */
  public SystemOneBuilder systemOne() {
    return new SystemOneBuilder( this );
  }

  /**
   * Performs a System One request.
   *
   * @param request request to send
   * @return parsed response
   */
  @SuppressFBWarnings( value = "URLCONNECTION_SSRF_FD", justification =
      "The HTTP(S) endpoint is explicitly configured by the client caller, not derived from request data; custom API"
          + " endpoints are supported." )
  public SystemOneResponse systemOne( SystemOneRequest request ) {
    if( request == null ) {
      throw new TypeSafeException( "System One request must not be null." );
    }

    HttpURLConnection connection = null;
    try {
      // The base URL never ends in a slash, so this always yields exactly one slash before the
      // path.
      URL url = new URL( baseUrl + "/v1/systemone" );
      connection = (HttpURLConnection)url.openConnection();
      connection.setRequestMethod( "POST" );
      connection.setConnectTimeout( connectTimeoutMillis );
      connection.setReadTimeout( readTimeoutMillis );
      connection.setRequestProperty( "Authorization", "Bearer " + apiKey );
      connection.setRequestProperty( "Content-Type", "application/json" );
      connection.setDoOutput( true );

      // The length must be the UTF-8 byte count, not the character count. Any non-ASCII character
      // makes the byte count larger.
      byte[] payload = new Json().toJson( request.buildPayload( defaultModel ) )
          .getBytes( StandardCharsets.UTF_8 );
      // This must be set before getOutputStream, and the written bytes must match it exactly.
      connection.setFixedLengthStreamingMode( payload.length );
      try( OutputStream outputStream = connection.getOutputStream() ) {
        outputStream.write( payload );
      }

      int statusCode = connection.getResponseCode();
      // getInputStream throws for status 400 and above, so the error stream is read instead. A
      // null error stream becomes an empty body.
      String body = readStream( statusCode < 400 ? connection.getInputStream() : connection.getErrorStream() );
      String requestId = connection.getHeaderField( "x-typesafe-request-id" );
      // Status codes below 400 outside 2xx, such as 1xx or 3xx, have their body read but are still
      // rejected.
      if( statusCode < 200 || statusCode >= 300 ) {
        throw new TypeSafeApiException( statusCode, body, requestId );
      }
      return parseResponse( body, statusCode, requestId );
    } catch( TypeSafeException e ) {
      // Exceptions of this type pass through unchanged, so response-validation messages are not
      // wrapped a second time.
      throw e;
    } catch( IOException | RuntimeException e ) {
      // Also wraps runtime failures from JSON parsing and casts, for example a body whose root is
      // not an object.
      throw new TypeSafeException( "TypeSafe API request failed: " + e.getMessage(), e );
    } finally {
      if( connection != null ) {
        // Runs on success and on every failure path, including API errors.
        connection.disconnect();
      }
    }
  }

  /**
   * Convenience overload for calling System One without a builder.
   *
   * @param state system state object
   * @param questions named questions
   * @return parsed response
   */
  public SystemOneResponse systemOne( Object state, Map<String,? extends Question> questions ) {
    // No model override is given, so the client's default model is passed to buildPayload.
    return systemOne( new SystemOneRequest( state, questions, null ) );
  }

  /**
   * Returns the configured API base URL.
   *
   * @return API base URL without trailing slash
   */
  public String getBaseUrl() {
    return baseUrl;
  }

  /**
   * Returns the configured API base URL.
   *
   * @return API base URL without trailing slash
   */
  public String baseUrl() {
    return baseUrl;
  }

  /**
   * Returns the default System One model.
   *
   * @return default model identifier
   */
  public String getDefaultModel() {
    return defaultModel;
  }

  /**
   * Returns the default System One model.
   *
   * @return default model identifier
   */
  public String defaultModel() {
    return defaultModel;
  }

  /**
   * Nothing is released, so the client stays usable after close and try-with-resources is
   * harmless.
   */
  @Override
  public void close() {
    // The JDK client does not hold persistent resources for this implementation.
  }

  /**
   * The cast is unchecked. A non-object root surfaces as a runtime exception, which the request
   * method wraps.
   */
  @SuppressWarnings( "unchecked" )
  static SystemOneResponse parseResponse( String body, int statusCode, String requestId ) {
    Map<String,Object> root = (Map<String,Object>)new Json().fromJson( body, HashMap.class );
    String model = requireString( root.get( "model" ), "model" );
    Object answerValue = root.get( "answers" );
    if( !( answerValue instanceof Map ) ) {
      throw new TypeSafeException( "TypeSafe response field \"answers\" must be an object." );
    }

    // Answers keep the iteration order of the parsed map, and keys are stringified.
    Map<String,Answer> answers = new LinkedHashMap<>();
    for( Map.Entry<?,?> answer : ( (Map<?,?>)answerValue ).entrySet() ) {
      String key = String.valueOf( answer.getKey() );
      if( !( answer.getValue() instanceof Map ) ) {
        throw new TypeSafeException( "TypeSafe response field \"answers." + key + "\" must be an object." );
      }
      answers.put( key, parseAnswer( (Map<?,?>)answer.getValue(), "answers." + key ) );
    }
    Usage usage = parseUsage( root.get( "usage" ) );
    return new SystemOneResponse( model, answers, usage, statusCode, requestId, body );
  }

  private static Answer parseAnswer( Map<?,?> answer, String path ) {
    String type = requireString( answer.get( "type" ), path + ".type" );
    // The type names are compared exactly and are case-sensitive.
    if( "noul".equals( type ) ) {
      return new Answer.NumberAnswer( parseNumber( answer.get( "noul" ), path + ".noul" ) );
    }
    if( "choice".equals( type ) ) {
      return new Answer.ChoiceAnswer( requireString( answer.get( "choice" ), path + ".choice" ),
          parseProbabilities( answer.get( "probabilities" ), path + ".probabilities" ),
          parseNumber( answer.get( "confidence" ), path + ".confidence" ) );
    }
    if( "score".equals( type ) ) {
      return new Answer.ScoreAnswer( parseNumber( answer.get( "score" ), path + ".score" ),
          parseLegend( answer.get( "legend" ), path + ".legend" ),
          parseIndexedProbabilities( answer.get( "probabilities" ), path + ".probabilities" ),
          parseNumber( answer.get( "confidence" ), path + ".confidence" ) );
    }
    // Unknown answer types do not fail. They are kept as a shallow copy with string keys, and
    // values are not converted.
    Map<String,Object> rawAnswer = new LinkedHashMap<>();
    for( Map.Entry<?,?> entry : answer.entrySet() ) {
      rawAnswer.put( String.valueOf( entry.getKey() ), entry.getValue() );
    }
    return new Answer.CustomAnswer( type, rawAnswer );
  }

  private static Usage parseUsage( Object usageValue ) {
    // A missing or non-object usage field is tolerated and yields two unreported counts, unlike
    // the required fields.
    if( !( usageValue instanceof Map ) ) {
      return new Usage( null, null );
    }
    Map<?,?> usage = (Map<?,?>)usageValue;
    return new Usage( parseTokenCount( usage.get( "input_tokens" ) ), parseTokenCount( usage.get( "output_tokens" ) ) );
  }

  private static Map<String,Double> parseProbabilities( Object value, String path ) {
    if( !( value instanceof Map ) ) {
      throw new TypeSafeException( "TypeSafe response field \"" + path + "\" must be an object." );
    }
    Map<String,Double> probabilities = new LinkedHashMap<>();
    for( Map.Entry<?,?> probability : ( (Map<?,?>)value ).entrySet() ) {
      probabilities.put( String.valueOf( probability.getKey() ),
          parseNumber( probability.getValue(), path + "." + probability.getKey() ) );
    }
    return probabilities;
  }

  /**
   * Legend values are stored raw. Only the keys must be integers.
   */
  private static Map<Integer,Object> parseLegend( Object value, String path ) {
    if( !( value instanceof Map ) ) {
      throw new TypeSafeException( "TypeSafe response field \"" + path + "\" must be an object." );
    }
    Map<Integer,Object> legend = new LinkedHashMap<>();
    for( Map.Entry<?,?> item : ( (Map<?,?>)value ).entrySet() ) {
      legend.put( parseIntKey( item.getKey(), path ), item.getValue() );
    }
    return legend;
  }

  private static Map<Integer,Double> parseIndexedProbabilities( Object value, String path ) {
    if( !( value instanceof Map ) ) {
      throw new TypeSafeException( "TypeSafe response field \"" + path + "\" must be an object." );
    }
    Map<Integer,Double> probabilities = new LinkedHashMap<>();
    for( Map.Entry<?,?> probability : ( (Map<?,?>)value ).entrySet() ) {
      probabilities.put( parseIntKey( probability.getKey(), path ),
          parseNumber( probability.getValue(), path + "." + probability.getKey() ) );
    }
    return probabilities;
  }

  private static int parseIntKey( Object key, String path ) {
    try {
      // Keys like "-1" parse, but "1.0" and " 2" are rejected.
      return Integer.parseInt( String.valueOf( key ) );
    } catch( NumberFormatException e ) {
      throw new TypeSafeException( "TypeSafe response field \"" + path + "\" has a non-integer key: " + key, e );
    }
  }

  private static Integer parseTokenCount( Object value ) {
    if( value == null ) {
      return null;
    }
    if( !( value instanceof Number ) ) {
      throw new TypeSafeException( "TypeSafe response usage value must be numeric." );
    }
    // Fractional values are truncated, so 12.9 becomes 12. Values beyond the int range wrap.
    return ( (Number)value ).intValue();
  }

  private static double parseNumber( Object value, String path ) {
    // Null or missing fields fail here. Integer JSON values are accepted and widened to double.
    if( !( value instanceof Number ) ) {
      throw new TypeSafeException( "TypeSafe response field \"" + path + "\" must be numeric." );
    }
    return ( (Number)value ).doubleValue();
  }

  private static String requireString( Object value, String path ) {
    if( !( value instanceof String ) || ((String)value).trim().isEmpty() ) {
      throw new TypeSafeException( "TypeSafe response field \"" + path + "\" must be a non-blank string." );
    }
    // The value is validated trimmed but returned as received.
    return (String)value;
  }

  private static String readStream( InputStream inputStream ) throws IOException {
    if( inputStream == null ) {
      // A null stream, for example a missing error stream, yields an empty body.
      return "";
    }
    StringBuilder builder = new StringBuilder();
    try(
        BufferedReader reader = new BufferedReader( new InputStreamReader( inputStream, StandardCharsets.UTF_8 ) ) ) {
      String line;
      // readLine drops terminators and lines are rejoined with '\n'. For example, "a\r\nb\n"
      // becomes "a\nb".
      while( ( line = reader.readLine() ) != null ) {
        if( builder.length() > 0 ) {
          builder.append( '\n' );
        }
        builder.append( line );
      }
    }
    return builder.toString();
  }

  private static String requireValue( String value, String name ) {
    // The result is trimmed. Null means the value was null or blank.
    String processed = firstNonBlank( value );
    if( processed == null ) {
      throw new TypeSafeException( "No " + name + " was provided. Pass it explicitly to TypeSafeClient." );
    }
    return processed;
  }

  /**
   * Null arguments, such as unset environment variables, are skipped. Returns the first non-blank
   * value trimmed, or null if none exists.
   */
  private static String firstNonBlank( String... values ) {
    for( String value : values ) {
      if( value != null && !value.trim().isEmpty() ) {
        return value.trim();
      }
    }
    return null;
  }

  private static String normalizeBaseUrl( String baseUrl ) {
    String normalized = baseUrl;
    while( normalized.endsWith( "/" ) ) {
      normalized = normalized.substring( 0, normalized.length() - 1 );
    }
    try {
      URL validationUrl = new URL( normalized );
      if( !("http".equalsIgnoreCase( validationUrl.getProtocol() )
          || "https".equalsIgnoreCase( validationUrl.getProtocol() )) || validationUrl.getHost().isEmpty() ) {
        // Thrown so that it shares the single wrapping path below.
        throw new MalformedURLException( "expected an absolute http(s) URL" );
      }
    } catch( MalformedURLException e ) {
      // The message shows the value before slash stripping.
      throw new TypeSafeException( "Invalid TypeSafe base URL: " + baseUrl, e );
    }
    return normalized;
  }

  @Override
  public String toString() {
    // The API key is left out of this text.
    return "TypeSafeClient{baseUrl=" + baseUrl + ", defaultModel=" + defaultModel + "}";
  }

  /**
   * Builder for {@link TypeSafeClient}.
   */
  public static final class TypeSafeClientBuilder {
    /**
     * These defaults equal the timeouts used by the public constructors.
     */
    private int connectTimeoutMillis = 20_000;

    private int readTimeoutMillis = 60_000;

    private TypeSafeClientBuilder() {
    }

  }

  /**
   * Fluent builder for TypeSafe System One requests.
   */
  @PublicApi
  public static final class SystemOneBuilder {

    private final TypeSafeClient client;

    /**
     * Insertion order is kept. Reusing a name replaces the earlier question in its original
     * position.
     */
    private final Map<String,Question> questions = new LinkedHashMap<>();

    private Object state;

    private String model;

    private SystemOneBuilder( TypeSafeClient client ) {
      this.client = client;
    }

    /**
     * Sets the domain state.
     *
     * @param state current domain state
     * @return this builder
     */
    public SystemOneBuilder state( Object state ) {
      this.state = state;
      return this;
    }

    /**
     * Adds a named question.
     *
     * @param name answer name returned by the API
     * @param question question definition
     * @return this builder
     */
    public SystemOneBuilder question( String name, Question question ) {
      questions.put( name, question );
      return this;
    }

    /**
     * Adds a named question.
     *
     * @param name answer name returned by the API
     * @param question question definition
     * @return this builder
     */
    public SystemOneBuilder ask( String name, Question question ) {
      return question( name, question );
    }

    /**
     * Adds multiple named questions.
     *
     * @param questions named questions
     * @return this builder
     */
    public SystemOneBuilder questions( Map<String,? extends Question> questions ) {
      // Entries with names already present overwrite earlier questions.
      this.questions.putAll( questions );
      return this;
    }

    /**
     * Overrides the model for this request.
     *
     * @param model model identifier
     * @return this builder
     */
    public SystemOneBuilder model( String model ) {
      this.model = model;
      return this;
    }

    /**
     * Builds the request without running it.
     *
     * @return request object
     */
    public SystemOneRequest build() {
      return new SystemOneRequest( state, questions, model );
    }

    /**
     * Runs the request using the parent client.
     *
     * @return parsed response
     */
    public SystemOneResponse run() {
      // Uses the parent client's base URL, key, timeouts and default model.
      return client.systemOne( build() );
    }

  }

}
