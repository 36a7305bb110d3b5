/*
 * Exposes configured AI skills to the model. getDescription lists the skill names, and call
 * returns the name and description of one skill whose name matches the request, ignoring case.
 * Both methods ask the supplier each time, and by default the supplier parses the skills JSON from
 * the current configuration on every request, so configuration changes are seen right away.
 */
package com.inet.plugin.ai.tools;

import com.inet.config.ConfigurationManager;
import com.inet.lib.json.Json;
import com.inet.plugin.ai.AIServerPlugin;
import com.inet.plugin.ai.api.AITool;
import com.inet.plugin.ai.api.AIToolException;
import com.inet.plugin.ai.structure.tools.AiSkillsStructureProvider;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Exposes configured skill names and descriptions.
 */
public class SkillsAITool implements AITool {

    /**
     * Asked on every getDescription and every call, with no caching in this class.
     */
    @Nonnull
    private final Supplier<@Nonnull List<@Nonnull Skill>> skillsSupplier;

    /**
     * Loads the configured skills each time they are requested.
     */
    public SkillsAITool() {
        this(SkillsAITool::loadSkills);
    }

    /**
     * Creates the tool with an injectable skill source.
     *
     * @param skillsSupplier supplier for the current skills, never null
     */
    SkillsAITool(@Nonnull Supplier<@Nonnull List<@Nonnull Skill>> skillsSupplier) {
        // A null supplier is rejected when the tool is constructed, not when it is first used.
        this.skillsSupplier = Objects.requireNonNull(skillsSupplier);
    }

    @Nonnull
    @Override
    public String getName() {
        return "AISkillsAITool";
    }

    @Nonnull
    @Override
    public String getDescription() {
        List<String> names = new ArrayList<>();
        // Names appear in configured order, and duplicates are kept. The list renders as "[a, b]".
        for (Skill skill : skillsSupplier.get()) {
            names.add(skill.name());
        }
        return "Returns the description of one configured AI skill so that you are able to perform the skill if the user requires it. "
                + "Available skill names are: " + names;
    }

    @Nonnull
    @Override
    public String getDisplayName(@Nonnull Locale locale) {
        return AIServerPlugin.MSG.getMsg(locale, "ai.tool.skills.displayName");
    }

    @Nonnull
    @Override
    public String getDisplayDescription(@Nonnull Locale locale) {
        return AIServerPlugin.MSG.getMsg(locale, "ai.tool.skills.displayDescription");
    }

    @Nonnull
    @Override
    public List<ParameterDescription> getRequiredParameters() {
        return List.of(new ParameterDescription("name", "Skill name to describe.", ParameterType.string));
    }

    @Nonnull
    @Override
    public List<ParameterDescription> getOptionalParameters() {
        return List.of();
    }

    @Nonnull
    @Override
    public Object call(@Nonnull Map<String, Object> parameters) throws AIToolException {
        return describeSkill(skillsSupplier.get(), parameters.get("name"));
    }

    @Nonnull
    private static Map<String, Object> describeSkill(@Nonnull List<@Nonnull Skill> skills,
                                                     @Nullable Object requestedNameValue) throws AIToolException {
        // Null, empty and whitespace-only names are all reported as missing.
        if (requestedNameValue == null || requestedNameValue.toString().trim().isEmpty()) {
            throw new AIToolException("Missing required parameter: name");
        }

        String requestedName = requestedNameValue.toString().trim();
        // The first case-insensitive match wins. A request of " Deploy " becomes "Deploy" and
        // matches a skill named "deploy". The result carries the configured spelling.
        for (Skill skill : skills) {
            if (skill.name().equalsIgnoreCase(requestedName)) {
                Map<String, Object> result = new LinkedHashMap<>();
                result.put("name", skill.name());
                result.put("description", skill.description());
                return result;
            }
        }
        // A non-matching name fails instead of returning an empty result.
        throw new AIToolException("Unknown skill: " + requestedName);
    }

    @Nonnull
    private static List<@Nonnull Skill> loadSkills() {
        // The configured value is a JSON string stored under the skills key. Missing or blank
        // means no skills.
        String json = ConfigurationManager.getInstance().getCurrent().get(AiSkillsStructureProvider.skillsKey.getKey());
        if (json == null || json.isBlank()) {
            return List.of();
        }

        @SuppressWarnings("unchecked")
        List<Object> values = new Json().fromJson(json, List.class);
        if (values == null) {
            return List.of();
        }

        List<Skill> result = new ArrayList<>(values.size());
        for (Object item : values) {
            // Only non-empty list rows with a non-null first cell are used. Plain strings and
            // other shapes are skipped without error.
            if (!(item instanceof List<?> value) || value.isEmpty() || value.get(0) == null) {
                continue;
            }

            String name = value.get(0).toString().trim();
            if (name.isEmpty()) {
                continue;
            }

            // The second cell is optional, and a missing or null description becomes an empty
            // string.
            String description = value.size() > 1 && value.get(1) != null ? value.get(1).toString() : "";
            result.add(new Skill(name, description));
        }
        return result;
    }

    record Skill(@Nonnull String name, @Nonnull String description) {
    }
}
