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
import com.inet.plugin.ai.structure.AIProviderLookup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Listener to react on messages without a command (ai paragraph).
 */
public class AiMessageListener implements CoWorkMessageListener {

    private static final ConfigValue<Boolean> activeSetting = new ConfigValue(AiBotConfigStructure.activeKey);

    private final AIProviderLookup providerRegistry;

    /**
     * Creates a new instance
     *
     * @param providerRegistry The registry for all ai providers
     */
    public AiMessageListener(AIProviderLookup providerRegistry) {
        this.providerRegistry = providerRegistry;
    }

    @Override
    public void beforeMessageAdded( GUID channel, CoWorkMessage message ) {
    }

    @Override
    public void messageAdded( GUID channel, CoWorkMessage message ) {
        if( !activeSetting.get() ) {
            return;
        }
        String text = message.getText();
        // Only plain-text messages are handled here; anything starting with "/ai" is left to
        // AiCommandHandler, and null text is ignored.
        if( text != null && !text.startsWith( "/ai" ) ) {
            ArrayList<HashMap<String, Object>> providers = providerRegistry.getAllAIProviderProps();
            if( providers.isEmpty() ) {
                return;
            }

            CoWorkManager manager = ConversationUtil.getManager();
            List<ConversationStep> history = ConversationUtil.loadHistory( channel, message );
            // History is non-empty only when this message continues a thread rooted in an /ai or
            // /aispecific command; otherwise nothing is posted.
            if( history.size() > 0 ) {
                // Entry 0 is the thread's first question, the original command. The slash is
                // stripped because parse expects the text without it.
                String commandText = history.get( 0 ).getText();
                if( commandText.startsWith( "/" ) ) {
                    commandText = commandText.substring( 1 );
                }
                // Try to parse the command to ensure command is still working
                AiCommand command = AiCommand.parse( commandText );
                // The thinking message is posted only after a communicator is available, so
                // returning here or at a null communicator leaves no unanswered message.
                if( command == null ) {
                    return;
                }
                HashMap<String, Object> provider = providers.get( 0 );
                // As in AiCommandHandler, display names match ignoring case, a space as a hyphen.
                // The match is attempted only with more than one provider; with a single provider,
                // the named one is ignored and that provider is used.
                if( !"".equals( command.getProviderName() ) && providers.size() > 1 ) {
                    // try to select the specified provider
                    String provName = command.getProviderName();
                    Optional<HashMap<String, Object>> providerEntry = providers.stream()
                                                                               .filter( prov -> ((String)prov.get( "displayname" )).replace( ' ', '-' ).equalsIgnoreCase( provName ) )
                                                                               .findFirst();
                    if( !providerEntry.isPresent() ) {
                        String providerNames = providerRegistry.getAllAIProviderProps()
                                                               .stream()
                                                               .map( prov -> (String)prov.get( "displayname" ) )
                                                               .collect( Collectors.joining( ", " ) );
                        // This notice has no parent, so it shows as a new top-level message rather
                        // than a reply.
                        manager.addMessage( null,
                                            channel,
                                            null,
                                            null,
                                            AIServerPlugin.MSG.getMsg( "botcommand.unknownprovider", command.getProviderName(), providerNames ),
                                            null );
                        return;
                    }
                    provider = providerEntry.get();
                }
                Communicator communicator = providerRegistry.getProviderType( provider ).createCommunicator( provider );
                if( communicator == null ) {
                    return;
                }
                // send thinking message
                CoWorkMessage answer = manager.addMessage( null, channel, null, message.getId(), AIServerPlugin.MSG.getMsg( "thinking" ), null );
                // The new message text is sent with the thread history as context; the original
                // command text is only in the history.
                AIRequest request = ConversationUtil.createRequest( text, history, channel, message.getId(), answer.getId() );
                communicator.runRequest( request );
            }
        }
    }

    @Override
    public void beforeMessageChanged( GUID channel, CoWorkMessage oldMessage, CoWorkMessage newMessage ) {
    }

    @Override
    public void messageChanged( GUID channel, CoWorkMessage oldMessage, CoWorkMessage newMessage ) {
    }

    @Override
    public void messageDeleted( GUID channel, CoWorkMessage message ) {
    }
}
