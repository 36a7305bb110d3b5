package com.inet.plugin.webapi.server.swagger;

import com.inet.lib.util.StringFunctions;
import com.inet.plugin.webapi.api.annotation.AlternativePathInfo;
import com.inet.plugin.webapi.api.annotation.Description;
import com.inet.plugin.webapi.api.annotation.PathInfo;

import io.swagger.v3.oas.annotations.enums.ParameterIn;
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
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Util to build openapi definitions.
 *
 */
public class OpenApiBuilder
{
    /**
     * Handed to every SchemaGenerator created in convertSchema.
     */
    private Components components;

    private OpenApiBuilder( Components components )
    {
        this.components = components;
    }

    /**
     * Create builder.
     * 
     * @param components components
     * @return instance of this builder
     */
    public static OpenApiBuilder forComponents( Components components )
    {
        return new OpenApiBuilder( components );
    }

    /**
     * Return value if value is not empty (null or was empty)
     * 
     * @param value to test
     * @return null or test to non empty value
     */
    public static @Nullable String emptyToNull( @Nullable String value )
    {
        // Annotation string attributes default to an empty string; mapping it to null leaves the
        // model field unset.
        if( StringFunctions.isEmpty( value ) )
        {
            return null;
        }
        return value;
    }

    /**
     * Return first value is not empty (null or was empty) or return second value
     * 
     * @param value to test
     * @param defaultValue returned if first value was empty
     * @return null or test to non empty value
     */
    public static @Nullable String firstNonEmpty( @Nullable String value, @Nullable String defaultValue )
    {
        // For example firstNonEmpty( "", "x" ) gives "x" and firstNonEmpty( "a", "x" ) gives "a";
        // null counts as empty, like the empty string.
        if( StringFunctions.isEmpty( value ) )
        {
            return defaultValue;
        }
        return value;
    }

    /**
     * Merge the {@code target} schema with the {@code source} schema. Values set in the source
     * replace those of the target, properties are added to the target.
     * 
     * @param target that should be extended
     * @param source that is used to extend
     */
    private void mergeSchema( @Nonnull Schema<?> target, @Nonnull Schema<?> source )
    {
        // Composition keywords and $ref are replaced as a whole list or value, never merged
        // element by element. A null source value leaves the target untouched.
        if( source.get$ref() != null )
        {
            target.set$ref( source.get$ref() );
        }
        if( source.getOneOf() != null )
        {
            target.setOneOf( source.getOneOf() );
        }
        if( source.getAnyOf() != null )
        {
            target.setAnyOf( source.getAnyOf() );
        }
        if( source.getAllOf() != null )
        {
            target.setAllOf( source.getAllOf() );
        }

        // copy
        if( source.getType() != null )
        {
            target.setType( source.getType() );
        }
        if( source.getFormat() != null )
        {
            target.setFormat( source.getFormat() );
        }
        if( source.getItems() != null )
        {
            target.setItems( source.getItems() );
        }

        // merge
        if( source.getProperties() != null && !source.getProperties().isEmpty() )
        {
            // Properties are merged by name, and source entries overwrite target entries of the
            // same name. A target without properties takes the source map instance itself, so both
            // schemas then share it.
            if( target.getProperties() == null )
            {
                target.setProperties( source.getProperties() );
            }
            else
            {
                target.getProperties().putAll( source.getProperties() );
            }
        }
        if( source.getAdditionalProperties() != null )
        {
            target.setAdditionalProperties( source.getAdditionalProperties() );
        }
    }

    /**
     * Extent a {@link Operation} with more details from a {@link io.swagger.v3.oas.annotations.Operation} annotation.
     *
     * @param res the input model
     * @param operationAnnotation with further info for the operation
     * @return the same model input object extended with more details
     */
    public Operation applyOperation( @Nullable Operation res, @Nonnull io.swagger.v3.oas.annotations.Operation operationAnnotation )
    {
        // A null model starts from a new Operation; otherwise the given object is changed in place
        // and returned.
        Operation operation = Objects.requireNonNullElse( res, new Operation() );
        // Summary, description and operationId are always overwritten; an empty annotation value
        // clears an existing one to null.
        operation.setSummary( emptyToNull( operationAnnotation.summary() ) );
        operation.setDescription( emptyToNull( operationAnnotation.description() ) );
        operation.setOperationId( emptyToNull( operationAnnotation.operationId() ) );
        // Tags are appended to any existing ones; empty tag strings are skipped.
        if( operationAnnotation.tags() != null && operationAnnotation.tags().length > 0 )
        {
            for( String tag : operationAnnotation.tags() )
            {
                if( !StringFunctions.isEmpty( tag ) )
                {
                    operation.addTagsItem( tag );
                }
            }
        }
        // The request body is replaced only when the annotation declares content and the
        // conversion yields at least one media type; otherwise an existing body is kept.
        if( operationAnnotation.requestBody() != null && operationAnnotation.requestBody().content() != null
            && operationAnnotation.requestBody().content().length > 0 )
        {
            RequestBody body = convertRequestBody( operationAnnotation.requestBody() );
            if( body != null && body.getContent() != null && !body.getContent().isEmpty() )
            {
                operation.setRequestBody( body );
            }
        }
        // Responses are merged per status code: unknown codes are added, and known codes get their
        // content and description completed.
        if( operationAnnotation.responses() != null && operationAnnotation.responses().length > 0 )
        {
            ApiResponses responses = convertResponses( operationAnnotation.responses() );
            if( responses != null && !responses.isEmpty() )
            {
                ApiResponses existingResponses = operation.getResponses();
                if( existingResponses == null )
                {
                    existingResponses = new ApiResponses();
                    operation.setResponses( existingResponses );
                }

                for( Map.Entry<String, ApiResponse> newResponseEntry : responses.entrySet() )
                {
                    // code is also key of openapi definition
                    String code = newResponseEntry.getKey();
                    ApiResponse newApiResponse = newResponseEntry.getValue();
                    // merge record
                    if( !existingResponses.containsKey( code ) )
                    {
                        // apply new
                        existingResponses.addApiResponse( code, newApiResponse );
                    }
                    else
                    {
                        // merge with new
                        ApiResponse existingApiResponse = existingResponses.get( code );
                        // merge content object
                        if( newApiResponse.getContent() != null && !newApiResponse.getContent().isEmpty() )
                        {
                            // Without existing content, the new Content object is taken over as
                            // is; otherwise media types are merged one by one.
                            if( existingApiResponse.getContent() == null )
                            {
                                existingApiResponse.setContent( newApiResponse.getContent() );
                            }
                            else
                            {
                                for( Map.Entry<String, MediaType> newMediaTypeEntry : newApiResponse.getContent().entrySet() )
                                {
                                    String mediaType = newMediaTypeEntry.getKey();
                                    MediaType newMediaTypeObject = newMediaTypeEntry.getValue();
                                    if( !existingApiResponse.getContent().containsKey( mediaType ) )
                                    {
                                        // apply new
                                        existingApiResponse.getContent().addMediaType( mediaType, newMediaTypeObject );
                                    }
                                    else
                                    {
                                        // merge with new
                                        MediaType existingMediaTypeObject = existingApiResponse.getContent().get( mediaType );
                                        // merge schema object
                                        if( existingMediaTypeObject.getSchema() == null
                                            || isEmptySchema( existingMediaTypeObject.getSchema() )
                                            || SchemaGenerator.schemaRefFor( Void.class ).equals( existingMediaTypeObject.getSchema().get$ref() )
                                            || SchemaGenerator.schemaRefFor( Object.class ).equals( existingMediaTypeObject.getSchema().get$ref() ) )
                                        {
                                            // override
                                            existingMediaTypeObject.setSchema( newMediaTypeObject.getSchema() );
                                        }
                                        else if( newMediaTypeObject.getSchema() != null )
                                        {
                                            mergeSchema( existingMediaTypeObject.getSchema(), newMediaTypeObject.getSchema() );
                                        }
                                        // An existing single example wins; named examples are
                                        // added to the existing ones.
                                        if( existingMediaTypeObject.getExample() == null )
                                        {
                                            existingMediaTypeObject.setExample( newMediaTypeObject.getExample() );
                                        }
                                        if( newMediaTypeObject.getExamples() != null )
                                        {
                                            newMediaTypeObject.getExamples().forEach(
                                                                                      ( name, object ) -> existingMediaTypeObject.addExamples( name,
                                                                                                                                               object ) );
                                        }
                                    }
                                }
                            }
                        }
                        // try find best description
                        if( StringFunctions.isEmpty( existingApiResponse.getDescription() )
                            && !StringFunctions.isEmpty( newApiResponse.getDescription() ) )
                        {
                            // Reached only when the existing description is empty, so a non-empty
                            // existing description is never overwritten.
                            existingApiResponse.setDescription( newApiResponse.getDescription() );
                        }
                    }
                }
            }
        }
        return operation;
    }

    /**
     * Convert a {@link io.swagger.v3.oas.annotations.parameters.RequestBody} into a {@link RequestBody}
     *
     * @param requestBodyAnnotation annotation to convert
     * @return converted openapi model object
     */
    public RequestBody convertRequestBody( io.swagger.v3.oas.annotations.parameters.RequestBody requestBodyAnnotation )
    {
        if( requestBodyAnnotation == null )
        {
            return null;
        }
        RequestBody requestBody = new RequestBody();
        // The description is copied as is, so an empty annotation value stays an empty string
        // here, unlike in the other converters.
        requestBody.setDescription( requestBodyAnnotation.description() );
        requestBody.setRequired( requestBodyAnnotation.required() );
        if( requestBodyAnnotation.content() != null )
        {
            requestBody.setContent( convertContents( requestBodyAnnotation.content() ) );
        }
        return requestBody;
    }

    /**
     * Convert a {@link io.swagger.v3.oas.annotations.media.Content} into a {@link Content}
     *
     * @param content annotation to convert
     * @return converted openapi model object
     */
    public Content convertContents( io.swagger.v3.oas.annotations.media.Content[] content )
    {
        Content res = new Content();
        for( io.swagger.v3.oas.annotations.media.Content c : content )
        {
            Schema<?> schema = null;
            MediaType mediaType = new MediaType();
            mediaType.setExamples( convertExamples( c.examples() ) );
            if( c.schema() != null && !c.schema().hidden() )
            {
                schema = convertSchema( c.schema() );
            }
            // A hidden schema is ignored. The array schema is used only when the plain schema is
            // absent or empty, and then it wraps the item schema in an ArraySchema.
            if( schema == null || isEmptySchema( schema ) )
            {
                if( c.array() != null && c.array().schema() != null && !c.array().schema().hidden() )
                {
                    @Nullable
                    Schema<?> itemSchema = convertSchema( c.array().schema() );
                    if( itemSchema != null && !isEmptySchema( itemSchema ) )
                    {
                        schema = new ArraySchema();
                        schema.setItems( itemSchema );
                    }
                }
            }
            mediaType.schema( schema );
            // An empty mediaType falls back to JSON in UTF-8.
            res.addMediaType( StringFunctions.isEmpty( c.mediaType() ) ? "application/json; charset=utf-8" : c.mediaType(), mediaType );
        }
        return res;
    }

    /**
     * A null schema counts as empty. Title, name and required are not checked, so a schema
     * carrying only those also counts as empty.
     */
    private boolean isEmptySchema( Schema<?> schema )
    {
        if( schema == null )
        {
            return true;
        }
        return StringFunctions.isEmpty( schema.getType() ) && StringFunctions.isEmpty( schema.getFormat() )
               && StringFunctions.isEmpty( schema.getDescription() ) && schema.getItems() == null
               && (schema.getProperties() == null || schema.getProperties().isEmpty())
               && (schema.getOneOf() == null || schema.getOneOf().isEmpty())
               && (schema.getAllOf() == null || schema.getAllOf().isEmpty())
               && (schema.getAnyOf() == null || schema.getAnyOf().isEmpty())
               && StringFunctions.isEmpty( schema.get$ref() )
               && schema.getExample() == null && schema.getExamples() == null && schema.getAdditionalProperties() == null;
    }

    /**
     * Convert a {@link io.swagger.v3.oas.annotations.media.Schema} into a {@link Schema}
     *
     * @param schemaAnnotation annotation to convert
     * @return converted openapi model object
     */
    public @Nullable Schema<?> convertSchema( @Nonnull io.swagger.v3.oas.annotations.media.Schema schemaAnnotation )
    {
        Schema<?> result = new Schema();
        SchemaGenerator generator = SchemaGenerator.create( components );
        // oneOf takes precedence over implementation, and oneOf entries the generator maps to null
        // are dropped. Void is the annotation's default and means no implementation was given.
        if( schemaAnnotation.oneOf() != null && schemaAnnotation.oneOf().length > 0 )
        {
            result.oneOf( Stream.of( schemaAnnotation.oneOf() ).map( generator::toSchema ).filter( Objects::nonNull ).collect( Collectors.toList() ) );
        }
        else if( schemaAnnotation.implementation() != null && schemaAnnotation.implementation() != Void.class )
        {
            result = generator.toSchema( (Type)schemaAnnotation.implementation() );
        }
        // The fallback to ObjectSchema applies only when the generator returns null. With neither
        // oneOf nor implementation, the plain new Schema is kept.
        Schema<?> res = Objects.requireNonNullElse( result, new ObjectSchema() );
        // These attributes are always written onto the resulting schema, overwriting what the
        // generator set. Empty values become null, and requiredProperties gives an empty list, not
        // null.
        res.setDescription( emptyToNull( schemaAnnotation.description() ) );
        res.setTitle( emptyToNull( schemaAnnotation.title() ) );
        res.setName( emptyToNull( schemaAnnotation.name() ) );
        res.setRequired( Arrays.asList( schemaAnnotation.requiredProperties() ) );
        res.example( emptyToNull( schemaAnnotation.example() ) );
        return res;
    }

    /**
     * Convert a {@link io.swagger.v3.oas.annotations.responses.ApiResponse} into a {@link ApiResponses}
     *
     * @param responses annotations to convert
     * @return converted openapi model object
     */
    public ApiResponses convertResponses( io.swagger.v3.oas.annotations.responses.ApiResponse[] responses )
    {
        ApiResponses res = new ApiResponses();
        for( io.swagger.v3.oas.annotations.responses.ApiResponse apiResponse : responses )
        {
            ApiResponse newApiResponse = new ApiResponse();
            newApiResponse.setDescription( emptyToNull( apiResponse.description() ) );
            // Content is always set, possibly empty; applyOperation skips merging empty content.
            newApiResponse.content( convertContents( apiResponse.content() ) );
            res.addApiResponse( apiResponse.responseCode(), newApiResponse );
        }
        return res;
    }

    /**
     * Convert a {@link io.swagger.v3.oas.annotations.Parameter} into a {@link Parameter}
     *
     * @param parameterInfo annotation to convert
     * @return converted openapi model object
     */
    public Parameter convertParameter( io.swagger.v3.oas.annotations.Parameter parameterInfo )
    {
        Parameter res = new Parameter();

        // name is parameter key.
        String value = parameterInfo.name();
        // A parameter without a name yields null, so callers must handle a null result.
        if( StringFunctions.isEmpty( value ) )
        {
            return null;
        }
        // Hidden schemas and schemas without implementation or oneOf are not converted, and the
        // parameter then has no schema.
        if( parameterInfo.schema() != null && !parameterInfo.schema().hidden() && ((parameterInfo.schema().implementation() != null && parameterInfo.schema().implementation() != Void.class) || parameterInfo.schema().oneOf().length > 0) )
        {
            res.schema( convertSchema( parameterInfo.schema() ) );
        }
        res.name( value ).in( parameterInfo.in().toString() );
        res.description( emptyToNull( parameterInfo.description() ) );
        res.example( emptyToNull( parameterInfo.example() ) );
        res.setExamples( convertExamples( parameterInfo.examples() ) );
        // OpenAPI requires path parameters to be required, so they are marked required regardless
        // of the annotation.
        res.required( parameterInfo.required() || ParameterIn.PATH.equals( parameterInfo.in() ) );
        return res;
    }

    /**
     * Convert a {@link ExampleObject}s into a {@link Example}s map
     *
     * @param examplesAnnotation annotations to convert
     * @return converted openapi model object or null, if examplesAnnotation was null or empty
     */
    public @Nullable Map<String, Example> convertExamples( @Nonnull ExampleObject[] examplesAnnotation )
    {
        // Null is returned when there are no examples, so the model field stays unset. Examples
        // with an empty value are dropped and the rest are keyed by name; Collectors.toMap throws
        // IllegalStateException when two share a name.
        if( examplesAnnotation == null || examplesAnnotation.length == 0 )
        {
            return null;
        }
        return Stream.of( examplesAnnotation )
                     .filter( example -> !StringFunctions.isEmpty( example.value() ) )
                     .collect( Collectors.toMap( ExampleObject::name,
                                                 example -> new Example().summary( emptyToNull( example.summary() ) )
                                                                   .description( emptyToNull( example.description() ) )
                                                                   .value( emptyToNull( example.value() ) )
                                                                   .$ref( emptyToNull( example.ref() ) ) ) );
    }

    /**
     * Call a consumer with the {@link io.swagger.v3.oas.annotations.media.Schema} annotation if this is contained in the
     * annotations.
     *
     * @param annotations all annotations where to access the schema annotation
     * @param action      if a schema annotation is found it will be passed to the action to run the consumer
     */
    public static void withSchemaAnnotation( @Nonnull Annotation[] annotations, Consumer<io.swagger.v3.oas.annotations.media.Schema> action )
    {
        // Only the first Schema annotation is passed on; without one, the action is not called.
        Stream.of( annotations ) //
              .filter( annotation -> annotation instanceof io.swagger.v3.oas.annotations.media.Schema ) //
              .map( annotation -> (io.swagger.v3.oas.annotations.media.Schema)annotation ) //
              .findFirst().ifPresent( schema -> action.accept( schema ) );
    }

    /**
     * Call a consumer with the {@link Description} annotation if this is contained in the annotations.
     *
     * @param annotations all annotations where to access the {@link Description} annotation
     * @param action      if a {@link Description} annotation is found it will be passed to the action to run the consumer
     */
    public static void withDescription( @Nonnull Annotation[] annotations, Consumer<String> action )
    {
        // The action is always called exactly once, with an empty string when no Description
        // annotation is present.
        Stream.of( annotations ).filter( annotation -> annotation instanceof Description ).map( annotation -> (Description)annotation ).findFirst()
              .ifPresentOrElse( d -> action.accept( d.description() ), () -> action.accept( "" ) );
    }

    /**
     * Call a consumer with the {@link PathInfo} annotation if this is contained in
     * the annotations.
     *
     * @param annotations all annotations where to access the {@link PathInfo} annotation
     * @param action      if a {@link PathInfo} annotation is found it will be passed
     *                    to the action to run the consumer
     */
    public static void withPathInfo( @Nonnull Annotation[] annotations, Consumer<PathInfo> action )
    {
        // Only the first PathInfo is passed on; without one, nothing happens.
        Stream.of( annotations ).filter( annotation -> annotation instanceof PathInfo ).map( annotation -> (PathInfo)annotation ).findFirst()
              .ifPresentOrElse( d -> action.accept( d ), () -> {
              } );
    }

    /**
     * Call a consumer with the {@link AlternativePathInfo} annotation if this is contained in
     * the annotations.
     *
     * @param annotations all annotations where to access the {@link AlternativePathInfo} annotation
     * @param action      if a {@link AlternativePathInfo} annotation is found it will be passed
     *                    to the action to run the consumer
     */
    public static void withAlternativePathInfo( @Nonnull Annotation[] annotations, Consumer<AlternativePathInfo> action )
    {
        // Unlike the other helpers, every matching annotation is passed on, so the action may run
        // zero or several times.
        Stream.of( annotations ).filter( annotation -> annotation instanceof AlternativePathInfo ).map( annotation -> (AlternativePathInfo)annotation ).forEach( info -> {
            action.accept( info );
        } );
    }
}
