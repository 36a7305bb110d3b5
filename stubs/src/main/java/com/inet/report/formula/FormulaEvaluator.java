package com.inet.report.formula;

import com.inet.plugin.ServerPluginManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Stand-in for the report engine's call of a user defined function in a formula, such as
 * gpt("text"): the public method of that name and argument count of a registered
 * {@link UserDefinedFunction} is called. When two plug-ins give a function of the same name, the first registered is
 * called; the name may be qualified by the simple name of the function's class (AIUserDefinedFunction.gpt) to pick one.
 */
public class FormulaEvaluator {

    /**
     * @param function the function name in the formula, optionally qualified by the simple class name
     * @param args the evaluated arguments
     * @return the function's result
     * @throws IllegalArgumentException if no registered function has this name and argument count
     * @throws IllegalStateException if the function fails
     */
    public static Object call( String function, Object... args ) {
        int dot = function.lastIndexOf( '.' );
        for( UserDefinedFunction udf : ServerPluginManager.getInstance().get( UserDefinedFunction.class ) ) {
            if( dot > 0 && !udf.getClass().getSimpleName().equals( function.substring( 0, dot ) ) ) {
                continue;
            }
            for( Method method : udf.getClass().getMethods() ) {
                if( method.getName().equals( function.substring( dot + 1 ) ) && method.getParameterCount() == args.length && method.getDeclaringClass() != Object.class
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
