/*
 * Answers ordinary chat messages that reply into a conversation begun by an AI bot command.
 * messageAdded rebuilds the reply chain with ConversationHistory, re-parses the root command with
 * CommandParser to learn which provider was named, posts a "thinking" placeholder, and lets the
 * provider's Communicator replace it with the answer or the error text. The other listener
 * callbacks do nothing. The CoWorkManager comes from getManager, so a subclass can supply another
 * one.
 */
package com.inet.plugin.ai.coworkbot;

import com.inet.cowork.api.CoWorkManager;
import com.inet.cowork.api.CoWorkMessageListener;
import com.inet.cowork.api.model.CoWorkMessage;
import com.inet.id.GUID;
import com.inet.plugin.ai.AIServerPlugin;
import com.inet.plugin.ai.api.Communicator;
import com.inet.plugin.ai.api.ConversationStep;
import com.inet.plugin.ai.structure.AIProviderAccessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

public class AutoReplyListener implements CoWorkMessageListener {

    private final AIProviderAccessor registry;

    public AutoReplyListener( AIProviderAccessor registry ) {
        this.registry = registry;
    }

    @Override
    public void beforeMessageAdded( GUID guid, CoWorkMessage coWorkMessage ) {

    }

    @Override
    public void messageAdded( GUID channelId, CoWorkMessage coWorkMessage ) {
        String messageText = coWorkMessage.getText();
        // Null text is ignored, and so is anything starting with "/ai", which covers both "/ai "
        // and "/aispecific " commands; those are left to command handling.
        if( messageText == null || messageText.startsWith( "/ai" ) ) {
            return;
        }

        ArrayList<HashMap<String, String>> aiProviderPropsList = registry.getAllAIProviderProps();
        // With no provider configured there is nothing to answer with, so the message passes
        // silently.
        if( aiProviderPropsList.isEmpty() ) {
            return;
        }
        CoWorkManager manager = getManager();
        List<ConversationStep> conversationHistory = ConversationHistory.getConversationHistory( channelId, coWorkMessage );
        // The history is empty unless the message sits in a chain rooted at an "/ai " or
        // "/aispecific " message, so only such replies get an answer. Its first step is that root
        // command: "/aispecific local hi" becomes "aispecific local hi" once the slash is cut,
        // which parse reads as provider "local".
        if( conversationHistory.size() > 0 ) {
            String commandString = conversationHistory.get(0).getText();
            if( commandString.startsWith("/") ) {
                commandString = commandString.substring( 1 );
            }
            CommandParser commandParser = CommandParser.parse( commandString );
            if (commandParser == null) {
                return;
            }

            // The first provider is the default; the block below may replace it.
            HashMap<String, String> aiProviderProps = aiProviderPropsList.get(0);
            // Here the name is matched case-insensitively against display names (a space as a
            // hyphen), and only when more than one provider exists. With a single provider that
            // provider is used whatever name was given.
            if (!"".equals(commandParser.getProviderName()) && aiProviderPropsList.size() > 1) {
                String providerName = commandParser.getProviderName();
                Optional<HashMap<String, String>> first = aiProviderPropsList.stream().filter(i -> i.get("displayname").replace(' ', '-').equalsIgnoreCase(providerName)).findFirst();
                if (!first.isPresent()) {
                    // The error lists every display name, comma separated, so the user can see
                    // which names are valid.
                    String providers = registry.getAllAIProviderProps().stream().map(d-> d.get("displayname")).collect(Collectors.joining(", "));
                    manager.addMessage(null, channelId, null, null,
                            AIServerPlugin.MSG.getMsg("botcommand.unknownprovider", commandParser.getProviderName(), providers), null);
                    return;
                }
                aiProviderProps = first.get();
            }

            Communicator communicator = registry.getAIProvider(aiProviderProps).createCommunicator(aiProviderProps);
            // Without a communicator nothing is posted, not even the placeholder.
            if( communicator == null ) {
                return;
            }
            // The placeholder is posted before the request so the channel shows progress. The
            // callback captures its id and overwrites it with the error text when one is set,
            // otherwise with the response text. Only the new message text is sent as the prompt,
            // and the earlier pairs go along as history.
            CoWorkMessage message = manager.addMessage( null, channelId, null, coWorkMessage.getId(),
                            AIServerPlugin.MSG.getMsg( "thinking" ), null );

            communicator.runRequest("cowork", messageText, (r)->{
                if(r.getErrorText() != null){
                    manager.updateMessage(channelId, message.getId(), r.getErrorText());
                }else{
                    String responseText = r.getResponseText();
                    manager.updateMessage(channelId, message.getId(), responseText);
                }
            }, conversationHistory);
        }

    }
    protected CoWorkManager getManager() {
        return CoWorkManager.getInstance();
    }


    @Override
    public void beforeMessageChanged( GUID guid, CoWorkMessage coWorkMessage, CoWorkMessage coWorkMessageUpdated ) {

    }

    @Override
    public void messageChanged( GUID guid, CoWorkMessage coWorkMessage, CoWorkMessage coWorkMessageUpdated ) {

    }

    @Override
    public void messageDeleted( GUID guid, CoWorkMessage coWorkMessage ) {

    }
}
