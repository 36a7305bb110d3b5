package com.inet.plugin.ai.webapi.data;

import com.inet.annotations.JsonData;

/**
 * API response entry describing a configured AI provider.
 */
@JsonData
public class AIProviderResponseData {

	/**
	 * All values are fixed at construction. The providers handler passes the provider name as both
	 * providerId and displayName.
	 */
	private final String providerId;
	private final String displayName;
	private final String providerType;
	private final String providerTypeDisplayName;
	private final boolean defaultProvider;
	/**
	 * False whenever the provider has no communicator, because the providers handler checks for
	 * one first.
	 */
	private final boolean uploadSupported;

	/**
	 * Creates one provider descriptor for WebAPI responses.
	 *
	 * @param providerId provider identifier
	 * @param displayName visible provider display name
	 * @param providerType internal provider key
	 * @param providerTypeDisplayName user-facing provider type label
	 * @param defaultProvider true when the provider is configured as default
	 * @param uploadSupported true when resource uploads are supported
	 */
	public AIProviderResponseData( String providerId, String displayName, String providerType,
			String providerTypeDisplayName, boolean defaultProvider, boolean uploadSupported ) {
		this.providerId = providerId;
		this.displayName = displayName;
		this.providerType = providerType;
		this.providerTypeDisplayName = providerTypeDisplayName;
		this.defaultProvider = defaultProvider;
		this.uploadSupported = uploadSupported;
	}

	/**
	 * @return provider identifier
	 */
	public String getProviderId() {
		return providerId;
	}

	/**
	 * @return provider display name
	 */
	public String getDisplayName() {
		return displayName;
	}

	/**
	 * @return internal provider key
	 */
	public String getProviderType() {
		return providerType;
	}

	/**
	 * @return user-facing provider type label
	 */
	public String getProviderTypeDisplayName() {
		return providerTypeDisplayName;
	}

	/**
	 * @return true when this provider is configured as default
	 */
	public boolean isDefaultProvider() {
		return defaultProvider;
	}

	/**
	 * @return true when this provider supports resource uploads
	 */
	public boolean isUploadSupported() {
		return uploadSupported;
	}
}
