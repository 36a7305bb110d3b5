/*
 * Every read and write goes through one shared Gson instance, which also has a GUID adapter and
 * names a field by its non-empty JsonField name if it has one, else by its own name. The
 * Reader-based reads turn a null result into a JsonException with the message "No JSON value", and
 * the first fromJsonNullable catches that. The reads with the unknownKeys or unused parameters
 * first read the whole input into a tree and throw EOFException when it is blank. Writing with a
 * JsonWriterFilter builds the tree by hand: it walks maps, iterables and arrays and asks the
 * filter about each field of other objects. Gson parse errors are wrapped in JsonException.
 */
package com.inet.lib.json;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.Strictness;
import com.google.gson.ToNumberStrategy;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.inet.id.GUID;

/**
 * Stand-in for the host server (not part of the plug-ins): reads and writes JSON, here on Gson. Parsing is lenient, whole numbers read into untyped places become Integer (or
 * Long when too large), objects are built through their no-argument constructors, private ones included.
 */
public class Json {

    /** A type mapping that maps nothing. */
    public static final Map<?, ?> NULL_MAP = java.util.Collections.emptyMap();

    private static final ToNumberStrategy NUMBERS = in -> {
        BigDecimal number = new BigDecimal( in.nextString() );
        if( number.scale() <= 0 || number.stripTrailingZeros().scale() <= 0 ) {
            try {
                return number.intValueExact();
            } catch( ArithmeticException e ) {
                try {
                    return number.longValueExact();
                } catch( ArithmeticException e2 ) {
                    return number.doubleValue();
                }
            }
        }
        return number.doubleValue();
    };

    private static final Gson GSON = new GsonBuilder().setStrictness( Strictness.LENIENT ).disableHtmlEscaping().setObjectToNumberStrategy( NUMBERS )
                    .setFieldNamingStrategy( f -> f.isAnnotationPresent( com.inet.annotations.JsonField.class ) && !f.getAnnotation( com.inet.annotations.JsonField.class ).name().isEmpty() ? f.getAnnotation( com.inet.annotations.JsonField.class ).name() : f.getName() )
                    .registerTypeAdapter( GUID.class, new TypeAdapter<GUID>() {
                        @Override
                        public void write( JsonWriter out, GUID value ) throws IOException {
                            if( value == null ) {
                                out.nullValue();
                            } else {
                                out.value( value.toString() );
                            }
                        }

                        @Override
                        public GUID read( JsonReader in ) throws IOException {
                            if( in.peek() == JsonToken.NULL ) {
                                in.nextNull();
                                return null;
                            }
                            return GUID.valueOf( in.nextString() );
                        }
                    } ).create();

    public String toJson( Object value ) {
        return GSON.toJson( value );
    }

    public void toJson( Object value, StringBuilder buffer ) {
        buffer.append( GSON.toJson( value ) );
    }

    public void toJson( Object value, Appendable out ) {
        try {
            out.append( GSON.toJson( value ) );
        } catch( IOException e ) {
            throw new JsonException( e );
        }
    }

    public void toJson( Object value, OutputStream out ) {
        try {
            Writer writer = new OutputStreamWriter( out, StandardCharsets.UTF_8 );
            GSON.toJson( value, writer );
            writer.flush();
        } catch( IOException e ) {
            throw new JsonException( e );
        }
    }

    /** Preferred over fromJson(String, Type), so that T is the class's type. */
    public <T> T fromJson( String json, Class<T> type ) {
        return fromJson( new StringReader( json ), type );
    }

    public <T> T fromJson( String json, Class<T> type, Class<?>... typeArguments ) {
        return fromJson( new StringReader( json ), type, typeArguments );
    }

    public <T> T fromJson( InputStream json, Class<T> type, Class<?>... typeArguments ) {
        return fromJson( new InputStreamReader( json, StandardCharsets.UTF_8 ), type, typeArguments );
    }

    public <T> T fromJson( Reader json, Class<T> type, Class<?>... typeArguments ) {
        Type target = typeArguments.length == 0 ? type : new JsonParameterizedType( type, typeArguments );
        return read( json, target );
    }

    /**
     * @param typeMapping ignored here: types are taken from the declarations
     */
    public <T> T fromJson( String json, Type type, Map<?, ?> typeMapping ) {
        return read( new StringReader( json ), type );
    }

    private <T> T read( Reader json, Type type ) {
        try {
            @SuppressWarnings( "unchecked" )
            T result = (T)plainMaps( GSON.fromJson( json, type ) );
            if( result == null ) {
                throw new JsonException( "No JSON value" );
            }
            return result;
        } catch( JsonParseException e ) {
            throw new JsonException( e );
        }
    }

    /** Untyped objects within a read map or list become LinkedHashMap (a HashMap, as callers cast them), not Gson's own map. */
    @SuppressWarnings( { "unchecked", "rawtypes" } )
    private static Object plainMaps( Object value ) {
        if( value instanceof LinkedTreeMap ) {
            value = new LinkedHashMap( (Map)value );
        }
        if( value instanceof Map map ) {
            map.replaceAll( ( key, item ) -> plainMaps( item ) );
        } else if( value instanceof List list ) {
            list.replaceAll( Json::plainMaps );
        }
        return value;
    }

    /** @return the value read, or null for empty input or JSON null */
    public <T> T fromJsonNullable( Reader json, Class<T> type, Class<?>... typeArguments ) {
        try {
            return fromJson( json, type, typeArguments );
        } catch( JsonException e ) {
            if( "No JSON value".equals( e.getMessage() ) ) {
                return null;
            }
            throw e;
        }
    }

    public <T> T fromJson( String json, Type type ) {
        return read( new StringReader( json ), type );
    }

    /**
     * Reads a value and collects the keys of a JSON object that the target class has no field for.
     * @param unknownKeys receives the unknown keys with their JSON text, may be null
     * @throws java.io.EOFException for empty input
     */
    public <T> T fromJson( InputStream json, Type type, Map<String, String> unknownKeys, Object unused ) throws IOException {
        com.google.gson.JsonElement tree = parse( new InputStreamReader( json, StandardCharsets.UTF_8 ) );
        if( unknownKeys != null && tree.isJsonObject() ) {
            Class<?> raw = com.google.gson.reflect.TypeToken.get( type ).getRawType();
            if( !Map.class.isAssignableFrom( raw ) && raw != Object.class ) {
                java.util.Set<String> names = new java.util.HashSet<>();
                ClassWrapper.fieldsOf( raw ).forEach( field -> names.add( field.getName() ) );
                tree.getAsJsonObject().entrySet().stream().filter( e -> !names.contains( e.getKey() ) )
                                .forEach( e -> unknownKeys.put( e.getKey(), e.getValue().toString() ) );
            }
        }
        try {
            return GSON.fromJson( tree, type );
        } catch( JsonParseException e ) {
            throw new JsonException( e );
        }
    }

    /**
     * @return the value read, null for JSON null
     * @throws java.io.EOFException for empty input
     */
    public <T> T fromJsonNullable( Reader json, Type type, Object unused1, Object unused2 ) throws IOException {
        com.google.gson.JsonElement tree = parse( json );
        try {
            return tree.isJsonNull() ? null : GSON.<T>fromJson( tree, type );
        } catch( JsonParseException e ) {
            throw new JsonException( e );
        }
    }

    private static com.google.gson.JsonElement parse( Reader json ) throws IOException {
        String text;
        try( Reader reader = json ) {
            java.io.StringWriter buffer = new java.io.StringWriter();
            reader.transferTo( buffer );
            text = buffer.toString();
        }
        if( text.isBlank() ) {
            throw new java.io.EOFException( "No JSON value" );
        }
        try {
            JsonReader reader = new JsonReader( new StringReader( text ) );
            reader.setStrictness( Strictness.LENIENT );
            return com.google.gson.JsonParser.parseReader( reader );
        } catch( JsonParseException e ) {
            throw new JsonException( e );
        }
    }

    /** Writes the value; the filter decides which fields of objects are written and how */
    public void toJson( Object value, Appendable out, JsonWriterFilter filter ) {
        try {
            out.append( GSON.toJson( tree( value, filter ) ) );
        } catch( IOException e ) {
            throw new JsonException( e );
        }
    }

    private static com.google.gson.JsonElement tree( Object value, JsonWriterFilter filter ) {
        if( value == null ) {
            return com.google.gson.JsonNull.INSTANCE;
        }
        if( value instanceof Map<?, ?> map ) {
            com.google.gson.JsonObject object = new com.google.gson.JsonObject();
            map.forEach( ( k, v ) -> object.add( String.valueOf( k ), tree( v, filter ) ) );
            return object;
        }
        if( value instanceof Iterable<?> || value.getClass().isArray() && !(value instanceof byte[]) ) {
            com.google.gson.JsonArray array = new com.google.gson.JsonArray();
            if( value instanceof Iterable<?> iterable ) {
                iterable.forEach( v -> array.add( tree( v, filter ) ) );
            } else {
                for( int i = 0; i < java.lang.reflect.Array.getLength( value ); i++ ) {
                    array.add( tree( java.lang.reflect.Array.get( value, i ), filter ) );
                }
            }
            return array;
        }
        Class<?> cls = value.getClass();
        if( cls.isEnum() || cls.isPrimitive() || cls.getName().startsWith( "java." ) || value instanceof GUID ) {
            return GSON.toJsonTree( value );
        }
        com.google.gson.JsonObject object = new com.google.gson.JsonObject();
        for( DeclaredField field : ClassWrapper.fieldsOf( cls ) ) {
            Object fieldValue;
            try {
                fieldValue = field.getField().get( value );
            } catch( IllegalAccessException e ) {
                throw new JsonException( e );
            }
            if( !filter.fieldShouldBeIgnored( field, fieldValue ) ) {
                object.add( filter.transformFieldName( field ), tree( filter.transformValue( field, fieldValue ), filter ) );
            }
        }
        return object;
    }
}
