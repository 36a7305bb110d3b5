/*
 * Handles the ai.skills.save call. After the configuration permission check, it turns the
 * submitted skill rows into a JSON array of [name, description] pairs. It stores that array under
 * the same skills key the list call reads. Rows may be typed request rows or plain maps, and a
 * null request stores "[]".
 */
package com.inet.plugin.ai.config.handler;

import com.inet.config.ConfigurationManager;
import com.inet.lib.json.Json;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ai.config.data.SaveAISkillsRequest;
import com.inet.plugin.ai.structure.tools.AiSkillsStructureProvider;
import com.inet.remote.gui.angular.ServiceMethod;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Saves the configured AI skills.
 */
public class SaveAiSkillsMethod extends ServiceMethod<SaveAISkillsRequest, Void> {

	@Override
	public String getMethodName() {
		return "ai.skills.save";
	}

	@Override
	public short getMethodType() {
		return 1;
	}

	@Override
	public Void invoke(@Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, SaveAISkillsRequest input) throws IOException {
		if (!SystemPermissionChecker.checkAccess(Permission.CONFIGURATION)) {
			throw new AccessDeniedException(Permission.CONFIGURATION);
		}

		// The put runs only after serialization succeeds, so a rejected list leaves the stored
		// value unchanged.
		String serialized = serializeSkills(input == null ? List.of() : input.getSkills());
		ConfigurationManager configurationManager = ConfigurationManager.getInstance();
		configurationManager.getCurrent().put(AiSkillsStructureProvider.skillsKey.getKey(), serialized);
		return null;
	}

	static String serializeSkills(@Nullable List<?> skills) {
		// Null and empty both store an empty JSON array, which the list call parses to no skills.
		if (skills == null || skills.isEmpty()) {
			return "[]";
		}

		List<List<String>> rows = new ArrayList<>(skills.size());
		Set<String> names = new HashSet<>();
		for (Object entry : skills) {
			String name = trimmedOrEmpty(nameOf(entry));
			String description = trimmedOrEmpty(descriptionOf(entry));
			if (name.isBlank()) {
				throw new IllegalArgumentException("Skill name is required.");
			}
			// Uniqueness ignores case after trimming: "Summary" and " summary " collide, and the
			// whole save is rejected.
			if (!names.add(name.toLowerCase(Locale.ROOT))) {
				throw new IllegalArgumentException("Skill names must be unique.");
			}
			// The description may be empty; each row is the list form [name, description] that the
			// list call accepts.
			rows.add(List.of(name, description));
		}
		return new Json().toJson(rows);
	}

	private static @Nullable String nameOf(@Nullable Object entry) {
		if (entry instanceof SaveAISkillsRequest.SkillRow) {
			return ((SaveAISkillsRequest.SkillRow) entry).getName();
		}
		if (entry instanceof Map<?, ?>) {
			Object value = ((Map<?, ?>) entry).get("name");
			return value == null ? null : value.toString();
		}
		// Any other entry type yields null, which becomes an empty name and so raises the
		// required-name error.
		return null;
	}

	private static @Nullable String descriptionOf(@Nullable Object entry) {
		if (entry instanceof SaveAISkillsRequest.SkillRow) {
			return ((SaveAISkillsRequest.SkillRow) entry).getDescription();
		}
		if (entry instanceof Map<?, ?>) {
			Object value = ((Map<?, ?>) entry).get("description");
			return value == null ? null : value.toString();
		}
		return null;
	}

	private static @Nonnull String trimmedOrEmpty(@Nullable String value) {
		return value == null ? "" : value.trim();
	}
}
