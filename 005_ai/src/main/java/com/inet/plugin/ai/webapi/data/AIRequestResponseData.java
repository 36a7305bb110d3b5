package com.inet.plugin.ai.webapi.data;

import com.inet.annotations.JsonData;
import com.inet.plugin.ai.api.ConversationStep;

import java.util.List;

/**
 * API response payload for plain AI runs.
 */
@JsonData
public class AIRequestResponseData {

	private final String providerId;
	private final String providerDisplayName;
	private final String responseText;
	/**
	 * The status code is a primitive, so a missing status cannot be null and shows as whatever the
	 * caller passed.
	 */
	private final String errorText;
	private final int lastHttpStatusCode;
	private final long durationMs;
	private final List<ConversationStep> history;

	/**
	 * @param providerId selected provider id
	 * @param providerDisplayName selected provider name
	 * @param responseText model response text
	 * @param errorText error text
	 * @param lastHttpStatusCode last HTTP status code
	 * @param durationMs duration in milliseconds
	 * @param history conversation history
	 */
	public AIRequestResponseData( String providerId, String providerDisplayName, String responseText,
			String errorText, int lastHttpStatusCode, long durationMs, List<ConversationStep> history ) {
		this.providerId = providerId;
		this.providerDisplayName = providerDisplayName;
		this.responseText = responseText;
		this.errorText = errorText;
		this.lastHttpStatusCode = lastHttpStatusCode;
		this.durationMs = durationMs;
		// The history list is stored as given, not copied, so later changes by the caller show
		// through getHistory.
		this.history = history;
	}

	/**
	 * @return selected provider id
	 */
	public String getProviderId() {
		return providerId;
	}

	/**
	 * @return selected provider display name
	 */
	public String getProviderDisplayName() {
		return providerDisplayName;
	}

	/**
	 * @return model response text
	 */
	public String getResponseText() {
		return responseText;
	}

	/**
	 * @return error text
	 */
	public String getErrorText() {
		return errorText;
	}

	/**
	 * @return last HTTP status code
	 */
	public int getLastHttpStatusCode() {
		return lastHttpStatusCode;
	}

	/**
	 * @return duration in milliseconds
	 */
	public long getDurationMs() {
		return durationMs;
	}

	/**
	 * @return conversation history
	 */
	public List<ConversationStep> getHistory() {
		return history;
	}
}
