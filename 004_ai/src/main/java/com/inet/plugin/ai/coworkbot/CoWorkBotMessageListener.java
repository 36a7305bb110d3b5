/*
 * Continues AI threads. For each new channel message that does not itself start with /ai, it
 * builds the conversation the message belongs to. If that conversation's first query is a bot
 * command, it sends the new message and the conversation to the provider that command chose. A
 * placeholder reply is posted first, and the communicator's callback overwrites it with the answer
 * or the error.
 */
package com.inet.plugin.ai.coworkbot;

import com.inet.cowork.api.CoWorkManager;
import com.inet.cowork.api.CoWorkMessageListener;
import com.inet.cowork.api.model.CoWorkMessage;
import com.inet.id.GUID;
import com.inet.plugin.ai.AIServerPlugin;
import com.inet.plugin.ai.api.Communicator;
import com.inet.plugin.ai.structure.AIProviderAccessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Triggers the communicator logic for new messages in channels which are not handled by another listener.
 * 
 *
 */
public class CoWorkBotMessageListener implements CoWorkMessageListener {

  private final AIProviderAccessor providerRegistry;

  public CoWorkBotMessageListener(AIProviderAccessor providerRegistry) {
    this.providerRegistry = providerRegistry;
  }
  
  /**
   * Only messageAdded reacts; the before, changed and deleted hooks do nothing, so edits and
   * deletions never start a request.
   */
  @Override
  public void beforeMessageAdded(GUID channel, CoWorkMessage message) {
    
  }

  @Override
  public void messageAdded(GUID channel, CoWorkMessage message) {
    String text = message.getText();
    // Matches both "/ai ..." and "/aispecific ...", since both start with /ai.
    if (text != null && text.startsWith("/ai")) {
      return;
    }
    ArrayList<HashMap<String, String>> allProviders = providerRegistry.getProviderConfigs();
    if (allProviders.isEmpty()) {
      return;
    }
    CoWorkManager manager = getCoWorkManager();
    List<List<String>> conversation = CoWorkConversationBuilder.getConversation(channel, message);
    // An empty conversation leaves no thread to continue, so nothing is sent.
    if (conversation.size() > 0) {
      String initialMessage = conversation.get(0).get(0);
      // The stored first query may carry a slash, which parse does not expect. "/ai hello" becomes
      // "ai hello", giving provider "" and prompt "hello".
      if (initialMessage.startsWith("/")) {
        initialMessage = initialMessage.substring(1);
      }
      BotCommand botCommand = BotCommand.parse(initialMessage);
      // Threads not opened by a bot command are ignored.
      if (botCommand == null) {
        return;
      }
      HashMap<String, String> config = allProviders.get(0);
      // A provider name counts only when several providers exist; with a single provider, that one
      // is always used. Matching is by display name, ignoring case, a space as a hyphen.
      if (!"".equals(botCommand.getProviderName()) && allProviders.size() > 1) {
        
        String providerName = botCommand.getProviderName();
        
        // findFirst keeps list order, so when display names are duplicated the earlier provider
        // wins.
        Optional<HashMap<String, String>> found = allProviders.stream()
                                                              .filter(
                                                                      m -> m.get("displayname").replace(' ', '-').equalsIgnoreCase(providerName))
                                                              .findFirst();
        if (!found.isPresent()) {
          String providerNames = providerRegistry.getProviderConfigs().stream()
                                                 .map(d -> d.get("displayname"))
                                                 .collect(Collectors.joining(", "));
          // Posted with no parent message, unlike the placeholder reply below.
          manager.addMessage(null, channel, null, null,
                             AIServerPlugin.MSG.getMsg("botcommand.unknownprovider", botCommand.getProviderName(),
                                                       providerNames), null);
          return;
        }
        
        config = found.get();
      }
      // Without a communicator the message is dropped silently, before any placeholder is posted.
      Communicator communicator = providerRegistry.getProviderType(config).createCommunicator(config);
      if (communicator == null) {
        return;
      }
      CoWorkMessage processingMessage = manager.addMessage(null, channel, null, message.getId(),
                                                           AIServerPlugin.MSG.getMsg("thinking"), null);

      // The whole new message text is sent, not the prompt parsed from the opening command; that
      // command only chooses the provider.
      communicator.runRequest(text, (AIResponse) -> {
        if (AIResponse.getErrorText() != null) {
          manager.updateMessage(channel, processingMessage.getId(), AIResponse.getErrorText());
        } else {
          String response = AIResponse.getResponseText();
          manager.updateMessage(channel, processingMessage.getId(), response);
        }
      }, conversation);
    }
  }

  @Override
  public void beforeMessageChanged(GUID channel, CoWorkMessage oldMessage, CoWorkMessage newMessage) {
    
  }

  @Override
  public void messageChanged(GUID channel, CoWorkMessage oldMessage, CoWorkMessage newMessage) {
    
  }

  @Override
  public void messageDeleted(GUID channel, CoWorkMessage message) {
    
  }

  /**
   * Returns the manager to use; can be overridden.
   *
   * @return the manager to use.
   */
  protected CoWorkManager getCoWorkManager() {
    return CoWorkManager.getInstance();
  }

}
