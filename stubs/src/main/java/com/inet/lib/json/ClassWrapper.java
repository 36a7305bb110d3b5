package com.inet.lib.json;

import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.inet.id.GUID;

/**
 * Stand-in for the host server (not part of the plug-ins): the JSON view of a Java type. The JSON type codes: 1 String, 2 char,
 * 3 array, 4 map, 5 collection, 6 enum, 8 date, 9 boolean, 10 int, 11 short, 12 byte, 13 long, 14 float, 15 double, 16 GUID, 17 byte[],
 * 0 any other object.
 */
public class ClassWrapper {

    private final Class<?> clazz;

    private final Type[] typeArguments;

    private ClassWrapper( Class<?> clazz, Type[] typeArguments ) {
        this.clazz = clazz;
        this.typeArguments = typeArguments;
    }

    /**
     * @param type the type
     * @param owner the class that declares the type, unused here
     * @return the wrapper
     */
    public static ClassWrapper getWrapper( Type type, Type owner ) {
        if( type instanceof ParameterizedType parameterized ) {
            return new ClassWrapper( (Class<?>)parameterized.getRawType(), parameterized.getActualTypeArguments() );
        }
        if( type instanceof GenericArrayType array ) {
            return new ClassWrapper( Object[].class, new Type[] { array.getGenericComponentType() } );
        }
        return new ClassWrapper( type instanceof Class<?> cls ? cls : Object.class, null );
    }

    public Class<?> getClazz() {
        return clazz;
    }

    public Type[] getTypeArguments() {
        return typeArguments;
    }

    public int getJsonType() {
        Class<?> c = clazz;
        if( c == String.class ) {
            return 1;
        } else if( c == char.class || c == Character.class ) {
            return 2;
        } else if( c == byte[].class ) {
            return 17;
        } else if( c.isArray() ) {
            return 3;
        } else if( Map.class.isAssignableFrom( c ) ) {
            return 4;
        } else if( Collection.class.isAssignableFrom( c ) ) {
            return 5;
        } else if( c.isEnum() ) {
            return 6;
        } else if( Date.class.isAssignableFrom( c ) ) {
            return 8;
        } else if( c == boolean.class || c == Boolean.class ) {
            return 9;
        } else if( c == int.class || c == Integer.class ) {
            return 10;
        } else if( c == short.class || c == Short.class ) {
            return 11;
        } else if( c == byte.class || c == Byte.class ) {
            return 12;
        } else if( c == long.class || c == Long.class ) {
            return 13;
        } else if( c == float.class || c == Float.class ) {
            return 14;
        } else if( c == double.class || c == Double.class ) {
            return 15;
        } else if( c == GUID.class ) {
            return 16;
        }
        return 0;
    }

    /** @return the fields that are written, of the class and its super classes */
    public DeclaredField[] getDeclaredFields() {
        return fieldsOf( clazz ).toArray( new DeclaredField[0] );
    }

    static List<DeclaredField> fieldsOf( Class<?> clazz ) {
        List<DeclaredField> fields = new ArrayList<>();
        for( Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass() ) {
            for( Field field : c.getDeclaredFields() ) {
                if( (field.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) == 0 && !field.isSynthetic() ) {
                    fields.add( new DeclaredField( field ) );
                }
            }
        }
        return fields;
    }
}
