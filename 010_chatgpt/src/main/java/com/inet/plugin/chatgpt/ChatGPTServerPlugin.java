/*
 * Connects a GPT completion service to the host server: it registers help pages, configuration
 * pages and, for each optional plugin that is loaded, the GPT-backed extensions for that plugin.
 * registerExtension creates one CompletionClient and passes it to every extension that calls the
 * model: the chat command handler, the message listener, the report function, the task planner
 * job, the categorize action and the spam filter. The three task planner templates are each built
 * as a trigger, then a GPTJob with a prompt, then a result action that reads the job output
 * through the [gptjob.response] placeholder. init adds configuration listeners that write
 * event-log entries when the API key or the spam filter settings change, and masks the key before
 * it is logged.
 */
package com.inet.plugin.chatgpt;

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
import com.inet.lib.util.Encryption;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.permissions.Permission;
import com.inet.plugin.Executable;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.chatgpt.communicator.CompletionClient;
import com.inet.plugin.chatgpt.coworkbot.GptCommandHandler;
import com.inet.plugin.chatgpt.coworkbot.GptMessageListener;
import com.inet.plugin.chatgpt.logging.GptEventLogDescription;
import com.inet.plugin.chatgpt.logging.GptEventType;
import com.inet.plugin.chatgpt.reporting.GPTUserDefinedFunction;
import com.inet.plugin.chatgpt.spamfilter.SpamFilter;
import com.inet.plugin.chatgpt.structure.OpenAIStructureProvider;
import com.inet.plugin.chatgpt.structure.SettingsStructureProvider;
import com.inet.plugin.chatgpt.structure.SpamFilterStructureProvider;
import com.inet.plugin.chatgpt.taskplanner.action.categorizeaction.CategorizeActionFactory;
import com.inet.plugin.chatgpt.taskplanner.job.gptjob.GptJobFactory;
import com.inet.plugin.help.ConfigHelpProvider;
import com.inet.plugin.help.HelpProviderImpl;
import com.inet.report.formula.UserDefinedFunction;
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
import java.util.Map;
import java.util.function.Consumer;

import javax.annotation.Nonnull;

/**
 * Every plugin id listed in optionalDependencies is also tested with runIfPluginLoaded in
 * registerExtension or init.
 */
@PluginInfo( id = "chatgpt", group = "communication;taskplanner", optionalDependencies = "cowork;taskplanner;taskplanner.helpdesk;reporting;helpdesk;statistics;theme;remotegui", version = "23.10.422", icon = "com/inet/plugin/chatgpt/pluginchatgpt_48.png", flags = "designer" )
public class ChatGPTServerPlugin implements ServerPlugin
{
    /**
     * The message bundle is also passed to each TaskTemplateDefinitionImpl below, which resolves
     * the template title and description keys such as Template.Categorizing against it.
     */
    public static final I18nMessages MSG = new I18nMessages( "com.inet.plugin.chatgpt.structure.i18n.ConfigStructure", ChatGPTServerPlugin.class );

    /**
     * Public and static, so any class can log under the GPT logger name without creating its own
     * instance.
     */
    public static final Logger LOGGER = LogManager.getLogger( "GPT" );

    /**
     * Adds two help providers, each tied to a permission: the configuration page to CONFIGURATION,
     * and the task planner page to a permission looked up by the name taskplanner.
     */
    @Override
    public void registerHelp( HelpProviderContainer add )
    {
        add.add( new ConfigHelpProvider( "configuration", 9548, Permission.CONFIGURATION )
        {
        }, "configuration" );

        add.add( new HelpProviderImpl( "taskplanner", 9547, Permission.valueOfExistingOrCreate( "taskplanner" ) )
        {
        }, "taskplanner" );
    }

    /*
     * Add extension to other plugins
     */
    @Override
    public void registerExtension( ServerPluginManager spm )
    {
        // Registered unconditionally, unlike the other structure providers, so its settings,
        // including the key watched in init, exist whichever optional plugins are loaded.
        spm.register( ConfigStructureProvider.class, new OpenAIStructureProvider() );

        // A single client instance is shared by every GPT-backed extension registered below, so
        // all of them talk to the model through the same object.
        CompletionClient completionClient = new CompletionClient();

        spm.runIfPluginLoaded( "cowork", () -> new Executable()
        {
            @Override
            public void execute()
            {
                // One handler object is registered under two interfaces, so the component that
                // lists the chat commands is the same one that executes them.
                GptCommandHandler commandHandler = new GptCommandHandler( completionClient );
                spm.register( CoWorkCommandHandler.class, commandHandler );
                spm.register( CoWorkCommandProvider.class, commandHandler );
                spm.register( CoWorkMessageListener.class, new GptMessageListener( completionClient ) );

                // These settings are only offered when the chat plugin is present, since they are
                // registered inside the cowork block.
                spm.register( ConfigStructureProvider.class, new SettingsStructureProvider() );

                // Nested check: the daily message template is registered only when both cowork and
                // taskplanner are loaded, because its result action posts a cowork message.
                spm.runIfPluginLoaded( "taskplanner", () -> new Executable()
                {
                    @Override
                    public void execute()
                    {
                        registerDailyMessageTemplate( spm );
                    }
                } );
            }
        } );

        spm.runIfPluginLoaded( "reporting", () -> new Executable()
        {
            @Override
            public void execute()
            {
                // Makes the model callable from report formulas through the shared client.
                spm.register( UserDefinedFunction.class, new GPTUserDefinedFunction( completionClient ) );
            }
        } );
        spm.runIfPluginLoaded( "taskplanner", () -> new Executable()
        {
            @Override
            public void execute()
            {
                // Provides the GPT job to the task planner whenever the task planner is loaded,
                // independent of the help desk.
                spm.register( JobFactory.class, new GptJobFactory( completionClient ) );
            }
        } );
        spm.runIfPluginLoaded( "taskplanner.helpdesk", () -> new Executable()
        {
            @Override
            public void execute()
            {
                // The categorize action and the two ticket templates need the help desk task
                // planner integration, so they are registered only in this block.
                spm.register( ResultActionFactory.class, new CategorizeActionFactory( completionClient ) );
                registerCategorizingTemplate( spm );
                registerTranslatingTemplate( spm );
            }
        } );

        spm.runIfPluginLoaded( "helpdesk", () -> new Executable()
        {
            @Override
            public void execute()
            {
                // The spam filter settings page and the ticket listener that uses the shared
                // client are registered together, so the filter is never active without its
                // settings.
                spm.register( ConfigStructureProvider.class, new SpamFilterStructureProvider() );
                spm.register( TicketEventListener.class, new SpamFilter( completionClient ) );
            }
        } );

        spm.runIfPluginLoaded( "statistics", () -> new Executable()
        {
            @Override
            public void execute()
            {
                // Adds the description for the GPT events written to the event log.
                spm.register( EventLogDescription.class, new GptEventLogDescription() );
            }
        } );

        spm.runIfPluginLoaded( "remotegui", () -> new Executable()
        {
            public void execute()
            {
                // Builds a CSS bundle from the plugin's stylesheet and contributes it to the
                // remote GUI's defaulttheme.css combined file.
                FileCombiner.CombinedFile defaultStyleSheet = new FileCombiner.CombinedFile( "text/css" );
                // The path is absolute, so it resolves from the class path root rather than
                // relative to the package of the anonymous class returned by getClass().
                defaultStyleSheet.add( getClass(), "/com/inet/plugin/chatgpt/css/gptdefault.css" );

                spm.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", 147, "defaulttheme.css", defaultStyleSheet ) );
            }
        } );
        spm.runIfPluginLoaded( "theme", () -> new Executable()
        {
            @Override
            public void execute()
            {
                // Contributes the sprite stylesheet to the remotegui theme.
                spm.register( ThemeResource.class, new ThemeResource( "remotegui", getClass().getResource( "/com/inet/plugin/chatgpt/css/gpt-sprites.less" ) ) );
            }

        } );
    }

    /**
     * Register a template for the task planner
     * It is a pre-configured task that is used to categorize help desk tickets
     *
     * @param spm the server plugin manager
     */
    protected void registerCategorizingTemplate( ServerPluginManager spm )
    {
        // trigger
        TaskDefinition taskDefinition = new TaskDefinition( "_gptcategorizingtemplate" );

        // The trigger uses no filter, so the template applies to every ticket the trigger reports
        // until a user narrows it.
        Map<String, String> triggerProperties = new HashMap<>();
        triggerProperties.put( "FilterType", "FilterTypeNone" );
        triggerProperties.put( "dispatchedFilterKey", "dispatchedFilter.any" );

        // The trigger's data supplies the ticket fields that the job and the result action below
        // refer to in curly braces.
        TriggerDefinition trigger = new TriggerDefinition( "taskplanner.helpdesk", triggerProperties );
        taskDefinition.addTrigger( trigger );

        // Job ID 1
        Map<String, String> jobProperties = new HashMap<>();
        jobProperties.put( "PROPERTY_REQUEST",
            "(This will be English since ChatGPT is a bit better with English input.) Read the text that I give you underneath, and categorize it as follows:\n"
                + "\n"
                + "Having to do with a printer, category \"Drucker\"\n"
                + "Having to do with Microsoft, category \"Microsoft\"\n"
                + "Having to do with networking, category \"Netzwerk\"\n"
                + "If you cannot find a good category, pick \"Sonstiges\"\n"
                + "\n"
                + "NOTE: ONLY REPLY WITH THE ONE WORD OF THE CATEGORY. DO NOT INCLUDE PUNCTUATION. DO NOT EXPLAIN ANYTHING.\n"
                + "\n"
                + "Here is the text I want you to categorize:\n"
                + "\n"
                + "{ticket.inquirytext}" );

        // The job's answer becomes available to the result action as [gptjob.response].
        JobDefinition job1 = new JobDefinition( "GPTJob", jobProperties );
        taskDefinition.addJob( job1 );

        // ResultAction 1
        Map<String, String> resultActionProperties = new HashMap<>();
        // Values in curly braces come from the triggering ticket, while the bracketed value comes
        // from the job's output.
        resultActionProperties.put( "Ticket ID", "{Ticket ID}" );
        resultActionProperties.put( "fieldToChange", "FilterTypeCategory" );
        // If the model adds punctuation or an explanation despite the prompt, that whole text is
        // written as the category.
        resultActionProperties.put( "Category", "[gptjob.response]" );

        ResultActionDefinition resultAction = new ResultActionDefinition( "result.setticketfield", resultActionProperties );
        taskDefinition.addResultAction( resultAction );

        // no special configs
        ArrayList specialConfigs = new ArrayList<>();

        // Template definition
        TaskTemplateDefinitionImpl ttd = new TaskTemplateDefinitionImpl( "_gptcategorizingtemplate", MSG, "Template.Categorizing", "Template.Categorizing.desc",
            taskDefinition, specialConfigs );
        // Registering the definition offers it as a selectable template; no task is created here.
        spm.register( TaskTemplateDefinition.class, ttd );
    }

    /**
     * Registers a template that runs on each received help desk email, translates the text between
     * German and English, and adds the translation to the ticket through an action.
     */
    protected void registerTranslatingTemplate( ServerPluginManager spm )
    {
        // trigger
        TaskDefinition taskDefinition = new TaskDefinition( "_gpttranslatingtemplate" );

        Map<String, String> triggerProperties = new HashMap<>();
        triggerProperties.put( "FilterType", "FilterTypeNone" );

        TriggerDefinition trigger = new TriggerDefinition( "trigger.helpdesk.emailreceived", triggerProperties );
        taskDefinition.addTrigger( trigger );

        // Job ID 1
        Map<String, String> jobProperties = new HashMap<>();
        // The text is wrapped in triple quotes so that the model can tell where the text to
        // translate starts and ends, separately from the instructions.
        jobProperties.put( "PROPERTY_REQUEST",
            "Translate the following text for me into English if it is in German, and into German if it is in English.\n"
                + "Do NOT add any explanations of your own.\n"
                + "ONLY REPLY WITH THE TRANSLATED TEXT.\n"
                + "---\n"
                + "This is the text to translate:\n"
                + "\n"
                + "\"\"\"\n"
                + "{action.steptext}\n"
                + "\"\"\"" );

        JobDefinition job1 = new JobDefinition( "GPTJob", jobProperties );
        taskDefinition.addJob( job1 );

        // ResultAction 1
        Map<String, String> resultActionProperties = new HashMap<>();
        resultActionProperties.put( "Ticket ID", "{Ticket ID}" );
        // The action is given by its id, and the display entry holds the label shown for that id.
        resultActionProperties.put( "PROPERTY_ACTION_TO_APPLY", "1" );
        resultActionProperties.put( "PROPERTY_ACTION_TO_APPLY.display", "Bearbeiten" );
        // The translation is prefixed with a marker and a blank line, so readers of the ticket can
        // see that the text was generated.
        resultActionProperties.put( "prop_message", "(ChatGPT)\n\n[gptjob.response]" );

        ResultActionDefinition resultAction = new ResultActionDefinition( "result.applyactiontoticket", resultActionProperties );
        taskDefinition.addResultAction( resultAction );

        // no special configs
        ArrayList specialConfigs = new ArrayList<>();

        // Template definition
        TaskTemplateDefinitionImpl ttd = new TaskTemplateDefinitionImpl( "_gpttranslatingtemplate", MSG, "Template.Translating", "Template.Translating.desc",
            taskDefinition, specialConfigs );
        spm.register( TaskTemplateDefinition.class, ttd );
    }

    /**
     * Registers a template that asks the model every morning for a short fact and posts the answer
     * as a cowork message.
     */
    protected void registerDailyMessageTemplate( ServerPluginManager spm )
    {
        // trigger
        TaskDefinition taskDefinition = new TaskDefinition( "_gptdailymessagetemplate" );

        Map<String, String> triggerProperties = new HashMap<>();
        // Six-field cron format: seconds, minutes, hours, day of month, month and day of week,
        // with ? leaving the day of week unspecified.
        triggerProperties.put( "trigger.cron.expression", "0 8 * * ? *" ); // every day at 8:00 a.m.

        TriggerDefinition trigger = new TriggerDefinition( "trigger.cron", triggerProperties );
        taskDefinition.addTrigger( trigger );

        // Job ID 1
        Map<String, String> jobProperties = new HashMap<>();
        jobProperties.put( "PROPERTY_REQUEST",
            "Pick a random letter from A to Z. Give me an interesting fact about a topic which begins with this letter. Title it \"Interesting Fact of the Day\" and begin with the statement \"Good morning everyone!\"" );

        JobDefinition job1 = new JobDefinition( "GPTJob", jobProperties );
        taskDefinition.addJob( job1 );

        // ResultAction 1
        Map<String, String> resultActionProperties = new HashMap<>();
        // The whole model answer is posted as the message text, with no prefix.
        resultActionProperties.put( "message", "[gptjob.response]" );

        ResultActionDefinition resultAction = new ResultActionDefinition( "result.cowork.message", resultActionProperties );
        taskDefinition.addResultAction( resultAction );

        // no special configs
        ArrayList specialConfigs = new ArrayList<>();

        // Template definition
        TaskTemplateDefinitionImpl ttd = new TaskTemplateDefinitionImpl( "_gptdailymessagetemplate", MSG, "Template.DailyMessage", "Template.DailyMessage.desc",
            taskDefinition, specialConfigs );
        spm.register( TaskTemplateDefinition.class, ttd );
    }

    @Override
    public void reset()
    {
    }

    /**
     * The API key listener is always added, whereas the two spam filter listeners are added only
     * when the help desk plugin is loaded.
     */
    @Override
    public void init( ServerPluginManager servePluginManager )
    {
        ConfigurationManager.getInstance()
            .addConfigurationChangeListener( new ConfigKeyListener( OpenAIStructureProvider.openAiKey.getKey(), encryptedKey -> {
                // The stored value is encrypted, so it is decrypted first and then masked, which
                // means only its last four characters reach the event log.
                GptEventType.ChangedApiKey.logEvent( UserManager.getInstance().getCurrentUserAccount(),
                    maskSecret( Encryption.decrypt( encryptedKey ) ) );
            } ) );
        servePluginManager.runIfPluginLoaded( "helpdesk", () -> new Executable()
        {

            @Override
            public void execute()
            {

                ConfigurationManager.getInstance()
                    .addConfigurationChangeListener( new ConfigKeyListener( SpamFilterStructureProvider.spamFilterPrompt.getKey(), prompt -> {
                        GptEventType.ChangedSpamFilter.logEvent( UserManager.getInstance().getCurrentUserAccount(),
                            prompt );
                    } ) );
                ConfigurationManager.getInstance()
                    .addConfigurationChangeListener( new ConfigKeyListener( SpamFilterStructureProvider.spamFilterActive.getKey(), active -> {
                        // Only the exact string true counts as activation; any other value,
                        // including null or TRUE, is logged as a deactivation.
                        if( "true".equals( active ) )
                        {
                            GptEventType.ActivatedSpamFilter.logEvent( UserManager.getInstance().getCurrentUserAccount(),
                                active );
                        }
                        else
                        {
                            GptEventType.DeactivatedSpamFilter.logEvent( UserManager.getInstance().getCurrentUserAccount(),
                                active );
                        }
                    } ) );
            }
        } );

    }

    /**
     * Hides all but the last characters of a secret so it can be written to the event log.
     *
     * @param secret the secret, may be null
     * @return the masked secret or null
     */
    private static String maskSecret( String secret )
    {
        // Returns the value with all but the last four characters hidden. For example, abcdefgh
        // becomes ****efgh, while any value of four characters or fewer becomes **** so that a
        // short value is never shown in full. A null input returns null.
        if( secret == null )
        {
            return null;
        }
        if( secret.length() <= 4 )
        {
            return "****";
        }
        return "****" + secret.substring( secret.length() - 4 );
    }

    @Override
    public void restart()
    {
    }

    /**
     * Reacts to changes of one configuration key and passes the new value of that key to a
     * callback; changes to other keys are ignored.
     */
    private static class ConfigKeyListener implements ConfigurationChangeListener
    {

        private final String key;

        /**
         * Receives the new value of the key as it is stored in the changed configuration; for the
         * API key this is still the encrypted form.
         */
        private final Consumer<String> callback;

        private ConfigKeyListener( @Nonnull String key, @Nonnull Consumer<String> callback )
        {
            this.key = key;
            this.callback = callback;
        }



        @Override
        public void configurationChanged( ConfigurationChangeEvent changeEvent )
        {
            // type 2 is a modification of the configuration
            if( changeEvent.getType() == 2 )
            {
                // The cast depends on every event of this type being a
                // ConfigurationModificationEvent.
                ConfigurationModificationEvent event = (ConfigurationModificationEvent)changeEvent;
                if( event.getChangedKeys().contains( key ) )
                {
                    // The value is read from the changed configuration carried by the event, not
                    // from the currently active one.
                    callback.accept( changeEvent.getChangedConfiguration().get( key ) );
                }
            }
        }

    }

}
