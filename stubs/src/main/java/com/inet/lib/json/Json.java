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
}
