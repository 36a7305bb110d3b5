/*
 * Listens to ticket events and checks each newly created ticket whose initial step came from an
 * email. It extracts the text of the email HTML body and asks the completion client how likely the
 * mail is spam. When the reply is 60 or more, it applies the configured action: delete the ticket,
 * set a priority, or hand the ticket to a resource group. Settings are read through ConfigValue
 * fields on every event. The reply is handled later in the ask callback, which reads the ticket
 * again inside a privileged account scope before changing it. Every reply or error is also passed
 * to the logResponse hook.
 */
package com.inet.plugin.chatgpt.spamfilter;

import com.inet.config.ConfigValue;
import com.inet.helpdesk.core.HDLogger;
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
import com.inet.plugin.chatgpt.ChatGPTServerPlugin;
import com.inet.plugin.chatgpt.communicator.CompletionClient;
import com.inet.plugin.chatgpt.structure.SpamFilterStructureProvider;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.io.IOException;
import java.io.StringReader;
import java.util.List;

import javax.annotation.Nonnull;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML.Tag;
import javax.swing.text.html.HTMLEditorKit.ParserCallback;
import javax.swing.text.html.parser.ParserDelegator;

public class SpamFilter implements TicketEventListener {

    /**
     * Static ConfigValues backed by the keys that SpamFilterStructureProvider declares. get() is
     * called when an event is handled, so changed settings affect the next events.
     */
    private static final ConfigValue<String> prompt = new ConfigValue<>(SpamFilterStructureProvider.spamFilterPrompt);
    private static final ConfigValue<Boolean> enabled = new ConfigValue<>(SpamFilterStructureProvider.spamFilterActive);
    private static final ConfigValue<String> action = new ConfigValue<>(SpamFilterStructureProvider.spamFilterAction);
    private static final ConfigValue<Integer> resourceId = new ConfigValue<>(SpamFilterStructureProvider.resourceIdSetting);
    private static final ConfigValue<Integer> priorityId = new ConfigValue<>(SpamFilterStructureProvider.priorityIdSetting);

    @Nonnull
    private final CompletionClient communicator;

    public SpamFilter( @Nonnull CompletionClient communicator ) {
        this.communicator = communicator;
    }

    @Override
    public void handleEvent(TicketEvent event) {
        // When the filter is switched off, the whole event is ignored, including every ticket in
        // it.
        if (!enabled.get()) {
            return;
        }
        List<ChangedTicketVO> changedTickets = event.getChangedTickets();

        final TicketReaderForSystem reader = TicketManager.getReaderForSystem();
        changedTickets.forEach((changedTicket)-> {
            // A ticket counts as created only when it has no old state and does have a new state.
            // Updates and deletions return early from this lambda.
            final boolean isCreate = (changedTicket.getOldTicket() == null && changedTicket.getNewTicket() != null);
            if (!isCreate) {
                // only run on create event
                return;
            }

            int ticketID = changedTicket.getTicketID();
            // The initial step is the one that holds the content the ticket was created from.
            int reaStepID = changedTicket.getNewTicket().getInitialReaStepID();
            ReaStepVO rea = reader.getReaStep(reaStepID);
            // Steps with an empty incoming-email field are skipped, because there is no mail text
            // to classify.
            if (StringFunctions.isEmpty(rea.getValue(ReaStepVO.FIELD_EMAIL_IN))) {
                // it's not an email, so we can't check it
                return;
            }

            ReaStepTextVO reaStepText = reader.getReaStepText(reaStepID);
            String emailHtml = reaStepText.getText();
            // Filled by the parser callback below and read after parse returns.
            StringBuilder testable = new StringBuilder();

            try {
                ParserDelegator delegator = new ParserDelegator();
                // collects only the text inside the body tag
                final ParserCallback pc = new ParserCallback() {

                    // Text is collected only between a BODY start tag and its end tag. Text in
                    // head elements such as title is ignored.
                    private boolean inBody = false;

                    @Override
                    public void handleStartTag(Tag t, MutableAttributeSet attributes, int pos) {
                        if (t == Tag.BODY) {
                            inBody = true;
                        }
                    }

                    @Override
                    public void handleText(char[] data, int pos) {
                        if (inBody) {
                            // Puts one space between text chunks unless the collected text already
                            // ends in whitespace. For example, "Hello" then "World" becomes "Hello
                            // World" rather than "HelloWorld".
                            if (testable.length() > 0 && !Character.isWhitespace(testable.charAt(testable.length() - 1))) testable.append(' ');
                            testable.append(data);
                        }
                    }

                    @Override
                    public void handleEndTag(Tag t, int pos) {
                        if (t == Tag.BODY) {
                            inBody = false;
                        }
                    }
                };

                // The third argument tells the Swing parser to ignore any charset declaration in
                // the HTML, since the text is already a String.
                delegator.parse(new StringReader(emailHtml), pc, true);
            } catch (IOException e) {
                // On an IOException the error is logged and whatever text was collected so far is
                // still sent.
                HDLogger.error(e);
            }

            // A body with no text, or only whitespace, is replaced by a placeholder, so the prompt
            // still ends with something to classify.
            if (testable.toString().isBlank()) {
                testable.append("<empty email>");
            }

            // The prompt is built from fixed instructions, then the configured context text, then
            // a separator line and the extracted email text.
            String enhancedPrompt = "\"Give me the percentage of how probable you think this text is from a spam email,"
                    + "from 0% (definitely not spam) to 100% (definitely spam). "
                    + "Respond with ONLY the number. Example responses would be '5', '85', or '50'. "
                    + "Note: \n"
                    + "\n"
                    + "I will first provide some background information on our context and what emails we'd expect "
                    + "to see. Emails that seem to be cold-calling sales emails are likely spam, for example. "
                    + "Here's our context (possibly in German): "
                    + prompt.get()
                    + "Here is the email you are to categorize:\n"
                    + "---------\n"
                    + testable.toString();

            // The callback may run later and on another thread. It uses ticketID captured from
            // this iteration.
            communicator.ask(enhancedPrompt, (reply)-> {
                if (reply.getError() != null) {
                    // Errors also reach logResponse, prefixed with "ERROR: ", so a subclass sees
                    // every outcome.
                    logResponse("ERROR: " + reply.getError());
                    HDLogger.error("spam filter got error: " + reply.getError());
                } else {
                    String replyText = reply.getAnswer();
                    try {
                        logResponse(replyText);

                        // Trims the reply and strips one trailing '%', '.' or '!', so ' 85%'
                        // becomes 85. Replies like '85 %' or words fall through to the
                        // NumberFormatException branch.
                        replyText = replyText.trim();
                        if (replyText.endsWith("%") || replyText.endsWith(".") || replyText.endsWith("!")) {
                            replyText = replyText.substring(0, replyText.length() - 1);
                        }
                        // Integer.valueOf throws NumberFormatException for any reply that is not a
                        // plain integer, and the catch below handles it. Values below 0 or above
                        // 100 are accepted as they are. For example, "72." becomes 72 and is
                        // flagged, while "maybe 40" goes to the catch.
                        final Integer probability = Integer.valueOf(replyText);
                        // if it is at least 60% probable, we should flag as spam
                        if (probability >= 60) {
                            // The threshold includes 60: a reply of 60 is treated as spam, a reply
                            // of 59 is not.
                            HDLogger.info("Email for ticket " + ticketID + " was detected as spam (probability " + probability + "%)");

                            final String spamAction = action.get();
                            // The ticket changes below run inside a privileged account scope,
                            // which try-with-resources closes when the switch ends.
                            try (UserAccountScope scope = UserAccountScope.createPrivileged()) {

                                // The ticket is read again because it may have been deleted since
                                // the event. A missing ticket throws IllegalArgumentException,
                                // which the NumberFormatException catch does not handle.
                                TicketVO ticketVO = TicketManager.getReaderForSystem().getTicket(ticketID);
                                if (ticketVO == null) {
                                    throw new IllegalArgumentException(ChatGPTServerPlugin.MSG.getMsg("spam.TicketNotFound"));
                                }

                                // The case strings match the option keys offered in
                                // SpamFilterStructureProvider. Any other stored value falls to
                                // default and changes nothing.
                                switch (spamAction) {
                                    case "chatgpt.spamfilterprompt.delete": {  // delete
                                        // Deletes the ticket with a step text such as "SPAM: 85% "
                                        // followed by the localized note.
                                        TicketManager.getManipulator().deleteTicket(ticketID, ReaStepTextVO.of("SPAM: " + probability + "% " + ChatGPTServerPlugin.MSG.getMsg("spam.probable"), false), ExtensionArguments.create());
                                        break;
                                    }
                                    case "chatgpt.spamfilterprompt.priority":  {
                                        MutableTicketData ticketData = new MutableTicketData();
                                        // Sets the ticket's priority field to the configured
                                        // priority id, whose default is 0.
                                        ticketData.put(Tickets.FIELD_PRIORITY_ID, priorityId.get());
                                        TicketManager.getManipulator().updateTicketData(ticketID, ticketData);
                                        break;
                                    }
                                    // resource
                                    case "chatgpt.spamfilterprompt.resource": {
                                        // If the configured resource id maps to no group, this
                                        // case does nothing and logs nothing.
                                        GUID resourceGroupUUID = HDUsersAndGroups.getResourceGroupUUID(resourceId.get());
                                        if(resourceGroupUUID != null) {
                                            // A ticket that is already dispatched is escalated to
                                            // the group with the spam note. Otherwise, action 5 is
                                            // applied with authorization data for the group and
                                            // the current time as processing time.
                                            if (ticketVO.isDispatched()) {
                                                TicketManager.getManipulator().escalateTicket(ticketID, resourceGroupUUID, ReaStepTextVO.of("SPAM: " + probability + "% " + ChatGPTServerPlugin.MSG.getMsg("spam.probable"), false), false);
                                            } else {
                                                MutableReaStepData additionalData = new MutableReaStepData();
                                                additionalData.put(ReaStepVO.FIELD_PROCESSING_TIME, ProcessingTime.of(System.currentTimeMillis()));
                                                ExtensionArguments extensionArguments = ExtensionArguments.create();
                                                extensionArguments.put(ExtensionArguments.EXTARG_RESOURCE_ACTION_EXTENSION_DATA, ExtensionArguments.ResourceActionExtensionData.forAuthorizationOfTicket(resourceGroupUUID));
                                                TicketManager.getManipulator().applyAction(ticketID, additionalData, ReaStepTextVO.empty(), ActionManager.getInstance().get(5), extensionArguments);
                                            }
                                        }
                                        break;
                                    }
                                    default:
                                        break;
                                }
                            }

                        } else {
                            HDLogger.info("Email for ticket " + ticketID + " was detected as NOT spam (probability " + probability + "%)");
                        }
                    } catch (NumberFormatException exception) {
                        // replyText has already been trimmed, and possibly stripped of its last
                        // character, so the logged text can differ slightly from the raw reply.
                        HDLogger.info("Email for ticket " + ticketID + " was not able to be checked by the spam filter (GPT response: " + replyText + ")");
                    }
                }
            });
        });
    }

    /**
     * Hook to log the completion reply; does nothing by default.
     *
     * @param response the gpt response to the mail request
     */
    protected void logResponse(String response) {

    }
}
