package com.inet.plugin.chatgpt.coworkbot;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.cowork.api.CoWorkManager;
import com.inet.cowork.api.CoWorkMessageListener;
import com.inet.cowork.api.model.CoWorkMessage;
import com.inet.id.GUID;
import com.inet.lib.util.Encryption;
import com.inet.plugin.chatgpt.ChatGPTServerPlugin;
import com.inet.plugin.chatgpt.communicator.CompletionClient;
import com.inet.plugin.chatgpt.structure.OpenAIStructureProvider;

import java.util.List;

/**
 * Continues GPT conversations. Any message that replies to a bot answer in a chain started by a
 * "/gpt " message gets a new answer.
 */
public class GptMessageListener implements CoWorkMessageListener {

    private CompletionClient client;

    /**
     * Constructor to specify a CompletionClient.
     * @param client the client to send the request to
     */
    public GptMessageListener(CompletionClient client) {
        this.client = client;
    }

    /**
     * Method that is called before a CoWorkMessage is added.
     * @param channel The channel ID in which the message will be added
     * @param message The message that will be added
     */
    @Override
    public void beforeMessageAdded(GUID channel, CoWorkMessage message) {
        // this method is not needed by the GPT plugin
    }

    /**
     * Method that is called after a CoWorkMessage has been added.
     * @param channel The channel ID in which the message was added
     * @param message The message that was added
     */
    @Override
    public void messageAdded(GUID channel, CoWorkMessage message) {
        // A message starting with "/gpt " is not answered here. Only messages that continue a
        // conversation are.
        if (message.getText() != null && message.getText().startsWith("/gpt ")) {
            return;
        }

        CoWorkManager manager = getWorkManager();
        // Empty unless the message sits under a bot answer whose chain leads back to a "/gpt "
        // message.
        List<List<String>> previousTalk = ConversationHistory.buildHistory(channel, message);

        if (previousTalk.size() > 0) { // The new message continues a GPT conversation in this chat.
            Configuration current = ConfigurationManager.getInstance().getCurrent();
            String apiKey = Encryption.decrypt(current.get(OpenAIStructureProvider.openAiKey));
            // With no key the user is told in the channel, and no request is made.
            if (apiKey.isBlank()) {
                manager.addMessage(null, channel, null, message.getId(), ChatGPTServerPlugin.MSG.getMsg("apikeymissing"), null);
                return;
            }
            // Creation of bot answer message
            CoWorkMessage answerMessage = manager.addMessage(null, channel, null, message.getId(), ChatGPTServerPlugin.MSG.getMsg("thinking"), null);

            //Preparation of request
            String requestText = message.getText();
            // The full text is sent unchanged as the newest user message. It is not part of
            // previousTalk.
            client.askWithHistory(requestText, reply -> {

                // The error text replaces the placeholder, just as the answer would.
                if (reply.getError() != null) {
                    manager.updateMessage(channel, answerMessage.getId(), reply.getError());
                } else {
                    String replyMessage = reply.getAnswer();
                    manager.updateMessage(channel, answerMessage.getId(), replyMessage);
                }
            }, previousTalk);
        }
    }

    /**
     * Returns the CoWorkManager.
     * @return the CoWorkManager
     */
    protected CoWorkManager getWorkManager() {
        return CoWorkManager.getInstance();
    }

    /**
     * Method that is called before a CoWorkMessage is changed.
     * @param channel The channel ID in which the message will be changed
     * @param oldMessage The old message
     * @param newMessage The updated message
     */

    @Override
    public void beforeMessageChanged(GUID channel, CoWorkMessage oldMessage, CoWorkMessage newMessage) {
        // this method is not needed by the GPT plugin
    }

    /**
     * Method that is called after the CoWorkMessage is changed.
     * @param channel The channel ID in which the message has been changed
     * @param oldMessage The old message
     * @param newMessage The updated message
     */
    @Override
    public void messageChanged(GUID channel, CoWorkMessage oldMessage, CoWorkMessage newMessage) {
        // this method is not needed by the GPT plugin
    }

    /**
     * Method that is called after a CoWorkMessage is removed.
     * @param channel The channel ID in which the message was removed
     * @param message The message that was removed
     */
    @Override
    public void messageDeleted(GUID channel, CoWorkMessage message) {
        // this method is not needed by the GPT plugin
    }

}
