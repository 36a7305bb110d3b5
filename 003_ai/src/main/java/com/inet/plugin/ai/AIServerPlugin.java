/*
 * Plugs AI features into the server: AI provider types and their configuration structure are
 * registered unconditionally, then each optional plugin that is loaded gets its matching
 * integration (chat bot, report function, task planner job and templates, spam filter, event log,
 * UI script and style, theme sprites). A single ConfigProviderRegistry created in
 * registerExtension is handed to every component that queries a provider, so they all share it.
 * The three register...Template methods each build one task definition from a trigger, an AI query
 * job and one result action. They are called only from inside plugin-availability callbacks. init
 * adds a configuration migrator and, with helpdesk present, two KeyedConfigChangeListener
 * instances that write event log entries when spam filter settings change.
 */
package com.inet.plugin.ai;

import com.inet.classloader.I18nMessages;
import com.inet.config.ConfigurationChangeEvent;
import com.inet.config.ConfigurationChangeListener;
import com.inet.config.ConfigurationManager;
import com.inet.config.ConfigurationModificationEvent;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.cowork.api.CoWorkMessageListener;
import com.inet.cowork.api.commands.CoWorkCommandHandler;
import com.inet.cowork.api.commands.CoWorkCommandProvider;
import com.inet.file.CombinedFileDescription;
import com.inet.file.FileCombiner;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.TicketEventListener;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.permissions.Permission;
import com.inet.plugin.Executable;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.ai.coworkbot.CoWorkBotCommands;
import com.inet.plugin.ai.coworkbot.CoWorkBotConfigStructure;
import com.inet.plugin.ai.coworkbot.CoWorkBotMessageListener;
import com.inet.plugin.ai.logging.GptEventLogDescription;
import com.inet.plugin.ai.logging.GptEventLogType;
import com.inet.plugin.ai.migrators.GptConfigMigrator;
import com.inet.plugin.ai.migrators.TaskPlannerActionMigratorSetupStep;
import com.inet.plugin.ai.reporting.AIUserDefinedFunction;
import com.inet.plugin.ai.spamfilter.SpamFilter;
import com.inet.plugin.ai.structure.AIProviderStructure;
import com.inet.plugin.ai.structure.ConfigProviderRegistry;
import com.inet.plugin.ai.structure.GptProvider;
import com.inet.plugin.ai.structure.LlamaCppProvider;
import com.inet.plugin.ai.structure.OllamaProvider;
import com.inet.plugin.ai.structure.ProviderType;
import com.inet.plugin.ai.structure.SpamFilterStructureProvider;
import com.inet.plugin.ai.taskplanner.action.categorizeaction.CategorizeActionFactory;
import com.inet.plugin.ai.taskplanner.job.gptjob.AIQueryJobFactory;
import com.inet.plugin.help.ConfigHelpProvider;
import com.inet.plugin.help.HelpProviderImpl;
import com.inet.report.formula.UserDefinedFunction;
import com.inet.setupwizard.api.SetupStep;
import com.inet.shared.plugins.theme.server.ThemeResource;
import com.inet.shared.statistics.eventlog.EventLogDescription;
import com.inet.taskplanner.server.api.TaskDefinition;
import com.inet.taskplanner.server.api.action.ResultActionDefinition;
import com.inet.taskplanner.server.api.action.ResultActionFactory;
import com.inet.taskplanner.server.api.job.JobDefinition;
import com.inet.taskplanner.server.api.job.JobFactory;
import com.inet.taskplanner.server.api.template.TaskTemplateDefinition;
import com.inet.taskplanner.server.api.template.TaskTemplateDefinitionImpl;
import com.inet.taskplanner.server.api.trigger.TriggerDefinition;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.annotation.Nonnull;

@PluginInfo( id="ai", group="communication;taskplanner", optionalDependencies="cowork;taskplanner;taskplanner.helpdesk;reporting;helpdesk;statistics;theme;remotegui;setupwizard", version = "24.4.213", icon="com/inet/plugin/ai/pluginai_48.png", flags="designer")
public class AIServerPlugin implements ServerPlugin
{

    /**
     * Message bundle used both for the task template names and descriptions and, through
     * addMessages, for the text shipped with the provider configuration script.
     */
    public static final I18nMessages MSG = new I18nMessages("com.inet.plugin.ai.structure.i18n.ConfigStructure", AIServerPlugin.class); //$NON-NLS-1$
    public static final Logger LOGGER= LogManager.getLogger("AI"); //$NON-NLS-1$

    /**
     * Adds two help providers with empty anonymous subclass bodies, each keyed by the same string
     * it is created with; the task planner permission is looked up or created by name rather than
     * taken from a constant.
     */
    @Override
    public void registerHelp( HelpProviderContainer container )
    {
        container.add( new ConfigHelpProvider( "configuration", 9548, Permission.CONFIGURATION ) {
        }, "configuration" );
        container.add( new HelpProviderImpl( "taskplanner", 9547, Permission.valueOfExistingOrCreate( "taskplanner" ) ) {
        }, "taskplanner" );

    }

    /**
     * Provider types and the AI configuration structure are registered first and unconditionally;
     * every other registration is wrapped in runIfPluginLoaded, so nothing here requires an
     * optional plugin to be present.
     */
    @Override
    @SuppressWarnings({"PMD.CloseResource", "PMD.DoNotConstructWhileHoldingLockException"})
    public void registerExtension( ServerPluginManager spm )
    {
        // One registry instance is shared by the bot commands, bot listener, report function,
        // query job factory, categorize action factory and spam filter, so all six work from the
        // same providers.
        ConfigProviderRegistry registry = new ConfigProviderRegistry();
        spm.register( ConfigStructureProvider.class, new AIProviderStructure() );
        spm.register( ProviderType.class, new GptProvider() );
        spm.register( ProviderType.class, new OllamaProvider() );
        spm.register( ProviderType.class, new LlamaCppProvider() );

        spm.runIfPluginLoaded( "cowork", () -> new Executable() {
            @Override
            public void execute()
            {
                spm.register( ConfigStructureProvider.class, new CoWorkBotConfigStructure() );
                // The same commands object is registered under both the handler and the provider
                // interface, so handling and listing of commands come from one instance.
                CoWorkBotCommands commands = new CoWorkBotCommands(registry);
                spm.register( CoWorkCommandHandler.class, commands );
                spm.register( CoWorkCommandProvider.class, commands );
                spm.register( CoWorkMessageListener.class, new CoWorkBotMessageListener(registry) );

                // Nested check: the daily message template uses a task planner task with a cowork
                // message result, so it is registered only when both cowork and taskplanner are
                // loaded.
                spm.runIfPluginLoaded("taskplanner", ()->new Executable()
                {
                    @Override
                    public void execute()
                    {
                        registerDailyMessageTemplate(spm);
                    }

                });
            }
        } );

        // The report formula function gets the shared registry, so formulas use the same providers
        // as the rest of the plugin.
        spm.runIfPluginLoaded( "reporting", () -> new Executable() {
            @Override
            public void execute()
            {
                spm.register( UserDefinedFunction.class, new AIUserDefinedFunction(registry) );
            }
        } );

        spm.runIfPluginLoaded( "taskplanner", () -> new Executable() {
            @Override
            public void execute()
            {
                spm.register( JobFactory.class, new AIQueryJobFactory(registry) );
                spm.register( SetupStep.class, new TaskPlannerActionMigratorSetupStep() );

            }
        } );
        // Categorizing and translating templates are registered here, not in the plain taskplanner
        // block, because both work on tickets through ticket id tokens and ticket result actions.
        spm.runIfPluginLoaded( "taskplanner.helpdesk", () -> new Executable() {
            @Override
            public void execute()
            {
                spm.register( ResultActionFactory.class, new CategorizeActionFactory(registry) );
                registerCategorizingTemplate(spm);
                registerTranslatingTemplate(spm);
            }
        } );

        // The spam filter reacts to ticket events, so its settings structure and ticket listener
        // are registered only with helpdesk.
        spm.runIfPluginLoaded( "helpdesk", () -> new Executable() {
            @Override
            public void execute()
            {
                spm.register( ConfigStructureProvider.class, new SpamFilterStructureProvider() );
                spm.register( TicketEventListener.class, new SpamFilter(registry) );
            }
        } );

        spm.runIfPluginLoaded( "statistics", () -> new Executable() {
            @Override
            public void execute()
            {
                spm.register( EventLogDescription.class, new GptEventLogDescription());
            }
        } );

        spm.runIfPluginLoaded( "remotegui", () -> new Executable() {
            @Override
            public void execute()
            {
                // The stylesheet is added to the remote GUI's combined default theme file, and the
                // config script together with the message bundle goes into configAppExtras.js.
                FileCombiner.CombinedFile file = new FileCombiner.CombinedFile( "text/css" ); //$NON-NLS-1$
                file.add( getClass(), "/com/inet/plugin/ai/css/gptdefault.css" ); //$NON-NLS-1$
                spm.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", 147, "defaulttheme.css", file ) );

                // The script content type names a charset, so the appended messages are served as
                // UTF-8 text.
                FileCombiner.CombinedFile file1 = new FileCombiner.CombinedFile("application/x-javascript; charset=utf-8");
                file1.add(getClass(),"/com/inet/plugin/ai/structure/js/aiprovider_config.js");
                file1.addMessages( MSG );
                spm.register(CombinedFileDescription.class, new CombinedFileDescription("remotegui", 1001, "configAppExtras.js", file1));
            }
        } );

        spm.runIfPluginLoaded( "theme", () -> new Executable() {
            @Override
            public void execute()
            {
                // The sprite sheet is looked up by an absolute classpath path, so the anonymous
                // class returned by getClass() does not change where it is found.
                spm.register( ThemeResource.class, new ThemeResource( "remotegui", getClass().getResource( "/com/inet/plugin/ai/css/gpt-sprites.less" ) ) ); //$NON-NLS-1$
            }
        } );

    }

    /**
     * Builds a task that, on the configured helpdesk trigger, sends the ticket's inquiry text to
     * the AI and writes the reply into the ticket category field, then registers it as a template
     * named from MSG.
     */
    protected void registerCategorizingTemplate(ServerPluginManager manager){
        TaskDefinition categorizeTemplateDef = new TaskDefinition( "_gptcategorizingtemplate" );

        // Triggers = only when the filter isn't active
        Map<String, String> trigConfig = new HashMap<>();
        trigConfig.put("FilterType", "FilterTypeNone"); //$NON-NLS-1$ //$NON-NLS-2$
        trigConfig.put("dispatchedFilterKey", "dispatchedFilter.any"); //$NON-NLS-1$ //$NON-NLS-2$
        TriggerDefinition triggerDefinition = new TriggerDefinition( "taskplanner.helpdesk", trigConfig ); //$NON-NLS-1$
        categorizeTemplateDef.addTrigger(triggerDefinition);

        // Job: We query the AI
        String job = "AIJob";
        // PROPERTY_REQUEST holds the prompt; the {ticket.inquirytext} token inside it is stored as
        // literal text here.
        String prop_Req = "PROPERTY_REQUEST";
        Map<String, String> jobConfig = new HashMap<>();
        // The prompt insists on one bare word because the response token is put unchanged into the
        // Category setting below, so any extra words or punctuation in the reply would become part
        // of the category value.
        jobConfig.put( prop_Req, "(This will be English since AI tends to be a bit better with English input.) Read the text that I give you underneath, and categorize it as follows:\n" +
                "\n" +
                "Having to do with a printer, category \"Drucker\"\n" +
                "Having to do with Microsoft, category \"Microsoft\"\n" +
                "Having to do with networking, category \"Netzwerk\"\n" +
                "If you cannot find a good category, pick \"Sonstiges\"\n" +
                "\n" +
                "NOTE: ONLY REPLY WITH THE ONE WORD OF THE CATEGORY. DO NOT INCLUDE PUNCTUATION. DO NOT EXPLAIN ANYTHING.\n" +
                "\n" +
                "Here is the text I want you to categorize:\n" +
                "\n" +
                "{ticket.inquirytext}" );
        JobDefinition queryAIJob = new JobDefinition( job, jobConfig );
        categorizeTemplateDef.addJob(queryAIJob);

        // Result Action: We set the category
        String resultAction = "result.setticketfield";
        Map<String, String> resultActionConfig = new HashMap<>();
        // The braced ticket id token and the bracketed response token are stored verbatim;
        // fieldToChange selects which ticket field is set and the Category key carries its new
        // value.
        resultActionConfig.put("Ticket ID", "{Ticket ID}");
        resultActionConfig.put("fieldToChange", "FilterTypeCategory");
        resultActionConfig.put("Category", "[aiquery.response]");

        ResultActionDefinition resultActionDefinition = new ResultActionDefinition(resultAction, resultActionConfig);

        categorizeTemplateDef.addResultAction(resultActionDefinition);

        //nothing to clean up afterwards
        List<ResultActionDefinition> cleanupActions = new ArrayList<>(  );

        // The template id matches the task definition id; MSG supplies the localized name and
        // description under the given keys.
        TaskTemplateDefinitionImpl template = new TaskTemplateDefinitionImpl( "_gptcategorizingtemplate", MSG, "Template.Categorizing", "Template.Categorizing.desc", categorizeTemplateDef, cleanupActions);
        manager.register(TaskTemplateDefinition.class, template);
    }

    /**
     * Builds a task that runs on each received helpdesk email, asks the AI to translate the
     * action's step text between German and English, and applies a ticket action carrying the
     * translation.
     */
    protected void registerTranslatingTemplate(ServerPluginManager manager){
        TaskDefinition translator = new TaskDefinition( "_gpttranslatingtemplate" );

        //Trigger: We trigger every time an email is received
        String trig = "trigger.helpdesk.emailreceived";
        Map<String, String> trigConfig = new HashMap<>();
        trigConfig.put("FilterType", "FilterTypeNone"); //$NON-NLS-1$ //$NON-NLS-2$
        TriggerDefinition triggerDefinition = new TriggerDefinition( trig, trigConfig ); //$NON-NLS-1$
        translator.addTrigger(triggerDefinition);

        // Job: We query the AI
        String job = "AIJob";
        String prop_Req = "PROPERTY_REQUEST";
        Map<String, String> jobConfig = new HashMap<>();
        // Triple quotes delimit the step text so its content is kept apart from the instructions
        // above it.
        jobConfig.put(prop_Req, "Translate the following text for me into English if it is in German, and into German if it is in English.\n" +
                "Do NOT add any explanations of your own.\n" +
                "ONLY REPLY WITH THE TRANSLATED TEXT.\n" +
                "---\n" +
                "This is the text to translate:\n" +
                "\n" +
                "\"\"\"\n" +
                "{action.steptext}\n" +
                "\"\"\"");
        JobDefinition queryAIJob = new JobDefinition( job, jobConfig );
        translator.addJob(queryAIJob);

        // Result Action: We reply to the ticket with the ChatGPT-message
        String resultAction = "result.applyactiontoticket";
        Map<String, String> resultActionConfig = new HashMap<>();
        resultActionConfig.put("Ticket ID", "{Ticket ID}");
        // The action to apply is given both as an id and, under the .display key, as its display
        // text.
        resultActionConfig.put("PROPERTY_ACTION_TO_APPLY", "1");
        resultActionConfig.put("PROPERTY_ACTION_TO_APPLY.display", "Bearbeiten");
        // The reply is posted as the action message behind a label line and one blank line.
        resultActionConfig.put("prop_message", "(ChatGPT)\n\n[aiquery.response]");

        ResultActionDefinition resultActionDefinition = new ResultActionDefinition(resultAction, resultActionConfig);

        translator.addResultAction(resultActionDefinition);

        //nothing to clean up afterwards
        List<ResultActionDefinition> cleanupActions = new ArrayList<>();

        TaskTemplateDefinitionImpl template = new TaskTemplateDefinitionImpl( "_gpttranslatingtemplate", MSG, "Template.Translating", "Template.Translating.desc", translator, cleanupActions);
        manager.register(TaskTemplateDefinition.class, template);
    }

    /**
     * Builds a task that runs on the given cron expression, asks the AI for a greeting with a fact
     * of the day, and posts the reply as a CoWork message.
     */
    protected void registerDailyMessageTemplate(ServerPluginManager manager)
    {
        TaskDefinition task = new TaskDefinition( "_gptdailymessagetemplate" );

        // Trigger: In the morning
        String trig = "trigger.cron";
        Map<String, String> trigConfig = new HashMap<>();
        // The expression is passed unchanged to the cron trigger, which decides what schedule it
        // stands for.
        trigConfig.put("trigger.cron.expression", "0 8 * * ? *"); //$NON-NLS-1$
        TriggerDefinition triggerDefinition = new TriggerDefinition( trig, trigConfig ); //$NON-NLS-1$
        task.addTrigger(triggerDefinition);

        // Job: We query the AI
        String job = "AIJob";
        String prop_Req = "PROPERTY_REQUEST";
        Map<String, String> jobConfig = new HashMap<>();
        jobConfig.put(prop_Req, "Pick a random letter from A to Z. Give me an interesting fact about a topic which begins with this letter. Title it \"Interesting Fact of the Day\" and begin with the statement \"Good morning everyone!\"");
        JobDefinition queryAIJob = new JobDefinition( job, jobConfig );
        task.addJob(queryAIJob);

        // Result Action: We send a message to CoWork
        String resultAction = "result.cowork.message";
        Map<String, String> resultActionConfig = new HashMap<>();
        // The whole AI reply becomes the chat message, with nothing added.
        resultActionConfig.put("message", "[aiquery.response]");

        ResultActionDefinition resultActionDefinition = new ResultActionDefinition(resultAction, resultActionConfig);

        task.addResultAction(resultActionDefinition);

        //nothing to clean up afterwards
        List<ResultActionDefinition> cleanupActions = new ArrayList<>();

        TaskTemplateDefinitionImpl template = new TaskTemplateDefinitionImpl( "_gptdailymessagetemplate", MSG, "Template.DailyMessage", "Template.DailyMessage.desc", task, cleanupActions);
        manager.register(TaskTemplateDefinition.class, template);
    }

    /**
     * The migrator is added whether or not helpdesk is present; the spam filter listeners are
     * added only with helpdesk, matching where the spam filter structure is registered.
     */
    @Override
    public void init( ServerPluginManager spm )
    {
        ConfigurationManager.getInstance().addConfigurationMigrator(new GptConfigMigrator());
        spm.runIfPluginLoaded( "helpdesk", () -> new Executable() {
            @Override
            public void execute() {
                // Any change to the spam prompt is logged with the new value and the account that
                // is current when the change event arrives.
                ConfigurationManager.getInstance().addConfigurationChangeListener(new KeyedConfigChangeListener(SpamFilterStructureProvider.SPAM_PROMPT_KEY.getKey(),
                        (val) -> GptEventLogType.ChangedSpamFilter.log(UserManager.getInstance().getCurrentUserAccount(), val, null)));
                ConfigurationManager.getInstance().addConfigurationChangeListener(new KeyedConfigChangeListener(SpamFilterStructureProvider.SPAM_ACTIVE_KEY.getKey(),
                        (val) -> {
                            // Only the exact lowercase string true counts as activation; "TRUE",
                            // an empty string, null or any other value is logged as deactivation.
                            if("true".equals(val)) GptEventLogType.ActivatedSpamFilter.log(UserManager.getInstance().getCurrentUserAccount(), val, null);
                            else GptEventLogType.DeactivatedSpamFilter.log(UserManager.getInstance().getCurrentUserAccount(), val, null);
                        }));
            }
        } );
    }

    /**
     * Calls the callback with the new value whenever the given key is changed in a configuration update.
     */
    static class KeyedConfigChangeListener implements ConfigurationChangeListener
    {
        private final String key;
        private final Consumer<String> callback;

        /**
         * The key must be the exact configuration key string that appears in the event's changed
         * keys, since the match below uses contains.
         */
        KeyedConfigChangeListener(@Nonnull String key, @Nonnull Consumer<String> callback)
        {
            this.key = key;
            this.callback = callback;
        }

        /**
         * Only events whose type is 2 are handled; the short-circuit && means the cast to
         * ConfigurationModificationEvent is reached only after that check passes. The callback
         * runs once per matching event, with the value read from the changed configuration, even
         * if other keys changed in the same event.
         */
        @Override
        public void configurationChanged(ConfigurationChangeEvent event)
        {
            if (event.getType() == 2 && ((ConfigurationModificationEvent) event).getChangedKeys().contains(key))
                callback.accept(event.getChangedConfiguration().get(key));
        }
    }

    /**
     * The plugin keeps no mutable instance state, so reset and restart have nothing to do.
     */
    @Override
    public void reset()
    {

    }

    @Override
    public void restart()
    {

    }
}
