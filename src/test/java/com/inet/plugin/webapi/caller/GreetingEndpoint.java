package com.inet.plugin.webapi.caller;

import com.inet.plugin.webapi.api.annotation.ApiEndpoint;
import com.inet.plugin.webapi.api.annotation.Get;
import com.inet.plugin.webapi.api.annotation.Resolve;

/**
 * A caller's annotated endpoint: the greeting of a name.
 */
@ApiEndpoint( path = "/greetings/{name}", title = "Greetings" )
public class GreetingEndpoint {

    /** The greeting. */
    @Get
    private String text;

    /**
     * Resolves the greeting of a name.
     * @param name who is greeted
     * @return the greeting
     */
    @Resolve
    public static GreetingEndpoint resolve( String name ) {
        GreetingEndpoint greeting = new GreetingEndpoint();
        greeting.text = "Hello " + name;
        return greeting;
    }
}
