package com.inet.plugin.ai.config.data;

import com.inet.annotations.JsonData;

import java.util.List;

/**
 * Response carrying the currently configured skill entries.
 */
@JsonData
public class GetAISkillsListResponse {

	/**
	 * Kept as passed, not copied. ListAiSkillsMethod passes a list already sorted by name.
	 */
	private final List<AISkillListEntry> skills;

	/**
	 * Creates a skills response.
	 *
	 * @param skills parsed skill entries
	 */
	public GetAISkillsListResponse(List<AISkillListEntry> skills) {
		this.skills = skills;
	}

	/**
	 * @return parsed skill entries
	 */
	public List<AISkillListEntry> getSkills() {
		return skills;
	}
}
