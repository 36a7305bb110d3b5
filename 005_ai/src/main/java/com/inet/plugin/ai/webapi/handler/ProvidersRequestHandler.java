package com.inet.plugin.ai.webapi.handler;

import com.inet.plugin.ai.webapi.data.AIProviderResponseData;
import com.inet.plugin.ai.webapi.handler.AIProviderRegistry.ProviderInfo;
import com.inet.plugin.webapi.api.ResponseWriter;
import com.inet.plugin.webapi.api.handler.RequestHandlerBase;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * WebAPI handler exposing configured AI providers.
 */
public class ProvidersRequestHandler extends RequestHandlerBase<Void, Object> {

	/**
	 * Creates the providers handler for route {@code /ai/providers}.
	 */
	public ProvidersRequestHandler() {
		super( "providers" );
	}

	@Override
	public String getHelpPageKey() {
		return "ai-webapi.providers";
	}

	/**
	 * Returns provider data for GET requests.
	 *
	 * @param request servlet request
	 * @param response servlet response for status decoration
	 * @param o unused request object
	 * @param path path elements below {@code /ai/providers}. Expected: none, or one provider id
	 * @param multipart true when request body is multipart, unused
	 * @return list of providers or a single provider data object
	 */
	@Override
	public Object handle( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
			@Nullable Void o, @Nonnull List<String> path, boolean multipart ) throws IOException {
		// Only GET is served. Other methods get 405 with an empty body.
		if( !"GET".equalsIgnoreCase( request.getMethod() ) ) {
			response.setStatus( HttpServletResponse.SC_METHOD_NOT_ALLOWED );
			return null;
		}

		// No path segment lists all providers.
		if( path.isEmpty() ) {
			return listProviders();
		}

		// More than one segment is not a valid provider path and gets 404.
		if( path.size() > 1 ) {
			ResponseWriter.notFound( response, "provider path" );
			return null;
		}

		String providerId = path.get( 0 );
		// "default", in any case, selects the default provider. A provider named "default"
		// therefore cannot be fetched by its name here.
		ProviderInfo providerInfo = "default".equalsIgnoreCase( providerId )
				? AIProviderRegistry.getDefaultProvider()
				: AIProviderRegistry.findProvider( providerId );
		if( providerInfo == null ) {
			ResponseWriter.notFound( response, "AI provider" );
			return null;
		}
		return toProviderData( providerInfo );
	}

	/**
	 * Lists all configured providers in API response format.
	 *
	 * @return provider API data objects
	 */
	private static @Nonnull List<AIProviderResponseData> listProviders() {
		List<AIProviderResponseData> result = new ArrayList<>();
		for( ProviderInfo providerInfo : AIProviderRegistry.listProviders() ) {
			result.add( toProviderData( providerInfo ) );
		}
		return result;
	}

	/**
	 * Converts one provider descriptor to API response format.
	 *
	 * @param providerInfo internal provider info
	 * @return provider API data object
	 */
	private static @Nonnull AIProviderResponseData toProviderData( ProviderInfo providerInfo ) {
		// The type key comes from the "key" property, "" when missing. The type display name falls
		// back to this key when the provider has no type.
		String providerType = Objects.toString( providerInfo.getProps().get( "key" ), "" );
		String typeDisplayName = providerInfo.getType() == null
				? providerType
				: providerInfo.getType().getDisplayName();
		// A provider without a communicator reports no upload support.
		boolean uploadSupported = providerInfo.getCommunicator() != null
				&& providerInfo.getCommunicator().isUploadSupported();
		// The provider name is used as both the id and the display name.
		return new AIProviderResponseData( providerInfo.getName(), providerInfo.getName(), providerType,
				typeDisplayName, providerInfo.isDefault(), uploadSupported );
	}
}
