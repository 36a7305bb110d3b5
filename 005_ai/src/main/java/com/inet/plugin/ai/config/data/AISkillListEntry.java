package com.inet.plugin.ai.config.data;

import com.inet.annotations.JsonData;

/**
 * One configured skill as listed on the skills settings page.
 */
@JsonData
public class AISkillListEntry {

	private final String id;
	private final String name;
	private final String description;

	/**
	 * @param id the id of the row
	 * @param name the skill name
	 * @param description the skill description
	 */
	public AISkillListEntry(String id, String name, String description) {
		this.id = id;
		this.name = name;
		this.description = description;
	}

	/**
	 * @return the id of the row
	 */
	public String getId() {
		return id;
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
