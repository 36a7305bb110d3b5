package com.inet.plugin.ai.webapi.data;

import com.inet.annotations.JsonData;

/**
 * API response payload for an uploaded resource.
 */
@JsonData
public class AIResourceResponseData {

	private final String providerId;
	private final String resourceId;

	/**
	 * @param providerId the provider that holds the resource
	 * @param resourceId the id to pass with later requests
	 */
	public AIResourceResponseData( String providerId, String resourceId ) {
		this.providerId = providerId;
		this.resourceId = resourceId;
	}

	/**
	 * @return the provider that holds the resource
	 */
	public String getProviderId() {
		return providerId;
	}

	/**
	 * @return the id to pass with later requests
	 */
	public String getResourceId() {
		return resourceId;
	}
}
