/*
 * Runs the "ai" and "aispecific" chat commands against a configured AI provider and lists them for
 * users. handleCommandMessage checks the on/off setting, parses the text, picks the provider and
 * rejects a blank API key. It then posts a "thinking" message and builds a streaming AIRequest
 * with the enabled tools, the prior conversation and any uploaded attachments. Streamed chunks and
 * the final result are written into chat messages through a single-thread executor. The stream
 * handler and the final callback share the id of the message being filled. getCommands adds the
 * provider-specific form only when several providers exist.
 */
package com.inet.plugin.ai.coworkbot;

import com.inet.config.ConfigValue;
import com.inet.cowork.api.CoWorkManager;
import com.inet.cowork.api.commands.CoWorkCommandHandler;
import com.inet.cowork.api.commands.CoWorkCommandProvider;
import com.inet.cowork.api.commands.CommandDescription;
import com.inet.cowork.api.model.CoWorkMessage;
import com.inet.http.utils.MimeTypes;
import com.inet.id.GUID;
import com.inet.lib.util.Encryption;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.ai.AIServerPlugin;
import com.inet.plugin.ai.api.AIRequest;
import com.inet.plugin.ai.api.AITool;
import com.inet.plugin.ai.api.Communicator;
import com.inet.plugin.ai.api.ConversationStep;
import com.inet.plugin.ai.structure.AIProviderAccessor;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class CoWorkBotCommandHandler implements CoWorkCommandHandler, CoWorkCommandProvider {

    private static final ConfigValue<Boolean> ACTIVE_OPTION = new ConfigValue<>(BotConfigProvider.ACTIVE_KEY);

    private final AIProviderAccessor registry;

    public CoWorkBotCommandHandler(AIProviderAccessor registry){
        this.registry = registry;
    }

    @Override
    public boolean handleCommandMessage(@Nonnull GUID channelId, @Nonnull GUID messageId, @Nullable GUID userId,
                                        @Nonnull String text) {
        // Returns false when the bot is off or the text is not a bot command, which leaves it
        // unhandled. From here on every path returns true, even when only an error message is
        // posted.
        if( ! ACTIVE_OPTION.get() ) {
            return false;
        }
        CommandParser commandParser = CommandParser.parse(text);
        if (commandParser == null) {
            return false;
        }

        CoWorkManager manager = getManager();
        ArrayList<HashMap<String, String>> aiProviderPropsList = registry.getAllAIProviderProps();

        if (aiProviderPropsList.isEmpty()) {
            manager.addMessage(null, channelId, null, messageId,
                    AIServerPlugin.MSG.getMsg("noprovider"), null);
            return true;
        }

        CoWorkMessage message = manager.getMessage(channelId, messageId);
        List<ConversationStep> conversationHistory = ConversationHistory.getConversationHistory(channelId, message);

        // Without a provider name the first configured provider is used. An unknown name makes
        // getAIProviderProps throw IllegalStateException, which is answered by listing the display
        // names.
        HashMap<String, String> aiProviderProps = aiProviderPropsList.get(0);
        if (!"".equals(commandParser.getProviderName())) {
            try {
                aiProviderProps = registry.getAIProviderProps(commandParser.getProviderName());
            } catch (IllegalStateException e) {
                String providers = registry.getAllAIProviderProps().stream().map(d-> d.getOrDefault("displayname", "")).collect(Collectors.joining(", "));
                manager.addMessage(null, channelId, null, messageId,
                        AIServerPlugin.MSG.getMsg("botcommand.unknownprovider", commandParser.getProviderName(), providers), null);
                return true;
            }
        }

        String errorMessage = null;
        String apiKey = aiProviderProps.get("apikey");
        // The key is stored encrypted, so it is decrypted before the blank check. Providers whose
        // properties have no "apikey" entry skip the check.
        if (apiKey != null && Encryption.decrypt(apiKey).isBlank()) {
            errorMessage = AIServerPlugin.MSG.getMsg("apikeymissing");
        }
        if (errorMessage != null) {
            manager.addMessage(null, channelId, null, messageId, errorMessage, null);
            return true;
        }

        CoWorkMessage thinkingMessage = manager.addMessage(null, channelId, null, messageId,
                AIServerPlugin.MSG.getMsg("thinking"), null);

        Communicator communicator = registry.getAIProvider(aiProviderProps).createCommunicator(aiProviderProps);
        if (communicator == null) {
            manager.updateMessage(channelId, thinkingMessage.getId(),
                    AIServerPlugin.MSG.getMsg("noprovider"));
            return true;
        }
        // Holds the message currently being filled. It starts as the thinking message and moves to
        // each message opened for a new chunking group. The final callback writes into whichever
        // message it names at that time.
        AtomicReference<GUID> id = new AtomicReference<>(thinkingMessage.getId());

        Map<String, Object> enabledTools = (Map<String, Object>) BotConfigProvider.TOOLS_KEY.getCurrent();
        // A tool is kept when no map is stored, or when its "className.toolName" entry is missing
        // or true. These are the same keys BotConfigProvider writes.
        List<AITool> aiTools = DynamicExtensionManager.getInstance().get(AITool.class).stream().filter(t-> enabledTools == null || (boolean) enabledTools.getOrDefault(t.getClass().getName()+"."+t.getName(),true)).collect(Collectors.toList());
        // One worker thread applies message updates in the order they were submitted. The final
        // callback queues its update and then calls shutdown, which lets queued updates finish but
        // refuses new submissions.
        ExecutorService service = Executors.newSingleThreadExecutor();
        AIRequest aiRequest = new AIRequest("cowork", commandParser.getText(), (r) -> {
            service.submit(() -> {
                if (r.getErrorText() != null) {
                    manager.updateMessage(channelId, id.get(), r.getErrorText());
                } else {
                    String responseText = r.getResponseText();
                    manager.updateMessage(channelId, id.get(), responseText);
                }
            });
            service.shutdown();
        }, conversationHistory, aiTools );
        aiRequest.setLimitedToProvidedTools( true );
        aiRequest.setStreaming(true);
        aiRequest.setMaximumToolCalls(20);
        List<GUID> attachmentsIds = message.getAttachmentsIds();
        // Attachments are uploaded only if the communicator supports uploads. Each stream is
        // closed after its upload, and an attachment whose stream throws IOException is dropped by
        // the null filter instead of failing the request.
        if(attachmentsIds != null && !attachmentsIds.isEmpty() && communicator.isUploadSupported() ) {
            aiRequest.setResourceIds(attachmentsIds.stream().map(i->{
                String name = manager.getAttachmentMetaData(channelId, i).getName();
                try (InputStream attachmentStream = manager.getAttachmentStream(channelId, i, false)) {
                    return communicator.uploadResource(attachmentStream,name,MimeTypes.getMimeType(name));
                } catch (IOException e) {
                    return null;
                }
            }).filter(s->s!=null).collect(Collectors.toList()));
        }
        StringBuffer allChunks = new StringBuffer();

        // a new chunking group starts a new message
        AtomicReference<GUID> cMessageId = new AtomicReference<>(null);
        // The first chunk adopts its group, and that group keeps writing into the thinking
        // message. A chunk from a different group clears the buffer, starts a new message with its
        // text and redirects id. Example: chunks "Hel" and "lo" of group A, then "Next" of group
        // B, leave the thinking message showing "Hello" and a second message showing "Next".
        aiRequest.setStreamHandler( r->{
            if(cMessageId.get() == null){
                cMessageId.set( r.getChunkingGroupGUID() );
            }
            if(cMessageId.get().equals(r.getChunkingGroupGUID())){
                allChunks.append(r.getText());
            }else{
                cMessageId.set( r.getChunkingGroupGUID() );
                allChunks.setLength(0);
                allChunks.append(r.getText());

                CoWorkMessage newMessage = manager.addMessage(null, channelId, null, messageId,
                        allChunks.length() == 0 ? AIServerPlugin.MSG.getMsg("thinking") : allChunks.toString(), null);
                id.set(newMessage.getId());
            }
            // Each chunk queues an update with the full buffered text of the current group, not
            // just the new piece. The text is read when the task runs.
            service.submit(()->{
                manager.updateMessage(channelId, id.get(), allChunks.toString());
            });
        });
        communicator.runRequest( aiRequest );
        return true;
    }

    protected CoWorkManager getManager() {
        return CoWorkManager.getInstance();
    }

    @Nullable
    @Override
    public List<CommandDescription> getCommands(GUID channelId) {
        List<CommandDescription> commands = new ArrayList<>();
        // When the bot is off, an empty list is returned and no commands are offered.
        if( ! ACTIVE_OPTION.get() ) {
            return commands;
        }
        ArrayList<HashMap<String, String>> aiProviderPropsList = registry.getAllAIProviderProps();
        commands.add( new CommandDescription( "ai <text>", AIServerPlugin.MSG.getMsg( "gptcommanddescription" ) ) );
        // The provider-specific form is listed only when there are two or more providers. Example:
        // display names "Open AI" and "Local" give "aispecific <open-ai|local> <text>", and "Open
        // AI/Local" is passed to the description text.
        if (aiProviderPropsList.size() > 1) {
            String providers = aiProviderPropsList.stream().map(d -> d.get("displayname")).collect(Collectors.joining("/"));
            String providerIds = aiProviderPropsList.stream().map(d -> d.get("displayname")).collect(Collectors.joining("|"));
            providerIds = providerIds.toLowerCase().replace(' ', '-');
            commands.add( new CommandDescription( "aispecific <" + providerIds + "> <text>", AIServerPlugin.MSG.getMsg( "gptcommanddescription.specific", providers ) ) );
        }

        return commands;
    }
}
