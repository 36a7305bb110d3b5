/*
 * Screens newly created email tickets for spam by asking an AI provider for a probability, and
 * applies a configured action to the ticket when the result is high enough. handleEvent keeps only
 * changes that have no old ticket state and whose initial step holds an inbound email. It reduces
 * that step's HTML to plain text, wraps it in a prompt with the configured context, and sends it
 * through a Communicator built for the chosen provider. The response callback parses a bare
 * number; at 60 or more it deletes the ticket, sets its priority or hands it to a resource group,
 * depending on the configured action key. Settings are read from static ConfigValues on every
 * event.
 */
package com.inet.plugin.ai.spamfilter;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.editor.parser.ParserDelegator;
import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.argcontainers.ProcessingTime;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.TicketEvent;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.TicketEventListener;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ai.AIServerPlugin;
import com.inet.plugin.ai.api.Communicator;
import com.inet.plugin.ai.structure.AIDefaults;
import com.inet.plugin.ai.structure.AIServiceManager;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.io.IOException;
import java.io.StringReader;

import javax.swing.text.html.HTMLEditorKit;

/**
 * The class offering methods for getting the data of tickets and sending it to the AI for a spam check
 */
public class SpamFilter implements TicketEventListener
{
    /**
     * Background text placed into the prompt so the model knows which emails are expected.
     */
    private final static ConfigValue<String> contextPrompt = new ConfigValue<>(AIDefaults.SPAM_CONTEXT);

    /**
     * Key of the provider used for the spam check; when it is null or empty, the first provider
     * from the manager is used instead.
     */
    private final static ConfigValue<String> providerKey = new ConfigValue<String>( new ConfigKey("spam.aiprovider"));

    private final static ConfigValue<Boolean> spamFilterEnabled = new ConfigValue<>(AIDefaults.SPAM_ENABLED);

    /**
     * Action key compared against the three cases of the switch in the response callback; any
     * other value leaves the ticket untouched.
     */
    private final static ConfigValue<String> spamAction = new ConfigValue<>(AIDefaults.SPAM_ACTION);

    /**
     * Resource group ID, read only by the resource action.
     */
    private final static ConfigValue<Integer> resourceGroupId = new ConfigValue<>(AIDefaults.SPAM_RESOURCE_GROUP);

    /**
     * Priority ID, written only by the priority action.
     */
    private final static ConfigValue<Integer> priorityId = new ConfigValue<>(AIDefaults.SPAM_PRIORITY);

    /**
     * Supplies the provider list, resolves the configured provider key and gives the provider type
     * that creates a communicator for each ticket.
     */
    private final AIServiceManager aiManager;

    /**
     * @param aiManager the manager providing the configured AI providers
     */
    public SpamFilter(AIServiceManager aiManager) {
        this.aiManager = aiManager;
    }

    /**
     * Runs for every ticket event; both early exits below happen before any ticket is read, so a
     * disabled filter or an empty provider list does no ticket work.
     */
    @Override
    public void handleEvent(TicketEvent event) {
        if (!spamFilterEnabled.get()) {
            return;
        }
        var providers = aiManager.getProviders();
        if (providers.isEmpty()) {
            return;
        }
        var changes = event.getChangedTickets();

        // Fetched once and shared by all tickets of this event; the response callback fetches its
        // own reader when it re-reads the ticket.
        final var readerForSystem = TicketManager.getReaderForSystem();
        changes.forEach(changedTicketVO -> {
            // There are two types of changes reported: new tickets and updated tickets.
            // We are only looking at new ones.

            var oldTicket = changedTicketVO.getOldTicket();
            var newTicket = changedTicketVO.getNewTicket();

            // A change counts as a creation only when there is no old state and a new state
            // exists, so any update that has both states set is skipped.
            var newTicketFound = (oldTicket == null && newTicket != null);

            if(!newTicketFound) {
                // looks like the ticket was not newly created, so we skip it
                return;
            }

            // let's get the email data from the new ticket
            var ticketId = changedTicketVO.getTicketID();
            var initialResourceStepId = changedTicketVO.getNewTicket().getInitialReaStepID();
            var reaStep = readerForSystem.getReaStep(initialResourceStepId);
            // Tickets whose initial step has no inbound email value are not checked at all.
            if (StringFunctions.isEmpty(reaStep.getValue(ReaStepVO.FIELD_EMAIL_IN))) {
                return;
            }

            // we now get the email's text
            var htmlText = readerForSystem.getReaStepText(initialResourceStepId).getText();

            final var stringBuilder = new StringBuilder();

            //convert the HTML text to plain text, and then ask the AI to categorize it
            var parser = new ParserDelegator();
            // Only text nodes are collected, so tags are dropped and adjacent text runs are
            // separated by a space.
            try {
                parser.parse(new StringReader(htmlText),
                        new HTMLEditorKit.ParserCallback() {
                            @Override
                            public void handleText(char[] data, int pos) {
                                // A space is added only when the collected text does not already
                                // end in whitespace; e.g. runs "Hello" and "World" give "Hello
                                // World", and "Hello " plus "World" also give "Hello World"
                                // without a double space.
                                if (stringBuilder.length() > 0 && !Character.isWhitespace(stringBuilder.charAt(stringBuilder.length() - 1))) stringBuilder.append(' ');
                                stringBuilder.append(data);
                            }
                        }, true);
            } catch (IOException e) {
                // A parse failure is only logged; whatever text was collected before it is still
                // sent.
                AIServerPlugin.LOGGER.error(e);
            }
            var plainText = stringBuilder.toString();

            // if the email does not contain any text we assume it to contain images/attachments
            if(plainText.isBlank()) {
                // Appending to the empty builder makes the prompt end with this marker, so the
                // model still has something to rate; plainText itself is not used after this
                // check.
                stringBuilder.append("<empty email>");
            }


            // Default choice, replaced below when a provider key is configured.
            var providerId = providers.get(0);

            // use the configured spam filter provider if set, otherwise the first provider
            var providerKeyValue = providerKey.get();
            if(providerKeyValue != null && ! providerKeyValue.isEmpty()) {
                try {
                    providerId = aiManager.getProviderSettings(providerKeyValue);
                } catch (IllegalStateException e) {
                    // A provider key that cannot be resolved skips only this ticket, because the
                    // return leaves the lambda and forEach moves on to the next change.
                    AIServerPlugin.LOGGER.error(e.getMessage());
                    return;
                }
            }

            // create the communicator for this provider and prompt
            Communicator communicator = aiManager.getProviderType(providerId).createCommunicator(providerId);

            // The prompt asks for a bare number so that the callback can parse it with
            // Integer.valueOf; the context is concatenated directly in front of the "Here is the
            // email" line, with no separator.
            var message = "\"Give me the percentage of how probable you think this text is from a spam email," +
                    "from 0% (definitely not spam) to 100% (definitely spam). Respond with ONLY the number. " +
                    "Example responses would be '5', '85', or '50'. " +
                    "Note: \n\n" +
                    "I will first provide some background information on our context and what emails we'd expect to see. " +
                    "Emails that seem to be cold-calling sales emails are likely spam, for example. " +
                    "Here's our context (possibly in German): "+ contextPrompt.get() +
                    "Here is the email you are to categorize:\n" +
                    "---------\n" +
                    stringBuilder.toString();

            //send the email text with a prompt to the AI
            communicator.runRequest(message, response -> {
                // Error responses are logged and the ticket is left as it is.
                if(response.getErrorText() != null) {
                    logResponse("ERROR: " + response.getErrorText());
                    AIServerPlugin.LOGGER.error("spam filter got error: " + response.getErrorText());
                    return;
                }
                var respText = response.getResponseText();
                try {
                    logResponse(respText);
                    // strip surrounding whitespace and a trailing '%', '.' or '!' from the answer
                    respText = respText.trim();
                    // Only one trailing character is removed; e.g. " 85% " becomes "85", while
                    // "85%." becomes "85%", which fails to parse and lands in the
                    // NumberFormatException branch.
                    if(respText.endsWith("%") || respText.endsWith(".") || respText.endsWith("!")) {
                        respText = respText.substring(0, respText.length() -1).trim();
                    }
                    int valNumber = Integer.valueOf(respText);
                    // 60 is the threshold: a reply of "60" triggers the action, while "59" is only
                    // logged.
                    if(valNumber >= 60) {
                        AIServerPlugin.LOGGER.info("Email for ticket " + ticketId + " was detected as spam (probability " + valNumber + "%)");
                    } else {
                        AIServerPlugin.LOGGER.info("Email for ticket " + ticketId + " was detected as NOT spam (probability " + valNumber + "%)");
                        return;
                    }

                    var action = spamAction.get();

                    // The ticket changes run in a privileged scope that try-with-resources closes
                    // after the switch; the ticket is re-read here so the resource case can check
                    // whether it is dispatched.
                    try (UserAccountScope scope = UserAccountScope.createPrivileged()) {
                        TicketVO ticketVO = TicketManager.getReaderForSystem().getTicket(ticketId);
                        // A missing ticket raises an IllegalArgumentException with a localized
                        // message, which the NumberFormatException handler below does not catch.
                        if (ticketVO == null) {
                            String errorMsg = AIServerPlugin.MSG.getMsg("spam.TicketNotFound");
                            throw new IllegalArgumentException(errorMsg);
                        }
                        switch(action) {
                            // The step text records the probability, e.g. "SPAM: 85% " followed by
                            // the localized note.
                            case "chatgpt.spamfilterprompt.delete":
                                TicketManager.getManipulator().deleteTicket(ticketId,
                                        ReaStepTextVO.of("SPAM: " + valNumber + "% " + AIServerPlugin.MSG.getMsg("spam.probable"), false),
                                        ExtensionArguments.create());
                                break;

                            case "chatgpt.spamfilterprompt.priority":
                                // set the configured priority
                                var mts = new MutableTicketData();
                                // Only the priority field goes into the change set, so the other
                                // ticket fields keep their values.
                                mts.put(Tickets.FIELD_PRIORITY_ID, priorityId.get());
                                TicketManager.getManipulator().updateTicketData(ticketId, mts);
                                break;

                            case "chatgpt.spamfilterprompt.resource":
                                // move to the configured resource group
                                var resourceGroupUUID = HDUsersAndGroups.getResourceGroupUUID(resourceGroupId.get());
                                // When the configured ID yields no resource group UUID, nothing is
                                // changed.
                                if(resourceGroupUUID != null) {
                                    // A dispatched ticket is escalated to the group with a spam
                                    // note. An undispatched one is authorized for the group
                                    // through an action that carries the group as resource action
                                    // data and the current time as processing time.
                                    if(ticketVO.isDispatched()) {
                                        TicketManager.getManipulator().escalateTicket(ticketId,
                                                resourceGroupUUID,
                                                ReaStepTextVO.of("SPAM: " + valNumber + "% " + AIServerPlugin.MSG.getMsg("spam.probable"), false), false);
                                    } else {
                                        // authorize the ticket for the resource group
                                        MutableReaStepData data = new MutableReaStepData();
                                        data.put(ReaStepVO.FIELD_PROCESSING_TIME, ProcessingTime.of(System.currentTimeMillis()));
                                        ExtensionArguments arguments = ExtensionArguments.create();
                                        arguments.put(ExtensionArguments.EXTARG_RESOURCE_ACTION_EXTENSION_DATA, ExtensionArguments.ResourceActionExtensionData.forAuthorizationOfTicket(resourceGroupUUID));

                                        TicketManager.getManipulator().applyAction(ticketId, data, ReaStepTextVO.empty(), ActionManager.getInstance().get(5), arguments);
                                    }
                                }
                                break;
                            default:
                                // do nothing
                        }
                    }
                } catch (NumberFormatException e) {
                    // Reached when the trimmed reply is not an integer, e.g. "about 40" or an
                    // empty string; the raw reply is included in the log.
                    AIServerPlugin.LOGGER.info("Email for ticket " + ticketId + " was not able to be checked by the spam filter (GPT response: " + respText + ")");
                }
            });
        });
    }

    /**
     * Simple stub for logging the response of the AI, if needed.
     *
     * @param response the response
     */
    protected void logResponse( String response )
    {
    }

}
