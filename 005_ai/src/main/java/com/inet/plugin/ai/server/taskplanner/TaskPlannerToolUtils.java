/*
 * Collects the AITool extensions, orders them by localized display name, and filters them through
 * two layers of switches. The first layer is a server-wide map read from the task planner config
 * key, where only an explicit false hides a tool. The second layer is a per-user settings map,
 * where a tool counts only if its value is the string "true". Both maps are keyed by strings built
 * from the tool's class name and tool name. getEnabledTools runs the whole chain: it sorts the
 * tools, drops those switched off server-wide, and keeps those the user enabled.
 */
package com.inet.plugin.ai.server.taskplanner;

import com.inet.lib.json.Json;
import com.inet.lib.json.JsonParameterizedType;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.ai.api.AITool;
import com.inet.plugin.ai.structure.tools.TaskPlannerStructureProvider;

import java.lang.reflect.Type;
import java.text.Collator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Centralized helpers for task planner AI tool availability.
 */
public final class TaskPlannerToolUtils {

  @Nonnull
  public static List<AITool> getSortedTools(@Nonnull Locale locale) {
    // Sorting works on this own list rather than on the list the extension manager returned.
    List<AITool> tools = new ArrayList<>(DynamicExtensionManager.getInstance().get(AITool.class));
    Collator collator = Collator.getInstance(locale);
    // The ties fall through from display name to tool name to class name, so the order is fixed
    // even when labels match. For example, two tools both shown as "Search" and named "search" in
    // classes pkg.A and pkg.B sort with pkg.A first.
    tools.sort((a, b) -> {
      int result = collator.compare(getToolDisplayName(a, locale), getToolDisplayName(b, locale));
      if (result != 0) {
        return result;
      }
      result = a.getName().compareTo(b.getName());
      return result != 0 ? result : a.getClass().getName().compareTo(b.getClass().getName());
    });
    return tools;
  }

  @Nonnull
  public static String getToolDisplayName(@Nonnull AITool tool, @Nonnull Locale locale) {
    String displayName = tool.getDisplayName(locale);
    // A tool without a localized name is shown and sorted by its plain name.
    return displayName == null ? tool.getName() : displayName;
  }

  @Nonnull
  public static String getToolDescription(@Nonnull AITool tool, @Nonnull Locale locale) {
    String description = tool.getDisplayDescription(locale);
    return description == null ? tool.getDescription() : description;
  }

  @Nonnull
  public static String getToolKey(@Nonnull AITool tool) {
    // For example, class pkg.ToolA with name "lookup" gives "pkg.ToolA.lookup". The server-wide
    // state map uses this key, and the user setting key prefixes it.
    return tool.getClass().getName() + "." + tool.getName();
  }

  @Nonnull
  public static String getToolSettingKey(@Nonnull AITool tool) {
    // For the example above this is "AI_TOOL.pkg.ToolA.lookup", which getEnabledTools looks up in
    // the user settings.
    return "AI_TOOL." + getToolKey(tool);
  }

  @Nonnull
  public static Map<String, Boolean> parseToolStates(@Nullable String json) {
    // A missing value yields an empty mutable map, which means no tool is switched off.
    if (json == null) {
      return new HashMap<>();
    }
    try {
      Map<String, Boolean> parsed = new Json().fromJson(json, new JsonParameterizedType(Map.class, new Type[] { String.class, Boolean.class }), new HashMap<>());
      // The parsed map is copied so callers always get a mutable HashMap; a null parse result
      // counts as empty.
      return parsed == null ? new HashMap<>() : new HashMap<>(parsed);
    } catch (Exception ex) {
      // Malformed JSON or a wrong value type is treated as if no states were stored.
      return new HashMap<>();
    }
  }

  @Nonnull
  public static Map<String, Boolean> getCurrentToolStates() {
    try {
      // The stored value is only used if it is a Map. Any other value, or a runtime failure while
      // reading it, leads to the empty map below.
      Object currentValue = TaskPlannerStructureProvider.taskPlannerKey.getCurrent();
      if (currentValue instanceof Map<?, ?>) {
        return filterBooleanEntries((Map<?, ?>)currentValue);
      }
    } catch (RuntimeException ex) {
      // Fall back to an empty state.
    }
    return new HashMap<>();
  }

  @Nonnull
  public static List<AITool> getAvailableTools(@Nonnull Locale locale) {
    Map<String, Boolean> toolStates = getCurrentToolStates();
    List<AITool> availableTools = new ArrayList<>();
    for (AITool tool : getSortedTools(locale)) {
      // Tools absent from the map or set to true stay available. For example, {"pkg.ToolA.lookup":
      // false} removes only ToolA.
      if (!Boolean.FALSE.equals(toolStates.get(getToolKey(tool)))) {
        availableTools.add(tool);
      }
    }
    return availableTools;
  }

  @Nonnull
  public static List<AITool> getEnabledToolsForDefaultLocale(@Nonnull Map<String, String> userSettings) {
    // The locale only affects the sort order of the returned tools.
    return getEnabledTools(userSettings, Locale.getDefault());
  }

  @Nonnull
  public static List<AITool> getEnabledTools(@Nonnull Map<String, String> userSettings, @Nonnull Locale locale) {
    List<AITool> enabledTools = new ArrayList<>();
    for (AITool tool : getAvailableTools(locale)) {
      // The comparison is exact and case-sensitive, so a missing value or "TRUE" leaves the tool
      // off. The sorted order of the available tools is kept.
      if ("true".equals(userSettings.get(getToolSettingKey(tool)))) {
        enabledTools.add(tool);
      }
    }
    return enabledTools;
  }

  @Nonnull
  private static Map<String, Boolean> filterBooleanEntries(@Nonnull Map<?, ?> values) {
    Map<String, Boolean> filtered = new HashMap<>();
    for (Map.Entry<?, ?> entry : values.entrySet()) {
      // Entries with a non-String key or a non-Boolean value are dropped. A string value "false"
      // is therefore ignored, and that tool stays available.
      if (entry.getKey() instanceof String && entry.getValue() instanceof Boolean) {
        filtered.put((String)entry.getKey(), (Boolean)entry.getValue());
      }
    }
    return filtered;
  }
}
