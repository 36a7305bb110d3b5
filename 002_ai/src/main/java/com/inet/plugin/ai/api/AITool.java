package com.inet.plugin.ai.api;

import com.inet.annotations.PublicApi;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A tool that an AI provider may call while it answers a request. Tools are registered as
 * extension of this type, or handed to a single {@link AIRequest}.
 */
@PublicApi
public interface AITool {

  /**
   * Key of the call parameter that carries the content size limit of the calling provider (a
   * {@link Long}, in tokens). It is only present if the provider has a limit.
   */
  String MAX_CONTENT_SIZE_KEY = "_maxContentSize";

  /**
   * @return the name under which the AI calls this tool
   */
  @Nonnull
  String getName();

  /**
   * @return the description that tells the AI what the tool does
   */
  @Nonnull
  String getDescription();

  /**
   * @param locale the locale of the user
   * @return the name shown to users, or null to show {@link #getName()}
   */
  @Nullable
  default String getDisplayName( @Nonnull Locale locale ) {
    return null;
  }

  /**
   * @param locale the locale of the user
   * @return the description shown to users, or null to show {@link #getDescription()}
   */
  @Nullable
  default String getDisplayDescription( @Nonnull Locale locale ) {
    return null;
  }

  /**
   * @return the parameters the AI must pass
   */
  @Nonnull
  List<ParameterDescription> getRequiredParameters();

  /**
   * @return the parameters the AI may pass
   */
  @Nonnull
  List<ParameterDescription> getOptionalParameters();

  /**
   * Runs the tool.
   *
   * @param parameters the arguments of the AI, by parameter name
   * @return the result that is sent back to the AI as JSON, or null if there is nothing to send back
   * @throws AIToolException with a message for the AI if the call fails
   */
  @Nullable
  Object call( @Nonnull Map<String, Object> parameters ) throws AIToolException;

  /**
   * Estimates the number of tokens of a text: about four characters per token.
   *
   * @param text the text, may be null
   * @return the estimated token count
   */
  static int getEstimatedTokenCount( @Nullable String text ) {
    return text == null ? 0 : ( text.length() + 3 ) / 4;
  }

  /**
   * The JSON type of a parameter.
   */
  enum ParameterType {
    string, integer, object, stringarray, objectarray;

    /**
     * @return true for the array types
     */
    public boolean isArray() {
      return name().endsWith( "array" );
    }

    /**
     * @return the JSON schema type name; for arrays the type of the items
     */
    public String getTypeName() {
      return isArray() ? name().substring( 0, name().length() - "array".length() ) : name();
    }
  }

  /**
   * Describes one parameter of a tool.
   *
   * @param name the name of the parameter
   * @param description what the AI should pass
   * @param type the JSON type
   * @param values the allowed values, or null for any
   * @param requiredParams the required members of an object type, or null
   * @param optionalParams the optional members of an object type, or null
   */
  record ParameterDescription( @Nonnull String name, @Nonnull String description, @Nonnull ParameterType type, @Nullable String[] values,
                               @Nullable List<ParameterDescription> requiredParams, @Nullable List<ParameterDescription> optionalParams ) {

    public ParameterDescription( @Nonnull String name, @Nonnull String description, @Nonnull ParameterType type ) {
      this( name, description, type, null, null, null );
    }

    public ParameterDescription( @Nonnull String name, @Nonnull String description, @Nonnull ParameterType type, @Nullable String[] values ) {
      this( name, description, type, values, null, null );
    }
  }
}
