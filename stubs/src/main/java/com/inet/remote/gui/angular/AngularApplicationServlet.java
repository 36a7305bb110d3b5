package com.inet.remote.gui.angular;

import com.inet.http.PluginServlet;
import com.inet.lib.json.Json;
import com.inet.plugin.ServerPluginManager;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the host's servlet of a remote GUI application. A request with {@code ?method=NAME}
 * calls the service method of that name (added to this servlet or registered for
 * {@link ServiceMethod}) with the JSON body as input and answers with the JSON of its result; any
 * other request shows the application page.
 */
public class AngularApplicationServlet implements PluginServlet {

    private final String path;

    private final Map<String, ServiceMethod<?, ?>> serviceMethods = new LinkedHashMap<>();

    /**
     * @param path the path of the application, also its servlet path
     */
    public AngularApplicationServlet( String path ) {
        this.path = path;
    }

    @Override
    public String getPathSpec() {
        return path;
    }

    /**
     * @return the path of the application
     */
    public String getPath() {
        return path;
    }

    /**
     * @param method a service method of this application
     */
    public void addServiceMethod( ServiceMethod<?, ?> method ) {
        serviceMethods.put( method.getMethodName(), method );
    }

    @Override
    public void init( ServletConfig config ) throws ServletException {
    }

    @Override
    public void destroy() {
    }

    @Override
    public void service( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException {
        String methodName = request.getParameter( "method" );
        if( methodName != null ) {
            callServiceMethod( methodName, request, response );
            return;
        }
        handle( request, response, request.getPathInfo(), new HashMap<>() );
    }

    /**
     * Handles a request for the application page.
     * @param req the request
     * @param res the response
     * @param pathInfo the path below the application
     * @param replace values to insert into the page
     * @throws IOException if writing fails
     */
    public void handle( HttpServletRequest req, HttpServletResponse res, String pathInfo, HashMap<String, String> replace ) throws IOException {
        handleGet( req, res, pathInfo, replace );
    }

    /**
     * Writes the application page.
     * @param req the request
     * @param res the response
     * @param pathInfo the path below the application
     * @param replace values to insert into the page
     * @throws IOException if writing fails
     */
    public void handleGet( HttpServletRequest req, HttpServletResponse res, String pathInfo, HashMap<String, String> replace ) throws IOException {
        ModuleMetaData metaData = new ModuleMetaData( path, null );
        metaData.setName( path );
        AngularContentService.serveTemplate( req, res, replace, metaData );
    }

    @SuppressWarnings( { "unchecked", "rawtypes" } )
    private void callServiceMethod( String methodName, HttpServletRequest request, HttpServletResponse response ) throws IOException {
        ServiceMethod method = serviceMethods.get( methodName );
        if( method == null ) {
            method = ServerPluginManager.getInstance().get( ServiceMethod.class ).stream()
                            .filter( m -> methodName.equals( ((ServiceMethod<?, ?>)m).getMethodName() ) ).findFirst().orElse( null );
        }
        if( method == null ) {
            response.sendError( HttpServletResponse.SC_NOT_FOUND, "Unknown method: " + methodName );
            return;
        }
        Type inputType = method.getInputType();
        String body = new String( request.getInputStream().readAllBytes(), StandardCharsets.UTF_8 );
        Object input = body.isBlank() || inputType == Void.class ? null : new Json().fromJson( body, inputType, null );
        Object result = method.invoke( request, response, input );
        if( result != null && !response.isCommitted() ) {
            response.setContentType( "application/json; charset=utf-8" );
            new Json().toJson( result, response.getOutputStream() );
        }
    }
}
