/*
 * Answers the ServiceProviderConfig endpoint with a newly built
 * ServiceProviderConfigurationResponse, independent of anything the client sends.
 */
package com.inet.plugin.scim.webapi.handler.providers;

import com.inet.plugin.scim.webapi.SchemaRequestHandler;
import com.inet.plugin.scim.webapi.data.base.SCIMSchema;
import com.inet.plugin.scim.webapi.data.provider.ServiceProviderConfigurationResponse;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ServiceProviderConfigHandler extends SchemaRequestHandler<ServiceProviderConfigurationResponse>
{

    /**
     * Create a new instance of this handler class.
     */
    public ServiceProviderConfigHandler()
    {
        super( "ServiceProviderConfig" );
    }

    @Override
    public String getHelpPageKey()
    {
        return "webapi.scim.v2.providerconfig";
    }

    @Override
    public @Nullable List<? extends SCIMSchema> handleRequest( @Nonnull HttpServletRequest request,
                                                               @Nonnull HttpServletResponse response,
                                                               @Nonnull List<? extends SCIMSchema> schemaData,
                                                               boolean mergedData )
                                                                                   throws IOException
    {
        // Each call creates a fresh response object; request, response, schemaData and mergedData
        // are not read, so every caller gets the same content.
        return List.of( new ServiceProviderConfigurationResponse() );
    }

    @Override
    public boolean isAllowedWithoutAuthentication()
    {
        // Returning true marks this endpoint as usable without authentication, so clients can read
        // the provider configuration before they have credentials.
        return true;
    }
}
