/*
 * Handles the "ai <text>" and "aispecific <provider> <text>" command lines in CoWork and lists
 * them as available commands. handleCommandMessage checks the active setting, parses the line with
 * AiCommand.parse, and picks the first registered provider or the one named. It rejects a blank
 * decrypted API key, posts a "thinking" reply, and passes a request built by ConversationUtil to
 * the provider's Communicator. Once parsing succeeds, every exit leaves a reply in the channel and
 * returns true, so the command counts as handled. getCommands offers the aispecific form only when
 * more than one provider exists.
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
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A CoWork command handler, processing "/ai" paragraphs
 */
public class AiCommandHandler implements CoWorkCommandHandler, CoWorkCommandProvider {

    /**
     * This uses the same activeKey as AiBotConfigStructure, so the settings switch turns off both
     * command handling and the command listing.
     */
    private static final ConfigValue<Boolean> activeSetting = new ConfigValue(AiBotConfigStructure.activeKey);

    private final AIConnectionStore providerRegistry;

    /**
     * Creates a new instance
     *
     * @param providerRegistry The registry for all ai providers
     */
    public AiCommandHandler(AIConnectionStore providerRegistry) {
        this.providerRegistry = providerRegistry;
    }

    @Override
    public boolean handleCommandMessage( @Nonnull GUID channel,
                                         @Nonnull GUID id,
                                         @Nullable GUID userId,
                                         @Nonnull String commandLine ) {
        // With the bot switched off, returning false means the line is not handled as an AI
        // command.
        if( !activeSetting.get() ) {
            return false;
        }
        // Try to parse
        AiCommand command = AiCommand.parse( commandLine );
        // parse returns null unless the line starts with "ai " or "aispecific ", so "ai" alone or
        // "aix" also return false here.
        if( command == null ) {
            return false;
        }

        CoWorkManager manager = ConversationUtil.getManager();
        ArrayList<HashMap<String, String>> providers = providerRegistry.getAllAIProviderProps();
        // The notice is posted as a reply to the command message id.
        if( providers.isEmpty() ) {
            // send no backend available
            manager.addMessage( null,
                                channel,
                                null,
                                id,
                                AIServerPlugin.MSG.getMsg( "noprovider" ),
                                null );
            return true;
        }

        // Get history from parents and create request
        CoWorkMessage replyToMessage = manager.getMessage( channel, id );
        // The history is empty unless the message sits in a reply chain whose root question starts
        // with "/ai " or "/aispecific ".
        List<ConversationStep> history = ConversationUtil.loadHistory( channel, replyToMessage );
        // This is used when no provider is named, e.g. "ai hello" parses to the provider name "".
        HashMap<String, String> provider = providers.get( 0 ); //standard provider
        if( !"".equals( command.getProviderName() ) ) {
            // try to select the specified provider
            try {
                // An IllegalStateException from this lookup is treated as an unknown name. The
                // reply then lists every display name joined by ", ".
                provider = providerRegistry.getAIProviderProps( command.getProviderName() );
            } catch( IllegalStateException ex ) {
                // send unknown provider
                String providerNames = providerRegistry.getAllAIProviderProps()
                                                       .stream()
                                                       .map( prov -> prov.getOrDefault( "displayname", "" ) )
                                                       .collect( Collectors.joining( ", " ) );
                manager.addMessage( null,
                                    channel,
                                    null,
                                    id,
                                    AIServerPlugin.MSG.getMsg( "botcommand.unknownprovider",
                                                               command.getProviderName(),
                                                               providerNames ),
                                    null );
                return true;
            }
        }
        String errorText = null;
        // Only a provider carrying an "apikey" entry is checked. If its decrypted value is blank,
        // the handler stops before the thinking message is posted.
        String key = provider.get( "apikey" );
        if( key != null ) {
            String apikey = Encryption.decrypt( key );
            if( apikey.isBlank() ) {
                errorText = AIServerPlugin.MSG.getMsg( "apikeymissing" );
            }
        }

        if( errorText != null ) {
            manager.addMessage( null,
                                channel,
                                null,
                                id,
                                errorText,
                                null );
            return true;
        }

        //write message that it was send
        CoWorkMessage answer = manager.addMessage( null,
                                                   channel,
                                                   null,
                                                   id,
                                                   AIServerPlugin.MSG.getMsg( "thinking" ),
                                                   null );


        // The thinking placeholder already exists here, so a null communicator replaces its text
        // with the noprovider notice.
        Communicator communicator = providerRegistry.getAIProvider( provider ).createCommunicator( provider );
        if( communicator == null ) {
            // send no provider available
            manager.updateMessage( channel, answer.getId(), AIServerPlugin.MSG.getMsg( "noprovider" ) );
            return true;
        }

        // to the util for creating the chatbot
        AIRequest request = ConversationUtil.createRequest( command.getText(), history, channel, id, answer.getId() );
        // Attachments are uploaded only if the communicator supports it. Each file is streamed
        // under its name, with a MIME type taken from that name. An IOException drops only that
        // file, because the null is filtered out and the request goes ahead with the remaining
        // ids.
        List<GUID> attachments = replyToMessage.getAttachmentsIds();
        if( attachments != null && !attachments.isEmpty() && communicator.isUploadSupported() ) {
            List<String> gptResources = attachments.stream().map( file -> {
                String fileName = manager.getAttachmentMetaData( channel, file ).getName();
                try( InputStream data = manager.getAttachmentStream( channel, file, false ) ) {
                    return communicator.uploadResource( data, fileName, MimeTypes.getMimeType( fileName ) );
                } catch( IOException e ) {
                    return null;
                }
            } ).filter( file -> file != null ).collect( Collectors.toList());
            request.setResourceIds( gptResources );
        }
        // The answer reaches the channel through the callbacks set up in createRequest, which
        // rewrite the thinking message created above.
        communicator.runRequest( request );

        return true;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.inet.cowork.api.commands.CoWorkCommandProvider#getCommands(com.inet.id.GUID)
     */
    @Override
    public @Nullable List<CommandDescription> getCommands( GUID channelId ) {
        List<CommandDescription> result = new ArrayList<>();
        // When the bot is off, an empty list is returned rather than null.
        if( !activeSetting.get() ) {
            return result;
        }
        ArrayList<HashMap<String, String>> providers = providerRegistry.getAllAIProviderProps();
        result.add( new CommandDescription( "ai <text>", AIServerPlugin.MSG.getMsg( "gptcommanddescription" ) ) );
        // With display names "Open AI" and "Local", the usage reads "aispecific <open-ai|local>
        // <text>" and the description receives "Open AI/Local".
        if( providers.size() > 1 ) {
            String providerGroups = providers.stream()
                                             .map( prov -> prov.get( "displayname" ) )
                                             .collect( Collectors.joining( "/" ) );
            String displayNames = providers.stream()
                                           .map( prov -> prov.get( "displayname" ) )
                                           .collect( Collectors.joining( "|" ) )
                                           .toLowerCase()
                                           .replace( ' ', '-' );
            result.add( new CommandDescription( "aispecific <" + displayNames + "> <text>", AIServerPlugin.MSG.getMsg( "gptcommanddescription.specific", providerGroups ) ) );
        }
        return result;
    }
}
