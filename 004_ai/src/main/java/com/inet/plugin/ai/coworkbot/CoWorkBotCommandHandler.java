/*
 * Answers chat commands of the form "ai <text>" and "aispecific <provider> <text>" while the bot
 * setting is on. handleCommandMessage parses the text, picks a provider configuration, checks its
 * key, posts a placeholder reply, and sends the prompt with the thread's conversation to that
 * provider's communicator. The communicator's callback later overwrites the placeholder with the
 * answer or the error. getCommands advertises the same commands and adds the provider-specific
 * form only when several providers exist.
 */
package com.inet.plugin.ai.coworkbot;

import com.inet.config.ConfigValue;
import com.inet.cowork.api.CoWorkManager;
import com.inet.cowork.api.commands.CoWorkCommandHandler;
import com.inet.cowork.api.commands.CoWorkCommandProvider;
import com.inet.cowork.api.commands.CommandDescription;
import com.inet.cowork.api.model.CoWorkMessage;
import com.inet.id.GUID;
import com.inet.lib.util.Encryption;
import com.inet.plugin.ai.AIServerPlugin;
import com.inet.plugin.ai.api.Communicator;
import com.inet.plugin.ai.structure.AIProviderAccessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Checks if a message is a GPT request in the form "/ai msg", "/aispecific provider msg"
 *
 * Will surround the request with the message history.
 *
 */
public class CoWorkBotCommandHandler implements CoWorkCommandHandler, CoWorkCommandProvider {
  private final static ConfigValue<Boolean> ENABLED = new ConfigValue<Boolean>(BotConfigStructureProvider.ENABLED_KEY);
  
  private final AIProviderAccessor providerRegistry;
  
  public CoWorkBotCommandHandler(AIProviderAccessor providerRegistry) {
    this.providerRegistry = providerRegistry;
  }
  
  @Override
  public boolean handleCommandMessage(@Nonnull GUID channel, @Nonnull GUID messageID, @Nullable GUID userID,
                                      @Nonnull String text) {
    // A false result means the message is not a bot command or the bot is off. Any recognized
    // command returns true, even when only an error notice is posted.
    if (!ENABLED.get()) {
      return false;
    }
    BotCommand botCommand = BotCommand.parse(text);
    if (botCommand == null) {
      return false;
    }
    
    CoWorkManager manager = getCoWorkManager();
    ArrayList<HashMap<String, String>> allProviders = providerRegistry.getProviderConfigs();
    // With no configured provider, a notice is posted as a reply and the command still counts as
    // handled.
    if (allProviders.isEmpty()) {
      manager.addMessage(null, channel, null, messageID, AIServerPlugin.MSG.getMsg("noprovider"), null);
      return true;
    }
    CoWorkMessage parent = manager.getMessage(channel, messageID);
    List<List<String>> conversation = CoWorkConversationBuilder.getConversation(channel, parent);
    
    // The first configured provider is the default. A named provider replaces it, and an unknown
    // name makes getProviderConfig throw IllegalStateException, which is answered with a list of
    // display names.
    HashMap<String, String> config = allProviders.get(0);
    if (!"".equals(botCommand.getProviderName())) {
      try {
        config = providerRegistry.getProviderConfig(botCommand.getProviderName());
      } catch (IllegalStateException e) {
        String providerNames = providerRegistry.getProviderConfigs().stream()
                                               .map(d -> d.getOrDefault("displayname", ""))
                                               .collect(Collectors.joining(", "));
        manager.addMessage(null, channel, null, messageID,
                           AIServerPlugin.MSG.getMsg("botcommand.unknownprovider", botCommand.getProviderName(),
                                                     providerNames), null);
        return true;
      }
    }
    
    String errorText = null;
    String apikey = config.get("apikey");
    // Only a key that is present but decrypts to blank text is rejected; a config with no apikey
    // entry is passed on to the provider.
    if (apikey != null && Encryption.decrypt(apikey).isBlank()) {
      errorText = AIServerPlugin.MSG.getMsg("apikeymissing");
    }
    if (errorText != null) {
      manager.addMessage(null, channel, null, messageID, errorText, null);
      return true;
    }
    // The placeholder is posted before the request so its id can be updated when the asynchronous
    // answer arrives. If no communicator can be created, the placeholder is overwritten with the
    // no-provider notice.
    CoWorkMessage processingMessage = manager.addMessage(null, channel, null, messageID,
                                                         AIServerPlugin.MSG.getMsg("thinking"), null);
    Communicator communicator = providerRegistry.getProviderType(config).createCommunicator(config);
    if (communicator == null) {
      manager.updateMessage(channel, processingMessage.getId(), AIServerPlugin.MSG.getMsg("noprovider"));
      return true;
    }
    // Only the parsed prompt is sent, with the conversation as history. The callback runs on the
    // communicator's thread and writes the error text if one is set, otherwise the answer, into
    // the placeholder.
    communicator.runRequest(botCommand.getText(), (AIResponse) -> {
      if (AIResponse.getErrorText() != null) {
        manager.updateMessage(channel, processingMessage.getId(), AIResponse.getErrorText());
      } else {
        String response = AIResponse.getResponseText();
        manager.updateMessage(channel, processingMessage.getId(), response);
      }
    }, conversation);
    return true;
  }
  
  /**
   * Returns the manager to use; can be overridden.
   *
   * @return the manager to use.
   */
  protected CoWorkManager getCoWorkManager() {
    return CoWorkManager.getInstance();
  }
  
  @Override
  @Nullable
  public List<CommandDescription> getCommands(GUID channelGUID) {
    // When the bot is disabled, this returns an empty list rather than null.
    List<CommandDescription> commands = new ArrayList<>();
    if (ENABLED.get()) {
      ArrayList<HashMap<String, String>> allProviders = providerRegistry.getProviderConfigs();
      commands.add(new CommandDescription("ai <text>", AIServerPlugin.MSG.getMsg("gptcommanddescription")));
      if (allProviders.size() > 1) {
        // Display names "Chat GPT" and "Claude" give the label "Chat GPT/Claude" and the usage
        // "aispecific <chat-gpt|claude> <text>", lowercased with spaces turned into hyphens.
        String otherProviders = allProviders.stream().map(d -> d.get("displayname")).collect(Collectors.joining("/"));
        String providerArgument = allProviders.stream()
                                              .map(d -> d.get("displayname"))
                                              .collect(Collectors.joining("|"))
                                              .toLowerCase()
                                              .replace(' ', '-');
        commands.add(new CommandDescription("aispecific <" + providerArgument + "> <text>",
                                            AIServerPlugin.MSG.getMsg("gptcommanddescription.specific",
                                                                      otherProviders)));
      }
    }
    return commands;
  }
}
