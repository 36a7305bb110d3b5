package com.inet.plugin.chatgpt.coworkbot;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.cowork.api.CoWorkManager;
import com.inet.cowork.api.commands.CoWorkCommandHandler;
import com.inet.cowork.api.commands.CoWorkCommandProvider;
import com.inet.cowork.api.commands.CommandDescription;
import com.inet.cowork.api.model.CoWorkMessage;
import com.inet.id.GUID;
import com.inet.lib.util.Encryption;
import com.inet.plugin.chatgpt.ChatGPTServerPlugin;
import com.inet.plugin.chatgpt.communicator.CompletionClient;
import com.inet.plugin.chatgpt.structure.OpenAIStructureProvider;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Handles the "gpt" chat command. It posts a placeholder reply at once and replaces its text when
 * the answer arrives.
 */
public class GptCommandHandler implements CoWorkCommandHandler, CoWorkCommandProvider {

    private final CompletionClient client;

    /**
     * Constructor with CompletionClient
     * @param client Client to send back the answer
     */
    public GptCommandHandler(CompletionClient client) {
        this.client = client;
    }

    /**
      * Called when a command message is received that this handler has registered itself for
      * through the {@link CoWorkCommandProvider} interface.
      *
      * @param channelId the channel id
      * @param messageId messageId of command message
      * @param userId the user id of the message that initiated the command in the chat
      * @param command full unparsed command line as raw string, including the command name
      * @return Returns true if the command was handled
      */
    @Override
    public boolean handleCommandMessage(@Nonnull GUID channelId, @Nonnull GUID messageId, @Nullable GUID userId,
                                        @Nonnull String command ) {
        // Only "gpt" followed by a space is claimed. A bare "gpt" or any other command returns
        // false, so other handlers can take it.
        if( !command.startsWith("gpt ") ) {
            return false;
        }
        CoWorkManager manager = getWorkManager();
        CoWorkMessage message = manager.getMessage(channelId, messageId);
        // The history is empty unless the command message continues an earlier conversation.
        List<List<String>> previousTalk = ConversationHistory.buildHistory(channelId, message);

        Configuration current = ConfigurationManager.getInstance().getCurrent();
        String apiKey = Encryption.decrypt(current.get(OpenAIStructureProvider.openAiKey));
        // A missing key is reported in the channel, and the command still counts as handled. No
        // request is sent.
        if (apiKey.isBlank()) {
            manager.addMessage(null, channelId, null, messageId, ChatGPTServerPlugin.MSG.getMsg("apikeymissing"), null);
            return true;
        }

        // The placeholder is added before the request so that the callback has a message id to
        // update.
        CoWorkMessage answerMessage = manager.addMessage(null, channelId, null, messageId, ChatGPTServerPlugin.MSG.getMsg("thinking"), null);

        // Only "gpt" is cut off, so the text keeps its leading space. For example, "gpt hello"
        // sends " hello".
        String requestText = command.substring("gpt".length());

        // call gpt in the backend
        client.askWithHistory(requestText, reply -> {
            String replyMessage;
            String error = reply.getError();
            if (error != null) {
                replyMessage = error;
                manager.updateMessage(channelId, answerMessage.getId(), replyMessage);
            } else {
                replyMessage = reply.getAnswer();
                manager.updateMessage(channelId, answerMessage.getId(), replyMessage);
            }
        }, previousTalk);
        // Returns without waiting for the answer.
        return true;
    }

    /**
     * @return return CoWorkManager
     */
    protected CoWorkManager getWorkManager() {
        return CoWorkManager.getInstance();
    }

    /**
     * Get all commands that are created with this handler.
     *
     * @param user user who opens the message dialog, maybe null in some cases
     * @return a list of the commands that will be shown in the message dialog
     */
    @Nullable
    public List<CommandDescription> getCommands(GUID user){
        List<CommandDescription> commandList = new ArrayList<>();
        commandList.add(new CommandDescription("gpt <text>",ChatGPTServerPlugin.MSG.getMsg("gptcommanddescription")));
        return commandList;
    }
}
