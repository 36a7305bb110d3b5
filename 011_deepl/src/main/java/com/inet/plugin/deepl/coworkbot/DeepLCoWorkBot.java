/*
 * Implements the chat command translate, followed by a language and then the text. It parses both,
 * posts a placeholder message to the channel, and replaces that message with the translation or
 * the error once DeepLCommunicator reports back asynchronously. A language word of two characters
 * or fewer is passed on as typed. A longer word is resolved against the display names from
 * DeepLConfigStructure.getLanguages. The same object also supplies the command's description for
 * the chat's command list.
 */
package com.inet.plugin.deepl.coworkbot;

import static com.inet.plugin.deepl.DeepLServerPlugin.MSG;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.cowork.api.CoWorkManager;
import com.inet.cowork.api.commands.CoWorkCommandHandler;
import com.inet.cowork.api.commands.CoWorkCommandProvider;
import com.inet.cowork.api.commands.CommandDescription;
import com.inet.cowork.api.model.CoWorkMessage;
import com.inet.id.GUID;
import com.inet.lib.util.Encryption;
import com.inet.plugin.deepl.communicator.DeepLCommunicator;
import com.inet.plugin.deepl.structure.DeepLConfigStructure;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Communication specifics of the DeepL coworkbot.
 *
 */
public class DeepLCoWorkBot implements CoWorkCommandHandler, CoWorkCommandProvider
{

    /**
     * Communicator shared with the task planner job; the bot keeps no other state between
     * commands.
     */
    private DeepLCommunicator communicator;

    /**
     * @param communicator to communicate with deepl.
     */
    public DeepLCoWorkBot( DeepLCommunicator communicator )
    {
        this.communicator = communicator;
    }

    @Override
    public boolean handleCommandMessage( @Nonnull GUID channelId, @Nonnull GUID fromSocketID, @Nullable GUID toUserID, @Nonnull String uncheckedText )
    {
        // Index 10 is just past the prefix translate and its space, so pos finds the space that
        // ends the language word; for translate de Hallo Welt, pos is 12, the language is de and
        // the text is Hallo Welt.
        int pos = uncheckedText.indexOf( " ", 10 );
        // A message that does not start with the command, or has nothing after the language word,
        // returns false and is treated as not handled here.
        if( uncheckedText.startsWith( "translate " ) && pos != -1 )
        {
            String targetLanguage = uncheckedText.substring( "translate ".length(), pos );
            // The key of the first language whose display name starts with the typed word,
            // ignoring case, replaces it; if no name matches, the word is sent unchanged as the
            // target language.
            if( targetLanguage.trim().length() > 2 )
            {
                // a longer word is taken as the start of a language's display name
                String prefix = targetLanguage.trim();
                ArrayList<LocalizedKey<String>> availableLanguages = DeepLConfigStructure.getLanguages();
                Optional<String> languageOptional = availableLanguages.stream().filter( x -> x.getDisplayName().toLowerCase().startsWith( prefix.toLowerCase() ) ).map( LocalizedKey::getKey ).findFirst();
                targetLanguage = languageOptional.orElse( prefix );
            }
            String uncheckedTextToTranslate = uncheckedText.substring( pos ).trim();
            CoWorkManager coworkManager = getCoWorkManager();
            Configuration configuration = ConfigurationManager.getInstance().getCurrent();
            String apiKey = Encryption.decrypt( configuration.get( com.inet.plugin.deepl.structure.DeepLConfigStructure.API_KEY ) );
            // Checked before anything is posted or sent, so a missing key produces only this
            // message and no request.
            if( apiKey.isBlank() )
            {
                coworkManager.addMessage( null, channelId, null, fromSocketID, MSG.getMsg( "apikeymissing" ), null );
                return true;
            }
            // Placeholder message whose id the callback captures, so the translation replaces it
            // in place instead of adding a new message.
            CoWorkMessage coWorkMessage = coworkManager.addMessage( null, channelId, null, fromSocketID, MSG.getMsg( "thinking" ), null );
            // The callback runs later on a pool thread; this method has already returned true by
            // the time it updates the message.
            communicator.translate( uncheckedTextToTranslate, targetLanguage, response -> {
                if( response.getError() != null )
                {
                    coworkManager.updateMessage( channelId, coWorkMessage.getId(), response.getError() );
                }
                else
                {
                    String translation = response.getText();
                    coworkManager.updateMessage( channelId, coWorkMessage.getId(), translation );
                }
            } );
            return true;
        }
        return false;
    }

    /**
     * @return the {@link CoWorkManager} which is implemented in plugin cowork.
     */
    protected CoWorkManager getCoWorkManager()
    {
        // Protected, so a subclass can supply a different manager.
        return CoWorkManager.getInstance();
    }

    @Override
    public @Nullable List<CommandDescription> getCommands( GUID channelId )
    {
        // A fresh list on every call, with the same single command whatever the channel.
        List<CommandDescription> commands = new ArrayList<>();
        commands.add( new CommandDescription( MSG.getMsg( "deeplcommandsyntax" ), MSG.getMsg( "deeplcommanddescription" ) ) );
        return commands;
    }

}
