package com.inet.remote.gui.angular;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Stand-in for the host's remote GUI service method: a named method that the browser calls with
 * {@code ?method=NAME} and a JSON body of type I, answered with the JSON of the result O.
 * @param <I> the type of the request data
 * @param <O> the type of the response data
 */
public abstract class ServiceMethod<I, O> {

    /**
     * @return the name the client calls the method by
     */
    public abstract String getMethodName();

    /**
     * @return the kind of the method
     */
    public abstract short getMethodType();

    /**
     * Runs the method.
     * @param request the current request
     * @param response the current response
     * @param input the request data, null without a body
     * @return the response data, null if the method wrote the response itself
     * @throws IOException if reading or writing fails
     */
    public abstract O invoke( HttpServletRequest request, HttpServletResponse response, I input ) throws IOException;

    /**
     * @return the type of the request data, read from the type arguments of the subclass
     */
    Type getInputType() {
        for( Class<?> cls = getClass(); cls != ServiceMethod.class; cls = cls.getSuperclass() ) {
            Type type = cls.getGenericSuperclass();
            if( type instanceof ParameterizedType parameterized && parameterized.getRawType() == ServiceMethod.class ) {
                return parameterized.getActualTypeArguments()[0];
            }
        }
        return Object.class;
    }
}
