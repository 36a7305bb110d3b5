package com.inet.lib.json;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/** Stand-in for the host server (not part of the plug-ins): a generic type such as List&lt;Foo&gt; for reading JSON. */
public class JsonParameterizedType implements ParameterizedType {

    private final Class<?> rawType;

    private final Type[] arguments;

    public JsonParameterizedType( Class<?> rawType, Type... arguments ) {
        this.rawType = rawType;
        this.arguments = arguments;
    }

    @Override
    public Type[] getActualTypeArguments() {
        return arguments.clone();
    }

    @Override
    public Type getRawType() {
        return rawType;
    }

    @Override
    public Type getOwnerType() {
        return null;
    }
}
