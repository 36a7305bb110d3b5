package com.inet.plugin.ai.server.coworkbot;

import com.inet.config.ConfigValue;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonParameterizedType;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Parses CoWork bot slash command definitions from configuration.
 */
final class SlashCommands {

  /**
   * Matches a slash command name: alphanumeric characters, underscores and hyphens, no leading slash.
   */
  private static final Pattern NAME_PATTERN = Pattern.compile("[A-Za-z0-9][A-Za-z0-9_-]*");

  private static final ConfigValue<String> commandsConfig = new ConfigValue<>(CoWorkBotStructureProvider.slashCommandsKey);

  /**
   * One configured slash command.
   *
   * @param commandName  command without leading slash, e.g. {@code claude}
   * @param aiProvider   configured AI provider value
   * @param systemPrompt configured system prompt, empty when not set
   */
  record SlashCommand(
          @Nonnull String commandName,
          @Nonnull String aiProvider,
          @Nonnull String systemPrompt) {
  }

  /**
   * A matched command and the text portion that follows it.
   *
   * @param command the definition that matched
   * @param args    the trimmed remainder of the input after the command name
   */
  record CommandMatch(@Nonnull SlashCommand command, @Nonnull String args) {
  }

  /**
   * Loads all configured commands, skipping entries with blank names.
   *
   * @return list of command definitions; never null
   */
  @Nonnull
  static List<SlashCommand> loadCommands() {
    // The configuration is read and parsed again on every call. Rows from parseCommands are
    // already normalized, and normalizing again gives the same name.
    ArrayList<HashMap<String, String>> rows = parseCommands(commandsConfig.get());
    List<SlashCommand> commands = new ArrayList<>();
    for (HashMap<String, String> row : rows) {
      String name = normalizeCommand(row.get("slashcommand.commandName"));
      // parseCommands keeps rows with blank names, so they are dropped here. Blank names would
      // never match in startsWithCommand.
      if (name.isBlank()) {
        continue;
      }
      commands.add(new SlashCommand(
              name,
              trimOrEmpty(row.get("slashcommand.aiProvider")),
              row.getOrDefault("slashcommand.systemPrompt", "")));
    }
    return commands;
  }

  /**
   * Resolves the first command whose name matches the beginning of {@code input} (case-insensitive,
   * word-boundary aware).
   *
   * @param input user-visible bot message text
   * @return the matching command and its arguments, or {@code null} when no command matches
   */
  @Nullable
  static CommandMatch match(@Nonnull String input) {
    String trimmed = input.trim();
    // Commands are tried in configuration order, and the first match wins. With duplicate names,
    // only the earliest entry is ever used.
    for (SlashCommand command : loadCommands()) {
      String name = command.commandName();
      if (startsWithCommand(trimmed, name)) {
        // regionMatches compared exactly name.length() characters, so the arguments start at that
        // index. For example, "Claude   explain this" with the name "claude" gives "explain this".
        String args = trimmed.length() == name.length()
                ? ""
                : trimmed.substring(name.length()).trim();
        return new CommandMatch(command, args);
      }
    }
    return null;
  }

  /**
   * Parses the raw JSON config value into trimmed command rows.
   *
   * @param value JSON config value
   * @return mutable list of command rows; never null
   */
  @Nonnull
  static ArrayList<HashMap<String, String>> parseCommands(@Nullable String value) {
    ArrayList<HashMap<String, String>> commands;
    try {
      // Any parse failure results in an empty table rather than an exception.
      commands = new Json().fromJson(value,
              new JsonParameterizedType(ArrayList.class, new Type[]{HashMap.class}), new HashMap<>());
    } catch (Exception ex) {
      commands = new ArrayList<>();
    }
    if (commands == null) {
      commands = new ArrayList<>();
    }
    ArrayList<HashMap<String, String>> normalized = new ArrayList<>();
    for (HashMap<String, String> command : commands) {
      // Null array elements are dropped instead of becoming empty rows.
      if (command == null) {
        continue;
      }
      HashMap<String, String> normalizedCommand = new HashMap<>();
      String commandName = command.get("slashcommand.commandName");
      String aiProvider = command.get("slashcommand.aiProvider");
      normalizedCommand.put("slashcommand.commandName", normalizeCommand(commandName));
      normalizedCommand.put("slashcommand.aiProvider", trimOrEmpty(aiProvider));
      // The system prompt is copied as stored and not trimmed.
      normalizedCommand.put("slashcommand.systemPrompt",
              command.getOrDefault("slashcommand.systemPrompt", ""));
      normalized.add(normalizedCommand);
    }
    return normalized;
  }

  /**
   * Normalizes a command table to JSON after applying the same row-level normalization used when loading.
   *
   * @param value JSON config value
   * @return normalized JSON array string
   */
  @Nonnull
  static String serializeCommands(@Nullable String value) {
    // Blank input returns an empty JSON array without parsing.
    if (value == null || value.isBlank()) {
      return "[]";
    }
    ArrayList<HashMap<String, String>> commands = parseCommands(value);
    return new Json().toJson(commands);
  }

  /**
   * Removes leading slashes and whitespace from a command name.
   *
   * @param value raw command name from configuration
   * @return normalized name, or empty string for blank input
   */
  @Nonnull
  static String normalizeCommand(@Nullable String value) {
    String command = trimOrEmpty(value);
    // The loop strips repeated slashes with whitespace between them. For example, " / /claude"
    // becomes "claude".
    while (command.startsWith("/")) {
      command = command.substring(1).trim();
    }
    return command;
  }

  /**
   * Canonical, case-insensitive key for a command name.
   *
   * @param value raw command name
   * @return lowercase normalized command name
   */
  @Nonnull
  static String normalizeCommandKey(@Nullable String value) {
    // Locale.ROOT keeps the key the same regardless of the default locale's case rules.
    return normalizeCommand(value).toLowerCase(Locale.ROOT);
  }

  /**
   * Checks for the special values {@code "ai"} and {@code "aispecific"}.
   *
   * @param name value to check
   * @return {@code true} when name is {@code "ai"} or {@code "aispecific"}
   */
  static boolean isAiCommand(@Nonnull String name) {
    return "ai".equals(name) || "aispecific".equals(name);
  }

  /**
   * Validates a slash command name without the leading slash.
   *
   * @param name candidate command name
   * @return {@code true} when name matches {@link #NAME_PATTERN}
   */
  static boolean isValidName(@Nonnull String name) {
    // matches() needs the whole string to fit. The first character must be alphanumeric, so "-x"
    // and "_x" are rejected.
    return NAME_PATTERN.matcher(name).matches();
  }

  /**
   * Checks that {@code input} starts with {@code command}, case-insensitive, followed by end-of-string or
   * whitespace (so {@code claudex} does not match {@code claude}).
   */
  static boolean startsWithCommand(@Nonnull String input, @Nonnull String command) {
    // Without the empty check, an empty command would match every input.
    if (command.isEmpty() || input.length() < command.length()) {
      return false;
    }
    if (!input.regionMatches(true, 0, command, 0, command.length())) {
      return false;
    }
    // This boundary check stops a shorter name from matching a longer word, such as "claude" in
    // "claudex".
    return input.length() == command.length() || Character.isWhitespace(input.charAt(command.length()));
  }

  @Nonnull
  private static String trimOrEmpty(@Nullable String value) {
    return value == null ? "" : value.trim();
  }
}
