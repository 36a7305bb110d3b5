package com.inet.report.formula;

import com.inet.plugin.ServerPluginManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Stand-in for the report engine's call of a user defined function in a formula, such as
 * gpt("text"): the public method of that name and argument count of a registered
 * {@link UserDefinedFunction} is called.
 */
public class FormulaEvaluator {

    /**
     * @param function the function name in the formula
     * @param args the evaluated arguments
     * @return the function's result
     * @throws IllegalArgumentException if no registered function has this name and argument count
     * @throws IllegalStateException if the function fails
     */
    public static Object call( String function, Object... args ) {
        for( UserDefinedFunction udf : ServerPluginManager.getInstance().get( UserDefinedFunction.class ) ) {
            for( Method method : udf.getClass().getMethods() ) {
                if( method.getName().equals( function ) && method.getParameterCount() == args.length && method.getDeclaringClass() != Object.class
                    && !Modifier.isStatic( method.getModifiers() ) ) {
                    try {
                        return method.invoke( udf, args );
                    } catch( InvocationTargetException | IllegalAccessException e ) {
                        throw new IllegalStateException( function + " failed", e.getCause() == null ? e : e.getCause() );
                    }
                }
            }
        }
        throw new IllegalArgumentException( "Unknown function " + function + " with " + args.length + " arguments" );
    }
}
