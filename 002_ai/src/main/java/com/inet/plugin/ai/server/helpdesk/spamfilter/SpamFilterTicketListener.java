/*
 * Listens to ticket events and, for each newly created ticket whose initial step arrived by email,
 * reduces the HTML body to plain text, asks an AI provider how likely it is spam, and acts on the
 * ticket when the answer is 60 or more. handleEvent stops early when the filter is off or no
 * provider is configured. Otherwise it walks the changed tickets, builds a prompt from the
 * configured context plus the body text, and passes an AIRequest to a communicator. The request's
 * callback parses the numeric reply and, under a privileged user scope, moves, reprioritises or
 * deletes the ticket according to the configured action. logResponse receives each raw reply or
 * error text the callback gets.
 */
package com.inet.plugin.ai.server.helpdesk.spamfilter;

import com.inet.config.ConfigValue;
import com.inet.editor.parser.ParserDelegator;
import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.TicketReaderForSystem;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.argcontainers.ProcessingTime;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.ChangedTicketVO;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.TicketEvent;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.TicketEventListener;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ai.AIServerPlugin;
import com.inet.plugin.ai.api.AIRequest;
import com.inet.plugin.ai.api.Communicator;
import com.inet.plugin.ai.structure.AIConnectionStore;
import com.inet.plugin.ai.structure.SpamFilterConfigStructure;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

/**
 * This listener uses the {@link AIRequest} API to ask an AI if an email, that
 * just arrived in a newly created ticket, is a probable spam email.
 */
public class SpamFilterTicketListener implements TicketEventListener {
  
  /**
   * get() is called on these settings inside handleEvent and the callback each time they are
   * needed; no value is held in fields of this class.
   */
  private static final ConfigValue<String> promptContext     = new ConfigValue<>(SpamFilterConfigStructure.spamFilterPrompt);
  private static final ConfigValue<String> providerName      = new ConfigValue<>(SpamFilterConfigStructure.spamAiProvider);
  private static final ConfigValue<Boolean> spamFilterEnabled= new ConfigValue<>(SpamFilterConfigStructure.spamFilterActive);
  private static final ConfigValue<String> spamAction        = new ConfigValue<>(SpamFilterConfigStructure.spamFilterAction);
  private static final ConfigValue<Integer> resourceGroupId  = new ConfigValue<>(SpamFilterConfigStructure.spamFilterResourceId);
  private static final ConfigValue<Integer> priorityId       = new ConfigValue<>(SpamFilterConfigStructure.spamFilterPriorityId);
    
  /**
   * Supplies provider properties; the first entry of getAllAIProviderProps is the default when no
   * provider name is configured.
   */
  private final AIConnectionStore providerRegistry;
  
  
  public SpamFilterTicketListener(AIConnectionStore providerRegistry) {
    this.providerRegistry = providerRegistry;
  }
  
  
  @Override
  public void handleEvent(TicketEvent event) {
    // Both checks run once per event, before any ticket is examined, so a disabled filter or an
    // empty provider list skips the whole batch.
    if (!spamFilterEnabled.get()) {
      return;
    }
    ArrayList allAIProviderProps = providerRegistry.getAllAIProviderProps();
    if (allAIProviderProps.isEmpty()) {
      return;
    }
    
    List<ChangedTicketVO> changedTickets = event.getChangedTickets();
    TicketReaderForSystem readerForSystem = TicketManager.getReaderForSystem();
  
    changedTickets.forEach(vo -> {
      // A change counts as a creation only when it has no old ticket state and a new one; updates
      // and deletions are skipped.
      boolean isCreated = (vo.getOldTicket() == null) && (vo.getNewTicket() != null);
      if (!isCreated) {
        return;
      }
      final int ticketID = vo.getTicketID();
      // Only if we have an email-in ReaSteText, ask the spam filter to categorize this
      final int initialReaStepID = vo.getNewTicket().getInitialReaStepID();
      // Only the ticket's initial step is checked; an empty email-in field means the step did not
      // come in as email, and the ticket is skipped.
      final ReaStepVO reaStep = readerForSystem.getReaStep(initialReaStepID);
      if (StringFunctions.isEmpty(reaStep.getValue(ReaStepVO.FIELD_EMAIL_IN))) {
        // Not an email-in step
        return;
      }
      // The step text may contain HTML markup, which is stripped below.
      final ReaStepTextVO reaStepText = readerForSystem.getReaStepText(initialReaStepID);
  
      // Get the main body of the email with all HTML tags removed and ask
      //  the custom prompt if it's spam AND given spam info etc.
      String textWithHTMLTags = reaStepText.getText();
      StringBuilder builder = new StringBuilder();
      try {
        // BodyTextCollector keeps only text between the BODY start and end tags and joins chunks
        // with one space. An IOException is logged, and whatever text was collected before it is
        // still sent.
        new ParserDelegator().parse(new StringReader(textWithHTMLTags), new BodyTextCollector(this, builder), true);
      } catch (IOException e) {
        AIServerPlugin.LOGGER.error(e);
      }
      // A body of only whitespace counts as empty; the placeholder keeps the prompt from ending
      // with nothing to classify.
      if (builder.toString().isBlank()) {
        // Empty e-mail
        builder.append("<empty email>");
      }

      // Create arguments for the AI request communicator
      HashMap props = (HashMap) allAIProviderProps.get(0);
      // A non-empty configured name replaces the default first provider. If that lookup throws
      // IllegalStateException, the message is logged and only this ticket is skipped, because the
      // return leaves this lambda call while the other tickets in the event go on.
      String provName = providerName.get();
      if (provName != null && !provName.isEmpty()) {
        try {
          props = providerRegistry.getAIProviderProps(provName);
        } catch (IllegalStateException e) {
          AIServerPlugin.LOGGER.error(e.getMessage());
          return;
        }
      }
      // A communicator is created for each ticket from the chosen provider's properties.
      Communicator communicator = providerRegistry.getAIProvider(props).createCommunicator(props);
      
      // The prompt asks for a bare number from 0 to 100. The configured context is joined directly
      // before "Here is the email", with no space or newline in between, and the collected body
      // text ends the prompt.
      final String chatGptPrompt = "\"Give me the percentage of how probable you think this text is from a spam email," +
          "from 0% (definitely not spam) to 100% (definitely spam)." +
          " Respond with ONLY the number. Example responses would be '5', '85', or '50'." +
          " Note: \n\n" +
          "I will first provide some background information on our context and what emails we'd expect to see." +
          " Emails that seem to be cold-calling sales emails are likely spam, for example." +
          " Here's our context (possibly in German): "
          + promptContext.get() + "Here is the email you are to categorize:\n---------\n" + builder.toString();

      // "spamfilter" labels the request; the lambda receives the outcome and does all parsing and
      // ticket changes.
      AIRequest chatGptRequest = new AIRequest(
          "spamfilter",
          chatGptPrompt,
          c -> {
            // When an error text is present the reply is not parsed and the ticket stays
            // unchanged.
            if (c.getErrorText() != null) {
              // log GPT error
              logResponse("ERROR: " + c.getErrorText());
              AIServerPlugin.LOGGER.error("spam filter got error: " + c.getErrorText());
            } else {
              // A null reply becomes "", which Integer.valueOf rejects, so it ends in the "not
              // able to be checked" log line.
              String response = Objects.requireNonNullElse(c.getResponseText(), "");
              try {
                // log GPT response and spam or normal email
                logResponse(response);
                response = response.trim();
    
                // Only one trailing '%', '.' or '!' is stripped. For example "85%" becomes 85, but
                // "85%." still throws NumberFormatException.
                if (response.endsWith("%") || response.endsWith(".") || response.endsWith("!")) {
                  response = response.substring(0, response.length() - 1);
                }
                // Any reply that is not a plain integer after trimming and stripping, such as
                // "0.85" or "about 80", throws NumberFormatException and is only logged. Values
                // outside 0 to 100 are not rejected: "150" counts as spam and "-5" as not spam.
                Integer percentage = Integer.valueOf(response);
                // The threshold is fixed: "60" triggers the configured action, "59" is only logged
                // as not spam.
                if (percentage >= 60) {
                  AIServerPlugin.LOGGER.info("Email for ticket " + ticketID + " was detected as spam (probability " + percentage + "%)");

                  String action = spamAction.get();
                  // Lookup and change run in a privileged scope that try-with-resources closes
                  // even when an action throws. A ticket that cannot be found raises
                  // IllegalArgumentException with a localized message.
                  try (UserAccountScope scope = UserAccountScope.createPrivileged()) {
                    TicketVO ticket = TicketManager.getReaderForSystem().getTicket(ticketID);
                    if (ticket == null) {
                      throw new IllegalArgumentException(AIServerPlugin.MSG.getMsg("spam.TicketNotFound"));
                    }
    
                    // An action value matching none of the three keys reaches the default branch
                    // and leaves the ticket unchanged.
                    switch (action) {
                      case "chatgpt.spamfilterprompt.resource":
                        // Move the ticket from the current resource to the target resource
                        GUID resourceGroupUUID = HDUsersAndGroups.getResourceGroupUUID(resourceGroupId.get());
                        if (resourceGroupUUID != null) {
                          // A dispatched ticket is escalated with a step text recording the
                          // percentage; an undispatched one goes through applyAction instead.
                          if (ticket.isDispatched()) {
                            // Already dispatched: escalate it to the target resource
                            TicketManager.getManipulator().escalateTicket(ticketID, resourceGroupUUID,
                                ReaStepTextVO.of("SPAM: " + percentage + "% " + AIServerPlugin.MSG.getMsg("spam.probable"), false),
                                false);
                          } else {
                            MutableReaStepData reaStepData = new MutableReaStepData();
                            // The new step records the current time as its processing time.
                            reaStepData.put(ReaStepVO.FIELD_PROCESSING_TIME, ProcessingTime.of(System.currentTimeMillis()));
  
                            ExtensionArguments args = ExtensionArguments.create();
                            // The target resource travels as authorization data for the action
                            // applied below; action 5 is looked up from ActionManager.
                            args.put(ExtensionArguments.EXTARG_RESOURCE_ACTION_EXTENSION_DATA, ExtensionArguments.ResourceActionExtensionData.forAuthorizationOfTicket(resourceGroupUUID));
  
                            // Not yet dispatched: apply action 5 with the target resource as authorization data
                            TicketManager.getManipulator().applyAction(ticketID, reaStepData, ReaStepTextVO.empty(),
                                ActionManager.getInstance().get(5), args);
                          }
                        }
                        break;
  
                      case "chatgpt.spamfilterprompt.priority":
                        MutableTicketData data = new MutableTicketData();
                        // Only the priority field is put into the data, so only it is passed to
                        // updateTicketData.
                        data.put(Tickets.FIELD_PRIORITY_ID, priorityId.get());
                        TicketManager.getManipulator().updateTicketData(ticketID, data);
                        break;
  
                      case "chatgpt.spamfilterprompt.delete":
                        // Delete the ticket immediately
                        TicketManager.getManipulator().deleteTicket(ticketID,
                            ReaStepTextVO.of("SPAM: " + percentage + "% " + AIServerPlugin.MSG.getMsg("spam.probable"), false),
                            ExtensionArguments.create());
                        break;
  
                      default:
                        break;
                    }
                  }
                } else {
                  AIServerPlugin.LOGGER.info("Email for ticket " + ticketID + " was detected as NOT spam (probability " + percentage + "%)");
                }
              } catch (NumberFormatException e) {
                // The logged response is the trimmed value, with one trailing character removed if
                // it was stripped.
                AIServerPlugin.LOGGER.info("Email for ticket " + ticketID + " was not able to be checked by the spam filter (GPT response: " + response + ")");
              }
            }
          }, null, null);
      
      chatGptRequest.setLimitedToProvidedTools(true);
      // actually call the API with our command and arguments
      communicator.runRequest(chatGptRequest);
    });
  }
  
  
  /**
   * Called with the raw AI response or error text. Does nothing by default; subclasses may override it.
   */
  protected void logResponse(@Nullable String response) {
  }
}
