package com.inet.plugin.ai.webapi.data;

import com.inet.annotations.JsonData;

/**
 * API response payload for one skill.
 */
@JsonData
public class AISkillResponseData {

	private final String name;
	private final String description;

	/**
	 * @param name the skill name
	 * @param description the skill description
	 */
	public AISkillResponseData( String name, String description ) {
		this.name = name;
		this.description = description;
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
