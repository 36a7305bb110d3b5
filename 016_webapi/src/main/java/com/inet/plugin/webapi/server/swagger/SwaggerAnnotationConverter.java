package com.inet.plugin.webapi.server.swagger;

import com.inet.lib.util.StringFunctions;
import com.inet.plugin.webapi.api.annotation.AlternativePathInfo;
import com.inet.plugin.webapi.api.annotation.Description;
import com.inet.plugin.webapi.api.annotation.PathInfo;

import io.swagger.v3.oas.annotations.media.ExampleObject;
import io.swagger.v3.oas.models.Components;
import io.swagger.v3.oas.models.Operation;
import io.swagger.v3.oas.models.examples.Example;
import io.swagger.v3.oas.models.media.ArraySchema;
import io.swagger.v3.oas.models.media.Content;
import io.swagger.v3.oas.models.media.MediaType;
import io.swagger.v3.oas.models.media.ObjectSchema;
import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.oas.models.parameters.Parameter;
import io.swagger.v3.oas.models.parameters.RequestBody;
import io.swagger.v3.oas.models.responses.ApiResponse;
import io.swagger.v3.oas.models.responses.ApiResponses;

import java.lang.annotation.Annotation;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Methods to map webapi swagger util annotations to OpenApi Schema models
 *
 */
public class SwaggerAnnotationConverter {

  private Components components;

  /**
   * @param components The components valid during the conversion
   * @see SwaggerAnnotationConverter#of(Components)
   */
  private SwaggerAnnotationConverter(Components components) {
    this.components = components;
  }

  /**
   * @param components The components valid during the conversion
   * @return new SwaggerAnnotationConverter
   */
  public static SwaggerAnnotationConverter of(Components components) {
    return new  SwaggerAnnotationConverter(components);
  }

  /**
   * @param str input string
   * @return null if str is empty, otherwise returns str
   */
  @Nullable
  public static String emptyToNull( @Nullable String str ) {
    if ( StringFunctions.isEmpty( str ) ) {
      return null;
    }
    return str;
  }

  /**
   * @param str input string
   * @param defaultString value returned if str is empty
   * @return defaultString if str is empty, otherwise str
   */
  @Nullable
  public static String defaultIfEmpty( @Nullable String str, @Nullable String defaultString ) {
    if ( StringFunctions.isEmpty( str ) ) {
      return defaultString;
    }
    return str;
  }

  /**
   * Apply base Operation settings defined in webapi annotations to the Operation o.
   * <p>Summary, description and operation id are always set, empty strings become null.</p>
   * <p>Tags, request body and responses are only applied if they are not empty.</p>
   *
   * @param o the operation to add information to or null
   * @param operation the annotation with the information
   * @return the operation with the added information
   * @see Operation
   */
  public Operation applyOperation( @Nullable Operation o, @Nonnull io.swagger.v3.oas.annotations.Operation operation ) {
    // A null operation is replaced by a new one; otherwise the given instance is changed and
    // returned.
    Operation operationModel = Objects.requireNonNullElse( o, new Operation() );
    // These three always overwrite existing values, so an empty annotation value clears what was
    // set before.
    operationModel.setSummary( emptyToNull( operation.summary() ) );
    operationModel.setDescription( emptyToNull( operation.description() ) );
    operationModel.setOperationId( emptyToNull( operation.operationId() ) );

    if ( operation.tags() != null && operation.tags().length > 0 ) {
      for ( String tag : operation.tags() ) {
        if ( !StringFunctions.isEmpty( tag ) ) {
          operationModel.addTagsItem( tag );
        }
      }
    }

    if ( operation.requestBody() != null && operation.requestBody().content() != null && operation.requestBody().content().length > 0 ) {
      RequestBody requestBody = convertRequestBody( operation.requestBody() );
      // A request body whose content converts to nothing is dropped rather than set empty.
      if ( requestBody != null && requestBody.getContent() != null && !requestBody.getContent().isEmpty() ) {
        operationModel.setRequestBody( requestBody );
      }
    }

    if ( operation.responses() != null && operation.responses().length > 0 ) {
      ApiResponses responses = convertResponses( operation.responses() );
      if ( responses != null && !responses.isEmpty() ) {

        ApiResponses operationResponses = operationModel.getResponses();
        if ( operationResponses == null ) {
          operationResponses = new ApiResponses();
          operationModel.setResponses( operationResponses );
        }
        for ( Map.Entry<String, ApiResponse> entry : responses.entrySet() ) {
          String key = entry.getKey();
          ApiResponse value = entry.getValue();
          // New codes are added as they are. For codes already present, content and description
          // are replaced only when the annotation gives non-empty ones, so earlier values survive
          // empty annotation fields.
          if ( !operationResponses.containsKey( key ) ) {
            operationResponses.addApiResponse( key, value );
          } else {
            ApiResponse data = operationResponses.get( key );
            if ( value.getContent() != null && !value.getContent().isEmpty() ) {
              data.setContent( value.getContent() );
            }
            if ( !StringFunctions.isEmpty( value.getDescription() ) ) {
              data.setDescription( value.getDescription() );
            }
          }
        }
        // Checks only the annotation's codes, not the merged map. Example: the annotation lists
        // only "201", so an existing "200" entry is removed.
        if ( hasNon200SuccessResponse( responses ) && !responses.containsKey( "200" ) ) {
          // If no API doc was set for the default 200 response but another success response exists, remove the 200 response.
          operationResponses.remove( "200" );
        }
      }
    }
    return operationModel;
  }

  private boolean hasNon200SuccessResponse( @Nonnull ApiResponses responses ) {
    Set<String> successResponsesCodes = new LinkedHashSet<>();
    for ( String s : responses.keySet() ) {
      // Only three-character codes from 200 to 299 match; range keys like "2XX" do not count.
      if ( s != null && s.matches( "2\\d\\d" ) ) {
        successResponsesCodes.add( s );
      }
    }
    return successResponsesCodes.stream().anyMatch( code -> !"200".equals( code ) );
  }

  /**
   * Convert webapi RequestBody annotation to Openapi RequestBody model
   *
   * @param requestBody to be converted or null
   * @return with the information from the webapi annotation or null
   * @see RequestBody
   */
  public RequestBody convertRequestBody( io.swagger.v3.oas.annotations.parameters.RequestBody requestBody ) {
    if ( requestBody == null ) {
      return null;
    }
    RequestBody rb = new RequestBody();
    rb.setDescription( requestBody.description() );
    rb.setRequired( requestBody.required() );
    if ( requestBody.content() != null ) {
      rb.setContent( convertContents( requestBody.content() ) );
    }
    return rb;
  }

  /**
   * Convert webapi Content annotations to Openapi Content model
   *
   * @param contents to be converted
   * @return with the information from the webapi annotation
   * @see Content
   */
  public Content convertContents( io.swagger.v3.oas.annotations.media.Content[] contents ) {
    Content content = new Content();
    for ( io.swagger.v3.oas.annotations.media.Content webapiContent : contents ) {
      Schema schema = null;
      MediaType mediaType = new MediaType();
      // A later entry with the same media type replaces the earlier one in the content map.
      mediaType.setExamples( convertExamples( webapiContent.examples() ) );
      if ( webapiContent.schema() != null && !webapiContent.schema().hidden() ) {
        schema = convertSchema( webapiContent.schema() );
      }
      // The array schema is used only when the plain schema is hidden or converts to nothing
      // meaningful, and only if the item schema itself carries information.
      if ( (schema == null || isEmptySchema( schema )) && webapiContent.array() != null && webapiContent.array().schema() != null && !webapiContent.array().schema().hidden() ) {
        Schema<?> itemSchema = convertSchema( webapiContent.array().schema() );
        if ( itemSchema != null && !isEmptySchema( itemSchema ) ) {
          schema = new ArraySchema();
          schema.setItems( itemSchema );
        }
      }
      mediaType.schema( schema );
      // An empty media type defaults to "application/json; charset=utf-8".
      content.addMediaType( StringFunctions.isEmpty( webapiContent.mediaType() ) ? "application/json; charset=utf-8" : webapiContent.mediaType(), mediaType );
    }
    return content;
  }

  /**
   * Name, title and required properties are not checked, so a schema carrying only those still
   * counts as empty.
   */
  private boolean isEmptySchema( Schema<?> schema ) {
    if ( schema == null ) {
      return true;
    }
    return StringFunctions.isEmpty( schema.getType() )
        && StringFunctions.isEmpty( schema.getFormat() )
        && StringFunctions.isEmpty( schema.getDescription() )
        && schema.getItems() == null
        && (schema.getProperties() == null || schema.getProperties().isEmpty())
        && (schema.getOneOf() == null || schema.getOneOf().isEmpty())
        && (schema.getAllOf() == null || schema.getAllOf().isEmpty())
        && (schema.getAnyOf() == null || schema.getAnyOf().isEmpty())
        && StringFunctions.isEmpty( schema.get$ref() )
        && schema.getExample() == null
        && schema.getExamples() == null
        && schema.getAdditionalProperties() == null;
  }

  /**
   * Converts webapi Schema annotation to OpenApi Schema model
   *
   * @param schema to be converted
   * @return with the informations from schema
   * @see ObjectSchema
   */
  public @Nullable Schema<?> convertSchema( @Nonnull io.swagger.v3.oas.annotations.media.Schema schema ) {
    // Never returns null: when the generator gives no schema, an ObjectSchema is used instead.
    Schema schemaModel = new Schema();
    SchemaGenerator generator = SchemaGenerator.create( components );
    // oneOf takes precedence; implementation is used only when oneOf is empty.
    if ( schema.oneOf() != null && schema.oneOf().length > 0 ) {
      schemaModel.oneOf( Stream.of( schema.oneOf() ).map( generator::toSchema ).filter( Objects::nonNull ).collect( Collectors.toList() ) );
    } else if ( schema.implementation() != null && schema.implementation() != Void.class ) {
      schemaModel = generator.toSchema( schema.implementation() );
    }

    Schema fallbackSchema = Objects.requireNonNullElse( schemaModel, new ObjectSchema() );

    // These overwrite whatever the generator put on the schema, including with null when the
    // annotation value is empty.
    fallbackSchema.setDescription( emptyToNull( schema.description() ) );
    fallbackSchema.setTitle( emptyToNull( schema.title() ) );
    fallbackSchema.setName( emptyToNull( schema.name() ) );
    // Always set, as an empty list when no required properties are declared.
    fallbackSchema.setRequired( Arrays.asList( schema.requiredProperties() ) );


    fallbackSchema.example( emptyToNull( schema.example() ) );

    return fallbackSchema;
  }

  /**
   * Converts webapi ApiResponse array to ApiResponses model
   *
   * @param apiResponses the responses to be converted
   * @return containing the converted responses
   * @see ApiResponses
   */
  public ApiResponses convertResponses( io.swagger.v3.oas.annotations.responses.ApiResponse[] apiResponses ) {
    ApiResponses r = new ApiResponses();
    // Responses with the same code overwrite each other; the last one in the array wins.
    for ( io.swagger.v3.oas.annotations.responses.ApiResponse apiResponse : apiResponses ) {
      ApiResponse resp = new ApiResponse();
      resp.setDescription( emptyToNull( apiResponse.description() ) );
      resp.content( convertContents( apiResponse.content() ) );
      r.addApiResponse( apiResponse.responseCode(), resp );
    }
    return r;
  }

  /**
   * Converts webapi Parameter annotation to OpenApi Parameter Model
   *
   * @param parameter the web api parameter to be converted
   * @return parameter model with the given information or null if parameter name is empty
   *
   * @see Parameter
   */
  public Parameter convertParameter( io.swagger.v3.oas.annotations.Parameter parameter ) {
    Parameter p = new Parameter();
    String name = parameter.name();
    // Parameters without a name are skipped by returning null before any other conversion.
    if ( StringFunctions.isEmpty( name ) ) {
      return null;
    }

    // Without a usable schema annotation the parameter keeps no schema.
    if ( parameter.schema() != null && !parameter.schema().hidden() && ((parameter.schema().implementation() != null && parameter.schema().implementation() != Void.class) || parameter.schema().oneOf().length > 0) ) {
      p.schema( convertSchema( parameter.schema() ) );
    }
    p.name( name );
    p.in( parameter.in().toString() );
    p.description( emptyToNull( parameter.description() ) );
    p.example( emptyToNull( parameter.example() ) );
    p.setExamples( convertExamples( parameter.examples() ) );
    p.required( Boolean.valueOf( parameter.required() ) );

    return p;
  }

  /**
   * Converts webapi examples annotations to OpenApi Example map
   *
   * @param examples to be converted or null
   * @return map of the given examples, null if parameter is null or empty
   *
   * @see Example
   */
  public @Nullable Map<String, Example> convertExamples( @Nonnull ExampleObject[] examples ) {
    // Examples with an empty value are dropped, so the result can be an empty map rather than
    // null. Two examples with the same name make toMap throw an IllegalStateException.
    if ( examples == null || examples.length == 0 ) {
      return null;
    }
    return Stream.of( examples )
        .filter( e -> !StringFunctions.isEmpty( e.value() ) )
        .collect( Collectors.<ExampleObject, String, Example> toMap( ExampleObject::name, e -> new Example()
            .summary( emptyToNull( e.summary() ) )
            .description( emptyToNull( e.description() ) )
            .value( emptyToNull( e.value() ) )
            .$ref( emptyToNull( e.ref() ) ) ) );
  }

  /**
   * Looks for a webapi Schema annotation on the class annotations array and execute action for it
   *
   * @param annotations the annotation to be searched in
   * @param action associated with a Schema annotation
   */
  public static void forEachSchemaAnnotation( @Nonnull Annotation[] annotations, Consumer<io.swagger.v3.oas.annotations.media.Schema> action ) {
    // Only the first Schema annotation is passed to the action; none means the action is not
    // called.
    Stream.of( annotations )
        .filter( a -> a instanceof io.swagger.v3.oas.annotations.media.Schema )
        .map( a -> (io.swagger.v3.oas.annotations.media.Schema)a )
        .findFirst()
        .ifPresent( (data) -> action.accept( data ) );
  }

  /**
   * Looks for a webapi Description annotation on the class annotations array and execute action for it or action with empty string if no Description is present
   *
   * @param annotations the annotation to be searched in
   * @param action associated with the description string
   */
  public static void forEachDescription( @Nonnull Annotation[] annotations, Consumer<String> action ) {
    // The action is always called exactly once, with an empty string when no Description is
    // present.
    Stream.of( annotations )
        .filter( a -> a instanceof Description )
        .map( a -> (Description)a )
        .findFirst()
        .ifPresentOrElse( (data) -> action.accept( data.description() ), () -> action.accept( "" ) );
  }

  /**
   * Looks for a webapi PathInfo annotation on the class annotations array and execute action for it
   *
   * @param annotations the annotation to be searched in
   * @param action consumes a PathInfo annotation
   */
  public static void forEachPathInfo( @Nonnull Annotation[] annotations, Consumer<PathInfo> action ) {
    Stream.of( annotations )
        .filter( a -> a instanceof PathInfo )
        .map( a -> (PathInfo)a )
        .findFirst()
        .ifPresentOrElse( (data) -> action.accept( data ), () -> {
        } );
  }

  /**
   * Looks for a webapi AlternativePathInfo annotation on the class annotations array and execute action for it
   *
   * @param annotations the annotation to be searched in
   * @param action consumes a AlternativePathInfo annotation
   */
  public static void forEachAlternativePathInfo( @Nonnull Annotation[] annotations, Consumer<AlternativePathInfo> action ) {
    // Unlike the other lookups, every matching annotation is passed to the action, in array order.
    Stream.of( annotations )
        .filter( a -> a instanceof AlternativePathInfo )
        .map( a -> (AlternativePathInfo)a )
        .forEach( (data) -> action.accept( data ) );
  }
}
