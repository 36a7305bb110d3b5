/*
 * Lets the AI bot answer plain chat messages in cowork channels. On each added message it checks
 * the bot-active flag, skips null text and slash-command messages, and requires at least one
 * configured AI provider. It strips one leading slash from the first step of the conversation
 * history and parses that step as a bot command. Only if the parse succeeds does it pick a
 * provider, post a thinking reply and run a chat request built from the new message and the
 * history. The other listener callbacks do nothing.
 */
package com.inet.plugin.ai.server.coworkbot;

import com.inet.config.ConfigValue;
import com.inet.cowork.api.CoWorkManager;
import com.inet.cowork.api.CoWorkMessageListener;
import com.inet.cowork.api.model.CoWorkMessage;
import com.inet.id.GUID;
import com.inet.plugin.ai.AIServerPlugin;
import com.inet.plugin.ai.api.AIRequest;
import com.inet.plugin.ai.api.Communicator;
import com.inet.plugin.ai.api.ConversationStep;
import com.inet.plugin.ai.structure.AIConnectionStore;

import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Listens for messages added to cowork channels.
 */
public class AiMessageListener implements CoWorkMessageListener {

    private static final ConfigValue<Boolean> enabledFlag = new ConfigValue<>(CoWorkBotStructureProvider.coworkBotActiveKey);

    private final AIConnectionStore aiStructure;

    public AiMessageListener(AIConnectionStore aiStructure) {
        this.aiStructure = aiStructure;
    }

    @Override
    public void beforeMessageAdded(GUID channel, CoWorkMessage message) {
    }

    @Override
    public void messageAdded(GUID channel, CoWorkMessage message) {
        if (!enabledFlag.get()) {
            return;
        }
        String msg = message.getText();
        if (msg == null || CoWorkBotRequests.isSlashCommandMessage(msg)) {
            return;
        }
        // Check if we have configured AI providers
        List<HashMap<String, String>> providerProps = aiStructure.getAllAIProviderProps();
        if (providerProps.isEmpty()) {
            return;
        }
        // Build the conversation history
        CoWorkManager workManager = CoWorkBotRequests.getWorkManager();
        List<ConversationStep> conversationSteps = CoWorkBotRequests.buildConversationHistory(channel, message);
        if (conversationSteps.size() > 0) {
            // The command comes from the first element of the history, not from the new message's
            // text.
            String aiCommand = conversationSteps.get(0).getText();
            if( aiCommand.startsWith("/")) { // Remove "/" if we start with it
            	aiCommand = aiCommand.substring(1);
            }
            BotCommand cmd = BotCommand.parse(aiCommand);
			// If that first step is not an ai, aispecific or defined slash command, no reply is
			// given.
			if (cmd == null) {
				return;
			}
			HashMap<String, String> activePropCfg = providerProps.get(0);
			// A provider name is honoured only when several providers exist. With a single
			// provider, any name falls back to it. Names match display names without regard to
			// case, a space as a hyphen.
			if( !"".equals(cmd.providerName()) && providerProps.size() > 1) {
				String providerName = cmd.providerName();
				// For example, the display name "Open AI" matches "open-ai"; the first match wins.
				Optional<HashMap<String, String>> result = providerProps.stream().filter(x -> x.get("displayname").replace(' ', '-').equalsIgnoreCase(providerName)).findFirst();				
				if (!result.isPresent() ) {
					String providerList = aiStructure.getAllAIProviderProps().stream()
							.map(x -> x.get("displayname"))
							.collect(Collectors.joining(", "));
					// An unknown name gets a reply listing all display names, comma separated, and
					// no AI call is made.
					workManager.addMessage(null, channel, null, null, AIServerPlugin.MSG.getMsg("botcommand.unknownprovider", cmd.providerName(), providerList), null);
					return;
				}
				activePropCfg = result.get();
			}			
            // Run the AI request
            Communicator communicator = aiStructure.getAIProvider(activePropCfg)
                    .createCommunicator(activePropCfg);
            // Without a communicator the method returns silently; the thinking message is posted
            // only after this check.
            if (communicator == null) {
                return;
            }
            CoWorkMessage optionalProgressMessage = workManager.addMessage(null, channel, null, message.getId(),
                    AIServerPlugin.MSG.getMsg("thinking"), null);

            // The full text of the new message is sent, not the command text with its prefix
            // removed.
            AIRequest aiRequest = CoWorkBotRequests.createChatRequest(msg, conversationSteps, channel, message.getId(), optionalProgressMessage.getId());
            // A system prompt comes only from a matching slash command definition; a blank prompt
            // is not set.
            if (cmd.systemPrompt() != null && !cmd.systemPrompt().isBlank()) {
    			aiRequest.setSystemPrompt(cmd.systemPrompt());
    		}
            communicator.runRequest(aiRequest);
        }
    }

    @Override
    public void beforeMessageChanged(GUID channel, CoWorkMessage last, CoWorkMessage message) {

    }

    @Override
    public void messageChanged(GUID channel, CoWorkMessage last, CoWorkMessage message) {

    }

    @Override
    public void messageDeleted(GUID channel, CoWorkMessage message) {

    }
}
