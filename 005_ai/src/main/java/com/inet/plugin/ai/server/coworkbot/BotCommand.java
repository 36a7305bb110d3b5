package com.inet.plugin.ai.server.coworkbot;

import javax.annotation.Nullable;

/**
 * Represents a parsed command for AI processing.
 *
 * @param providerName the AI provider name for which the command applies. Can be empty for the default AI provider
 * @param text the text being send to the AI
 * @param systemPrompt the system prompt or null if undefined
 */
public record BotCommand(String providerName, String text, @Nullable String systemPrompt) {
	
	/**
	 * @return The name of the AI provider relevant to this command
	 */
	@Override
	public String providerName() {
		return providerName;
	}

	/**
	 * @return The text for the AI request
	 */
	@Override
	public String text() {
		return text;
	}

	/**
	 * @return the systemPrompt
	 */
	@Override
	public @Nullable String systemPrompt() {
		return systemPrompt;
	}

	/**
	 * Returns null when the text is not an AI command. A bare "ai" gives empty text, and the
	 * provider is empty unless the command names one.
	 */
	static @Nullable BotCommand parse(String message) {
		String msgTrimmed = message.trim();
		String providerName = "";
		String text = "";
		if ("ai".equals(msgTrimmed)) {
			return new BotCommand(providerName, "", null);
		} else if (msgTrimmed.startsWith("ai ")) {
			text = msgTrimmed.substring(3);
			return new BotCommand(providerName, text, null);
		} else if (msgTrimmed.startsWith("aispecific ")) {
			// 11 is the length of "aispecific ". Only the first space splits the rest. For
			// example, "aispecific local hi there" gives provider "local" and text "hi there".
			String[] splStrings = msgTrimmed.substring(11).split(" ", 2);
			// A double space after "aispecific" leaves an empty first part, so no command is
			// returned.
			if (splStrings.length == 0 || splStrings[0].isBlank()) {
				return null;
			}
			providerName = splStrings[0];
			text = splStrings.length > 1 ? splStrings[1] : "";
			return new BotCommand(providerName, text, null);
		} else {// Check if we have defined slash commands
			SlashCommands.CommandMatch slashCommand = SlashCommands.match(msgTrimmed);
			if (slashCommand == null) {
				return null;
			}			
			providerName = slashCommand.command().aiProvider();
			text = slashCommand.args();
			// A blank system prompt becomes null, so callers need only a null check.
			String systemPrompt = slashCommand.command().systemPrompt().isBlank() ? null : slashCommand.command().systemPrompt();
			return new BotCommand(providerName, text, systemPrompt);
		}
	}
}
