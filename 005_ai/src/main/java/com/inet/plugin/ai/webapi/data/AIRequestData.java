package com.inet.plugin.ai.webapi.data;

import com.inet.annotations.JsonData;
import com.inet.plugin.ai.api.ConversationStep;

import java.util.List;

import javax.annotation.Nullable;

/**
 * API request payload for plain AI runs.
 */
@JsonData
public class AIRequestData {

	/**
	 * Every field is nullable and has no setter. A member missing from the request body stays
	 * null, so readers must supply their own default.
	 */
	@Nullable
	private String providerId;
	@Nullable
	private String userText;
	@Nullable
	private String systemPrompt;
	@Nullable
	private List<ConversationStep> previousConversation;
	@Nullable
	private List<String> resourceIds;
	@Nullable
	private List<String> allowedTools;
	/**
	 * Boxed types keep "not sent" (null) apart from false, 0 or 0L.
	 */
	@Nullable
	private Boolean forceTool;
	@Nullable
	private Integer maxToolCalls;
	@Nullable
	private String contentSizeExceededStrategy;
	@Nullable
	private Long timeoutMs;

	/**
	 * @return provider identifier, or null
	 */
	public @Nullable String getProviderId() {
		return providerId;
	}

	/**
	 * @return user request text
	 */
	public @Nullable String getUserText() {
		return userText;
	}

	/**
	 * @return optional system prompt
	 */
	public @Nullable String getSystemPrompt() {
		return systemPrompt;
	}

	/**
	 * @return optional previous conversation context
	 */
	public @Nullable List<ConversationStep> getPreviousConversation() {
		return previousConversation;
	}

	/**
	 * @return optional list of resource identifiers to attach
	 */
	public @Nullable List<String> getResourceIds() {
		return resourceIds;
	}

	/**
	 * @return optional allowed tool names for this request
	 */
	public @Nullable List<String> getAllowedTools() {
		return allowedTools;
	}

	/**
	 * @return optional flag forcing tool usage
	 */
	public @Nullable Boolean getForceTool() {
		return forceTool;
	}

	/**
	 * @return optional maximum tool calls in one request
	 */
	public @Nullable Integer getMaxToolCalls() {
		return maxToolCalls;
	}

	/**
	 * @return optional strategy for oversized resources
	 */
	public @Nullable String getContentSizeExceededStrategy() {
		return contentSizeExceededStrategy;
	}

	/**
	 * @return request timeout in milliseconds, or null
	 */
	public @Nullable Long getTimeoutMs() {
		return timeoutMs;
	}
}
