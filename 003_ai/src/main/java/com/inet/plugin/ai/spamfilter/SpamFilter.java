/*
 * Listens to ticket events and asks an AI provider how likely the first incoming email of each
 * newly created ticket is to be spam. For each new ticket whose initial step came in by mail, the
 * HTML body text is extracted, wrapped in a fixed prompt with a configured context text, and sent
 * to the first registered provider or to the configured one. The answer arrives through a
 * callback, which parses a percentage and, from 60 upward, deletes the ticket, changes its
 * priority or hands it to a resource group, as the configured action says. Settings are read from
 * configuration on each event or answer, so changes apply to the next ticket.
 */
package com.inet.plugin.ai.spamfilter;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.TicketReaderForSystem;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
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
import com.inet.plugin.ai.core.AIChatClient;
import com.inet.plugin.ai.structure.AIProvider;
import com.inet.plugin.ai.structure.AIProviderRegistry;
import com.inet.plugin.ai.structure.SpamFilterStructureProvider;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;

/**
 * Optional AI spam filter hooked into ticket events to classify incoming mail.
 */
public class SpamFilter implements TicketEventListener {

    /**
     * Context text inserted verbatim into every prompt, between the instructions and the email.
     */
    private static final ConfigValue<String> contextConfig = new ConfigValue<>(
            SpamFilterStructureProvider.SPAM_PROMPT_KEY);

    /**
     * Name handed to findProvider; when empty or unset, the first registered provider is used.
     */
    private static final ConfigValue<String> providerConfig = new ConfigValue<>(new ConfigKey("spam.aiprovider"));

    /**
     * Checked at the start of every event; when false, no ticket is looked at.
     */
    private static final ConfigValue<Boolean> enabledConfig = new ConfigValue<>(
            SpamFilterStructureProvider.SPAM_ACTIVE_KEY);

    /**
     * One of the three message keys matched in the switch below; any other value leaves a detected
     * spam ticket untouched apart from the log line.
     */
    private static final ConfigValue<String> actionConfig = new ConfigValue<>(
            SpamFilterStructureProvider.SPAM_ACTION_KEY);

    private static final ConfigValue<Integer> resourceConfig = new ConfigValue<>(
            SpamFilterStructureProvider.SPAM_RESOURCE_ID_KEY);

    /**
     * Priority ID written into the ticket when the priority action runs.
     */
    private static final ConfigValue<Integer> priorityConfig = new ConfigValue<>(
            SpamFilterStructureProvider.SPAM_PRIORITY_ID_KEY);

    private final AIProviderRegistry providers;

    /**
     * Creates the spam filter listener.
     *
     * @param providers provider/config accessor
     */
    public SpamFilter(AIProviderRegistry providers) {
        super();
        this.providers = providers;
    }

    @Override
    public void handleEvent(TicketEvent ev) {
        if (!enabledConfig.get()) {
            return;
        }
        // This local list shadows the field, which is why the provider lookup below goes through
        // this.providers; the list only decides whether anything is configured and which provider
        // is the default.
        ArrayList<AIProvider> providers = this.providers.getProviders();
        if (providers.isEmpty()) {
            return;
        }

        List<ChangedTicketVO> tickets = ev.getChangedTickets();
        TicketReaderForSystem reader = TicketManager.getReaderForSystem();

        // Each changed ticket is handled on its own, and a return inside the lambda skips just
        // that ticket.
        tickets.forEach(vo -> {
            // Created means there was no previous state and there is a new one; updates to
            // existing tickets are ignored.
            boolean isTicketCreated = vo.getOldTicket() == null && vo.getNewTicket() != null;
            if (!isTicketCreated) {
                return;
            }
            int ticketID = vo.getTicketID();
            int initialRea = vo.getNewTicket().getInitialReaStepID();
            ReaStepVO step = reader.getReaStep(initialRea);
            // The initial step must carry an incoming-mail value; tickets opened any other way are
            // not checked.
            if (StringFunctions.isEmpty(step.getValue(ReaStepVO.FIELD_EMAIL_IN))) {
                return; // only handle mail
            }
            ReaStepTextVO text = reader.getReaStepText(initialRea);
            String body = text.getText();
            StringBuilder sb = new StringBuilder();
            try { // append the text within <body> tags, ignoring images,etc
                // The final true argument makes the parser ignore the charset declared in the
                // HTML. Text outside the body element is dropped, so head content such as a title
                // never reaches the prompt.
                new ParserDelegator().parse(new StringReader(body), new HTMLEditorKit.ParserCallback() {
                    private boolean inBody = false;

                    @Override
                    public void handleStartTag(HTML.Tag t, MutableAttributeSet a, int pos) {
                        if (t == HTML.Tag.BODY) {
                            inBody = true;
                        }
                    }

                    @Override
                    public void handleText(char[] data, int pos) {
                        if (inBody) {
                            // Separates text chunks with one space unless the collected text
                            // already ends in whitespace. Example:
                            // "<body><p>Hi</p><p>there</p></body>" yields "Hi there" rather than
                            // "Hithere".
                            if (sb.length() > 0 && !Character.isWhitespace(sb.charAt(sb.length() - 1))) sb.append(' ');
                            sb.append(data);
                        }
                    }

                    @Override
                    public void handleEndTag(HTML.Tag t, int pos) {
                        if (t == HTML.Tag.BODY) {
                            inBody = false;
                        }
                    }
                }, true);
            } catch (IOException e1) {
                // A read failure is only logged; whatever text was gathered until then is still
                // used.
                AIServerPlugin.LOGGER.error(e1);
            }
            if (sb.toString().isBlank()) {
                // The placeholder keeps the prompt from ending with nothing after the separator
                // line when the body had no text.
                sb.append("<empty email>");
            }
            // run the GPT prompt:
            AIProvider provider = providers.get(0);

            // A configured name overrides the default; if findProvider rejects it with
            // IllegalStateException, the message is logged and this ticket gets no check at all.
            String handlerName = providerConfig.get();
            if (handlerName != null && !handlerName.isEmpty()) {
                try {
                    provider = this.providers.findProvider(handlerName);
                } catch (IllegalStateException e) {
                    AIServerPlugin.LOGGER.error(e.getMessage());
                    return;
                }
            }

            // Created for every ticket; the answer for it arrives through the callback below.
            AIChatClient client = AIChatClient.forProvider(provider);
            // The reply format asked for here is what the parsing in the callback expects: a bare
            // number, possibly with one trailing symbol.
            String prompt = "\"Give me the percentage of how probable you think this text is from a spam email,"
                    + "from 0% (definitely not spam) to 100% (definitely spam)."
                    + " Respond with ONLY the number. Example responses would be '5', '85', or '50'. Note: \n\n"
                    + "I will first provide some background information on our context and what emails we'd expect to"
                    + " see. Emails that seem to be cold-calling sales emails are likely spam, for example."
                    + " Here's our context (possibly in German): " + contextConfig.get()
                    + "Here is the email you are to categorize:\n---------\n"
                    + sb.toString();

            client.query(prompt, r -> {
                if (r.getError() != null) {
                    // The hook receives the error before it is logged, so a subclass sees failures
                    // as text starting with "ERROR: ".
                    onResponse("ERROR: " + r.getError()); // run code for handling GPT error
                    AIServerPlugin.LOGGER.error("spam filter got error: " + r.getError());
                } else {
                    String answer = r.getText();
                    try {
                        // The hook gets the raw answer, before trimming and before any trailing
                        // character is cut.
                        onResponse(answer);
                        answer = answer.trim();
                        // Strips only one trailing character. "85%" becomes 85, while "85%." fails
                        // to parse and ends in the NumberFormatException branch.
                        if (answer.endsWith("%") || answer.endsWith(".") || answer.endsWith("!")) {
                            answer = answer.substring(0, answer.length() - 1); // cut off ending mistakes
                        }
                        Integer percentage = Integer.valueOf(answer);
                        // The threshold is inclusive: "60" counts as spam, "59" does not.
                        if (percentage >= 60) {
                            AIServerPlugin.LOGGER.info(
                                    "Email for ticket " + ticketID + " was detected as spam (probability " + percentage
                                            + "%)");
                            // here is where we run the spam filter: use config flag to choose delete ticket,
                            // set priority, or escalate to another team.

                            String action = actionConfig.get();
                            // The ticket actions run under a privileged account scope, closed by
                            // try-with-resources when the switch ends or throws.
                            try (UserAccountScope scope = UserAccountScope.createPrivileged()) {
                                // The ticket is read again when the answer is handled; a ticket
                                // that no longer exists raises IllegalArgumentException, which the
                                // NumberFormatException handler below does not catch.
                                TicketVO frshTicket = TicketManager.getReaderForSystem().getTicket(ticketID);
                                if (frshTicket == null) {
                                    throw new IllegalArgumentException(
                                            AIServerPlugin.MSG.getMsg("spam.TicketNotFound"));
                                }
                                switch (action) {
                                    case "chatgpt.spamfilterprompt.delete":
                                        // The delete carries a reason text with the percentage,
                                        // such as "SPAM: 85% " followed by the localized
                                        // probable-spam message.
                                        TicketManager.getManipulator().deleteTicket(ticketID, ReaStepTextVO.of(
                                                "SPAM: " + percentage + "% " + AIServerPlugin.MSG.getMsg("spam.probable"),
                                                false),
                                                ExtensionArguments.create());
                                        break;
                                    case "chatgpt.spamfilterprompt.priority":
                                        MutableTicketData newTicket = new MutableTicketData();
                                        // Only the priority field is set in the change set, so the
                                        // rest of the ticket data stays as it is.
                                        newTicket.put(Tickets.FIELD_PRIORITY_ID, priorityConfig.get());
                                        TicketManager.getManipulator().updateTicketData(ticketID, newTicket);
                                        break;
                                    case "chatgpt.spamfilterprompt.resource":
                                        // If the configured ID has no matching resource group, the
                                        // resource action does nothing.
                                        GUID resourceID = HDUsersAndGroups.getResourceGroupUUID(resourceConfig.get());
                                        if (resourceID != null) {
                                            // A dispatched ticket is escalated to the group with
                                            // the spam reason text; an undispatched one instead
                                            // gets the action stored under ID 5, with resource
                                            // data that authorizes the ticket for that group.
                                            if (frshTicket.isDispatched()) {
                                                TicketManager.getManipulator().escalateTicket(ticketID, resourceID,
                                                        ReaStepTextVO.of("SPAM: " + percentage + "% "
                                                                + AIServerPlugin.MSG.getMsg("spam.probable"), false),
                                                        false);
                                            } else {
                                                MutableReaStepData data = new MutableReaStepData();
                                                data.put(ReaStepVO.FIELD_PROCESSING_TIME,
                                                        ProcessingTime.of(System.currentTimeMillis()));
                                                ExtensionArguments extensionArgs = ExtensionArguments.create();
                                                extensionArgs.put(
                                                        ExtensionArguments.EXTARG_RESOURCE_ACTION_EXTENSION_DATA,
                                                        ExtensionArguments.ResourceActionExtensionData
                                                                .forAuthorizationOfTicket(resourceID));

                                                TicketManager.getManipulator().applyAction(ticketID, data,
                                                        ReaStepTextVO.empty(),
                                                        (ActionVO)ActionManager.getInstance().get(5),
                                                        extensionArgs);
                                            }
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                        } else {
                            AIServerPlugin.LOGGER.info(
                                    "Email for ticket " + ticketID + " was detected as NOT spam (probability "
                                            + percentage + "%)");
                        }
                    } catch (NumberFormatException e) {
                        // Reached when the trimmed and possibly cut answer is not a plain integer,
                        // such as "about 85"; the logged text is that processed answer, not the
                        // raw one.
                        AIServerPlugin.LOGGER.info("Email for ticket " + ticketID
                                + " was not able to be checked by the spam filter (GPT response: " + answer + ")");
                    }
                }
            });

        });
    }

    /**
     * Called with each raw AI answer, or with "ERROR: ..." if the query failed.
     * Does nothing by default.
     *
     * @param answer raw answer text or error text
     */
    protected void onResponse(String answer) {
    }
}
