/*
 * Serves the ai.skills.list call. After a configuration permission check, it reads the stored
 * skills string from the current configuration under the skills key and parses it into list
 * entries for the client's locale. An absent, blank or malformed value, or one that is not a JSON
 * array, yields an empty list. Each row may be a [name, description] array or a map with name and
 * description keys. Results are sorted by locale-aware name, then by id.
 */
package com.inet.plugin.ai.config.handler;

import com.inet.config.ConfigurationManager;
import com.inet.http.servlet.ClientLocale;
import com.inet.lib.json.Json;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ai.config.data.AISkillListEntry;
import com.inet.plugin.ai.config.data.GetAISkillsListResponse;
import com.inet.plugin.ai.structure.tools.AiSkillsStructureProvider;
import com.inet.remote.gui.angular.ServiceMethod;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Returns the configured AI skills.
 */
public class ListAiSkillsMethod extends ServiceMethod<Void, GetAISkillsListResponse> {

	@Override
	public String getMethodName() {
		return "ai.skills.list";
	}

	@Override
	public short getMethodType() {
		return 1;
	}

	@Override
	public GetAISkillsListResponse invoke(@Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, Void input) throws IOException {
		if (!SystemPermissionChecker.checkAccess(Permission.CONFIGURATION)) {
			throw new AccessDeniedException(Permission.CONFIGURATION);
		}

		ConfigurationManager configurationManager = ConfigurationManager.getInstance();
		List<AISkillListEntry> skills = parseSkills(
			configurationManager.getCurrent().get(AiSkillsStructureProvider.skillsKey.getKey()),
			ClientLocale.getThreadLocale());
		return new GetAISkillsListResponse(skills);
	}

	static List<AISkillListEntry> parseSkills(@Nullable String rawSkills, @Nonnull Locale locale) {
		if (rawSkills == null || rawSkills.isBlank()) {
			return List.of();
		}
		Object value;
		try {
			// Any runtime failure of the JSON parser counts as no skills rather than an error.
			value = new Json().fromJson(rawSkills, Object.class);
		} catch (RuntimeException e) {
			return List.of();
		}
		if (!(value instanceof List<?>)) {
			return List.of();
		}

		List<AISkillListEntry> skills = new ArrayList<>();
		List<?> rows = (List<?>) value;
		for (int i = 0; i < rows.size(); i++) {
			SkillEntry entry = toSkillEntry(rows.get(i));
			// Ids come from the position in the stored array before sorting, so "skill-2" is
			// always the third stored row, wherever it ends up after sorting.
			String id = "skill-" + i;
			skills.add(new AISkillListEntry(id, entry.name(), entry.description()));
		}
		Collator collator = Collator.getInstance(locale);
		// Equal names, such as two empty names from unrecognized rows, fall back to a plain string
		// compare of ids, so "skill-10" sorts before "skill-2".
		skills.sort(Comparator.comparing(AISkillListEntry::getName, collator).thenComparing(AISkillListEntry::getId));
		return skills;
	}

	private static SkillEntry toSkillEntry(@Nullable Object row) {
		String name = "";
		String description = "";
		// Rows that are neither list nor map, such as a bare string, become an entry with empty
		// name and description; list elements past the second are ignored.
		if (row instanceof List<?>) {
			List<?> values = (List<?>) row;
			if (!values.isEmpty()) {
				name = stringOf(values.get(0));
			}
			if (values.size() > 1) {
				description = stringOf(values.get(1));
			}
		} else if (row instanceof Map<?, ?>) {
			Map<?, ?> values = (Map<?, ?>) row;
			name = stringOf(values.get("name"));
			description = stringOf(values.get("description"));
		}
		return new SkillEntry(name, description);
	}

	private static String stringOf(@Nullable Object value) {
		return value == null ? "" : value.toString();
	}

	private record SkillEntry(@Nonnull String name, @Nonnull String description) {
	}
}
