package com.inet.plugin.ai.config.data;

import com.inet.annotations.JsonData;

import java.util.List;

/**
 * Request to store the skills of the skills settings page.
 */
@JsonData
public class SaveAISkillsRequest {

	private List<SkillRow> skills;

	private SaveAISkillsRequest() {
	}

	/**
	 * @return the skills to store, may be null
	 */
	public List<SkillRow> getSkills() {
		return skills;
	}

	/**
	 * One skill to store.
	 */
	@JsonData
	public static class SkillRow {

		private String name;
		private String description;

		private SkillRow() {
		}

		/**
		 * @return the skill name
		 */
		public String getName() {
			return name;
		}

		/**
		 * @return the skill description
		 */
		public String getDescription() {
			return description;
		}
	}
}
