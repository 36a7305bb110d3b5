/*
 * Handles explicit ai commands typed in cowork channels and lists them for command completion.
 * handleCommandMessage parses the text as a bot command and checks the bot-active flag and the
 * configured providers. It then resolves the named provider or the first one, rejects a provider
 * whose stored API key decrypts to blank, posts a thinking message, uploads attachments when
 * supported and runs the chat request. It returns false only when the bot is disabled or the text
 * is no bot command; each rejection after that is answered in the channel and returns true.
 * getCommands builds its list from the same flag, provider names and slash commands.
 */
package com.inet.plugin.ai.server.coworkbot;

import com.inet.config.ConfigValue;
import com.inet.cowork.api.CoWorkManager;
import com.inet.cowork.api.commands.CoWorkCommandHandler;
import com.inet.cowork.api.commands.CoWorkCommandProvider;
import com.inet.cowork.api.commands.CommandDescription;
import com.inet.cowork.api.model.CoWorkMessage;
import com.inet.http.utils.MimeTypes;
import com.inet.id.GUID;
import com.inet.lib.util.Encryption;
import com.inet.plugin.ai.AIServerPlugin;
import com.inet.plugin.ai.api.AIRequest;
import com.inet.plugin.ai.api.Communicator;
import com.inet.plugin.ai.api.ConversationStep;
import com.inet.plugin.ai.structure.AIConnectionStore;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Listing and handling of "ai"-commands in cowork channels
 */
public class CoWorkBotCommandHandler implements CoWorkCommandHandler, CoWorkCommandProvider {

	private static final ConfigValue<Boolean> enabledFlag = new ConfigValue<>(CoWorkBotStructureProvider.coworkBotActiveKey);

	private final AIConnectionStore aiStructure;

	public CoWorkBotCommandHandler(AIConnectionStore aiStructure) {
		this.aiStructure = aiStructure;
	}

	@Override
	public boolean handleCommandMessage(@Nonnull GUID channel, @Nonnull GUID channelLast, @Nullable GUID member, @Nonnull String text) {
		// Check if we are disabled
		if (!enabledFlag.get()) {
			return false;
		}

		// Check if commands are supported
		BotCommand cmd = BotCommand.parse(text);
		if (cmd == null) {
			return false;
		}

		// At least one AI provider has to be configured
		CoWorkManager workManager = CoWorkBotRequests.getWorkManager();
		ArrayList<HashMap<String, String>> providerProps = aiStructure.getAllAIProviderProps();
		if (providerProps.isEmpty()) {
			workManager.addMessage(null, channel, null, channelLast, AIServerPlugin.MSG.getMsg("noprovider"), null);
			return true;
		}		
		
		// Create AI request
		CoWorkMessage message = workManager.getMessage(channel, channelLast);
		// The history is built from the message identified by channelLast, which also supplies the
		// attachments below.
		List<ConversationStep> conversationSteps = CoWorkBotRequests.buildConversationHistory(channel, message);
		HashMap<String, String> activePropCfg = providerProps.get(0);
		if( !"".equals(cmd.providerName())) {
			try {
			 // Unlike the listener, this resolves a provider name even when only one provider
			 // exists, through the store lookup; an IllegalStateException marks an unknown name.
			 activePropCfg = aiStructure.getAIProviderProps(cmd.providerName());
			} catch (IllegalStateException e) {
				String providerList = aiStructure.getAllAIProviderProps().stream()
						.map(x -> x.getOrDefault("displayname", ""))
						.collect(Collectors.joining(", "));
				workManager.addMessage(null, channel, null, channelLast, AIServerPlugin.MSG.getMsg("botcommand.unknownprovider", cmd.providerName(), providerList), null);
				return true;
			}			
		}
		String errorMessage = null;
		// Only an API key that is present but blank after decryption is rejected; a config without
		// an apikey entry passes.
		if (activePropCfg.get("apikey") != null && Encryption.decrypt(activePropCfg.get("apikey")).isBlank()) {
			errorMessage = AIServerPlugin.MSG.getMsg("apikeymissing");
		}
		if (errorMessage != null) {
			workManager.addMessage(null, channel, null, channelLast, errorMessage, null);
			return true;
		}

		// Send to AI communicator
		CoWorkMessage optionalProgressMessage = workManager.addMessage(null, channel, null, channelLast, AIServerPlugin.MSG.getMsg("thinking"), null);
		Communicator communicator = aiStructure.getAIProvider(activePropCfg).createCommunicator(activePropCfg);
		if (communicator == null) {
			workManager.updateMessage(channel, optionalProgressMessage.getId(), AIServerPlugin.MSG.getMsg("noprovider"));
			return true;
		}

		// Unlike the listener, only the command text is sent: "ai hello" sends "hello".
		AIRequest aiRequest = CoWorkBotRequests.createChatRequest(cmd.text(), conversationSteps, channel, channelLast, optionalProgressMessage.getId());		
		if (cmd.systemPrompt() != null && !cmd.systemPrompt().isBlank()) {
			aiRequest.setSystemPrompt(cmd.systemPrompt());
		}
		List<GUID> resourceIds = message.getAttachmentsIds();
		// Attachments are passed on only when there are some and the communicator supports
		// uploads.
		if (resourceIds != null && !resourceIds.isEmpty() && communicator.isUploadSupported()) {
			aiRequest.setResourceIds(resourceIds.stream().map(r -> {
				String fileName = workManager.getAttachmentMetaData(channel, r).getName();
		         try (InputStream is = workManager.getAttachmentStream(channel, r, false)) {
		           	return communicator.uploadResource(is, fileName, MimeTypes.getMimeType(fileName));
		        } catch (IOException e) {
		            // A failed read drops that attachment; the nulls are filtered out, so the
		            // other attachments are still sent.
		            return null;
		        }
			}).filter(x -> x != null).collect(Collectors.toList()));			
		}
		communicator.runRequest(aiRequest);
		return true;
	}

	@Override
	public @Nullable List<CommandDescription> getCommands( GUID server ) {
		List<CommandDescription> commands = new ArrayList<>();
		if (!enabledFlag.get()) {
			return commands;
		}
        // Tracks command names already listed, in lower case, so a slash command named ai,
        // aispecific (when listed) or a duplicate is skipped.
        Set<String> usedCommands = new HashSet<>();
		List<HashMap<String, String>> providerProps = aiStructure.getAllAIProviderProps();
		commands.add(new CommandDescription("ai <text>", AIServerPlugin.MSG.getMsg("gptcommanddescription")));
        usedCommands.add("ai");
		// aispecific is listed only with two or more providers, matching the listener's rule that
		// names count only then.
		if (providerProps.size() > 1) {
			String names = providerProps.stream().map(x -> x.get("displayname")).collect(Collectors.joining("/"));
			// For example, providers "Open AI" and "Local" give the argument hint "open-ai|local",
			// the same hyphen form that names are matched in.
			String namesKeys = providerProps.stream().map(x -> x.get("displayname")).collect(Collectors.joining("|")).toLowerCase().replace(' ', '-');
			commands.add(new CommandDescription("aispecific <" + namesKeys + "> <text>",
					AIServerPlugin.MSG.getMsg("gptcommanddescription.specific", names)));
            usedCommands.add("aispecific");
		}
        for (SlashCommands.SlashCommand slashCommand : SlashCommands.loadCommands()) {
            String commandName = slashCommand.commandName();
            if (commandName.isBlank() || !usedCommands.add(commandName.toLowerCase(Locale.ROOT))) {
                continue;
            }
            // Slash commands without a bound provider get the generic ai description; the others
            // name their provider.
            String commandDescription = slashCommand.aiProvider().isBlank()
                    ? AIServerPlugin.MSG.getMsg("gptcommanddescription")
                    : AIServerPlugin.MSG.getMsg("gptcommanddescription.custom", slashCommand.aiProvider());
            commands.add(new CommandDescription(commandName + " <text>", commandDescription));
        }
		return commands;
	}
}
