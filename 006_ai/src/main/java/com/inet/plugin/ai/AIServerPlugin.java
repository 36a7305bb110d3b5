/*
 * Registers the AI plugin with the server: the AI provider types and configuration structures
 * always, and the collaboration, reporting, task planner, helpdesk, statistics, remote GUI and
 * help extensions inside runIfPluginLoaded callbacks for the matching plugin. registerExtension
 * creates one ProviderRegistry and hands it to the AIProviderManager and to most plugin-dependent
 * extensions, so they all share the same provider state. It also stores the manager in the static
 * AI_MANAGER_INSTANCE, which stays null until registerExtension has run. init adds a configuration
 * migrator and a helpdesk key listener, then initializes the providers. Three task templates are
 * built from a trigger, an AI job and a result action, each behind its own availability check.
 */
package com.inet.plugin.ai;

import com.inet.classloader.I18nMessages;
import com.inet.config.ConfigurationChangeEvent;
import com.inet.config.ConfigurationChangeListener;
import com.inet.config.ConfigurationManager;
import com.inet.config.ConfigurationModificationEvent;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.ai.api.AIProviderInitializer;
import com.inet.plugin.ai.api.AIProviderManager;
import com.inet.plugin.ai.api.AIProviderType;
import com.inet.plugin.ai.migrators.AIConfigurationMigrator;
import com.inet.plugin.ai.structure.AIConfigStructureProvider;
import com.inet.plugin.ai.structure.AdditionalProviderStructure;
import com.inet.plugin.ai.structure.AlternateProviderStructure;
import com.inet.plugin.ai.structure.ClaudeProviderStructure;
import com.inet.plugin.ai.structure.CustomProviderStructure;
import com.inet.plugin.ai.structure.ExtendedProviderStructure;
import com.inet.plugin.ai.structure.GeminiProviderStructure;
import com.inet.plugin.ai.structure.GptProviderStructure;
import com.inet.plugin.ai.structure.ProviderRegistry;
import com.inet.plugin.ai.structure.StandardProviderStructure;
import com.inet.plugin.ai.structure.SupplementalProviderStructure;
import com.inet.plugin.ai.tools.AIToolsConfigStructureProvider;
import com.inet.plugin.help.ConfigHelpProvider;
import com.inet.plugin.help.HelpProviderImpl;
import com.inet.taskplanner.server.api.TaskDefinition;
import com.inet.taskplanner.server.api.action.ResultActionDefinition;
import com.inet.taskplanner.server.api.job.JobDefinition;
import com.inet.taskplanner.server.api.template.TaskTemplateDefinition;
import com.inet.taskplanner.server.api.template.TaskTemplateDefinitionImpl;
import com.inet.taskplanner.server.api.trigger.TriggerDefinition;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import javax.annotation.Nonnull;

/**
 * The main server plugin mainly used for AI integrations
 */
@PluginInfo( id = "ai", //
        group = "communication;taskplanner", //
        dependencies = "htmlengine", //
        optionalDependencies = "cowork;"//
                + "taskplanner;"//
                + "taskplanner.helpdesk;"//
                + "reporting;"//
                + "helpdesk;" //
                + "statistics;" //
                + "theme;" //
                + "remotegui;setupwizard", //
        packages = "com.inet.plugin.ai.api;" //
                + "io.modelcontextprotocol;" //
                + "com.fasterxml.jackson;" //
                + "reactor.core;" //
                + "org.reactivestreams", //
        internal = "mcp.jar;" //
                + "jackson-annotations.jar;" //
                + "jackson-core.jar;" //
                + "jackson-databind.jar;" //
                + "reactor-core.jar;" //
                + "reactive-streams.jar", //
        version = "25.10.415", //
        icon = "com/inet/plugin/ai/pluginai_48.png", //
        flags = "designer" )
public class AIServerPlugin implements ServerPlugin
{

    /**
     * Static instance of the AI provider manager, set during extension registration
     */
    public static AIProviderManager AI_MANAGER_INSTANCE;

    /**
     * Simple logger with shortcut instance
     */
    public static final Logger LOGGER = LogManager.getLogger( "AI" );

    /**
     * Simple class for getting i18n messages
     */
    public static final I18nMessages MSG = new I18nMessages( "com.inet.plugin.ai.structure.i18n.ConfigStructure",
                                                             AIServerPlugin.class );

    /**
     * Fixed registrations come first. Each optional group is wrapped in runIfPluginLoaded with a
     * plugin id that also appears in the annotation's optionalDependencies list. The lambdas
     * capture the local providerRegistry, so every extension given a registry shares the instance
     * the manager holds.
     */
    @SuppressWarnings( "unchecked" )
    @Override
    public void registerExtension( ServerPluginManager spm )
    {
        // shared registry passed to the provider manager and the plugin dependent registrations
        ProviderRegistry providerRegistry = new ProviderRegistry();

        // Two configuration structure providers bracket the nine provider structures, all
        // registered under AIProviderType.class. Adding a new provider type means adding one more
        // register call here.
        spm.register( ConfigStructureProvider.class, new AIConfigStructureProvider() );
        spm.register( AIProviderType.class, new StandardProviderStructure() );
        spm.register( AIProviderType.class, new ClaudeProviderStructure() );
        spm.register( AIProviderType.class, new CustomProviderStructure() );
        spm.register( AIProviderType.class, new AlternateProviderStructure() );
        spm.register( AIProviderType.class, new GeminiProviderStructure() );
        spm.register( AIProviderType.class, new GptProviderStructure() );
        spm.register( AIProviderType.class, new ExtendedProviderStructure() );
        spm.register( AIProviderType.class, new AdditionalProviderStructure() );
        spm.register( AIProviderType.class, new SupplementalProviderStructure() );
        spm.register( ConfigStructureProvider.class, new AIToolsConfigStructureProvider() );

        // The manager is created after the provider types are registered and wraps the same
        // registry the lambdas below receive. Any reader of AI_MANAGER_INSTANCE before this
        // assignment sees null.
        AI_MANAGER_INSTANCE = new AIProviderManager( providerRegistry );

        // Collaboration extensions: a room configuration structure, a room converter, a context
        // enhancer and a notification provider. All of them except the converter get the shared
        // registry.
        spm.runIfPluginLoaded( "cowork", () -> {
            spm.register( ConfigStructureProvider.class, new AIRoomConfigStructureProvider( providerRegistry ) );
            spm.register( RoomConverter.class, new RoomConverterAI() );
            spm.register( ApplicationContextEnhancer.class, new AssistantContextEnhancer( providerRegistry ) );
            spm.register( NotificationProvider.class, new AINotificationProvider( providerRegistry ) );
        } );

        // Reporting extensions: one customizer factory and seven script function factories, each
        // built with the shared registry. After them, RemoteScriptExecutor adds its own library
        // factories through the same manager.
        spm.runIfPluginLoaded( "reporting", () -> {
            spm.register( CustomizerFactory.class, new AIStructureElementFactory( providerRegistry ) );
            spm.register( ScriptFunctionFactory.class, new InlinePromptFunctionFactory( providerRegistry ) );
            spm.register( ScriptFunctionFactory.class, new DataSourceFunctionFactory( providerRegistry ) );
            spm.register( ScriptFunctionFactory.class, new TextMessageFunctionFactory( providerRegistry ) );
            spm.register( ScriptFunctionFactory.class, new TableMessageFunctionFactory( providerRegistry ) );
            spm.register( ScriptFunctionFactory.class, new DiagramMessageFunctionFactory( providerRegistry ) );
            spm.register( ScriptFunctionFactory.class, new AttachImagesFunctionFactory( providerRegistry ) );
            spm.register( ScriptFunctionFactory.class, new AttachDatasourceFunctionFactory( providerRegistry ) );
            RemoteScriptExecutor.addLibraryFactories( spm );
        } );

        spm.runIfPluginLoaded( "taskplanner", () -> {
            spm.register( ConfigStructureProvider.class, new AISendMailStructureProvider() );

            // The action definition is registered under its own class. Its only default property
            // is PROPERTY_REQUEST with an empty string, the same key the templates' AIJob
            // definitions fill with a prompt.
            spm.register( AIActionDefinitionImpl.class, new AIActionDefinitionImpl( "action.ai", MSG, "Action.AI", "Action.AI.desc",
                                                              Map.of( "PROPERTY_REQUEST", "" ) ) );
        } );

        // The job factories, the script functions and the three task templates below are
        // registered only within this group. The templates therefore exist only when this plugin
        // id is loaded.
        spm.runIfPluginLoaded( "taskplanner.helpdesk", () -> {
            spm.register( TaskPlannerJobFactory.class, new TableJobFactory( providerRegistry ) );

            spm.register( ScriptFunctionFactory.class, new TaskPlannerFactory( providerRegistry ) );
            spm.register( ScriptFunctionFactory.class, new TotalTicketsTrackerFactory( providerRegistry ) );
            spm.register( ScriptFunctionFactory.class, new TicketTrackerFactory( providerRegistry ) );
            spm.register( TaskPlannerJobFactory.class, new ClassificationJobFactory( providerRegistry ) );
            spm.register( AskTicketStatusDefinition.class, new AskTicketStatusDefinition() );

            registerCategorizingTemplate( spm );
            registerTranslatingTemplate( spm );
            registerDailyMessageTemplate( spm );
        } );

        spm.runIfPluginLoaded( "helpdesk", () -> {
            spm.register( ChatNotificationProvider.class, new HDChatNotificationProvider( providerRegistry ) );
            spm.register( TicketAgentProvider.class, new SpecialServiceTicketAgentProvider( providerRegistry ) );
            spm.register( BasicLuceneSearchProvider.class, new AISearchProvider( providerRegistry ) );
        } );

        spm.runIfPluginLoaded( "statistics", () -> {
            // One statistics group, titled from the i18n key "Info.group", is shared by four
            // statistics. The value returned by each init() call is what gets registered.
            StatisticsGroup aiGroup = new StatisticsGroup( AIServerPlugin.MSG.getMsg( "Info.group" ) );
            spm.register( com.inet.statisticsapi.Statistics.class,
                          new QueryTimeStatistics( "AI.QueryTime", aiGroup, 30, KeyType.SECOND, "#,##0", false ).init() );
            spm.register( com.inet.statisticsapi.Statistics.class,
                          new IterationsStatistics( "AI.Iterations", aiGroup, false ).init() );
            spm.register( com.inet.statisticsapi.Statistics.class,
                          new ErrorsStatistics( "AI.Errors", aiGroup, false ).init() );
            spm.register( com.inet.statisticsapi.Statistics.class,
                          new FailedLoginsStatistics( "AI.Logins", aiGroup, false ).init() );
        } );

        // The icon provider receives this plugin instance itself.
        spm.runIfPluginLoaded( "remotegui", () -> spm.register( ServerPluginIconProvider.class,
                                                                new ServerPluginIconProvider( this ) ) );

        spm.runIfPluginLoaded( "theme", () -> {
            HelpProviderContainer helpInstance = new HelpProviderContainer();
            // The help provider is created through an empty anonymous subclass. Its own identifier
            // is the single key it is added under.
            ConfigHelpProvider configHelpProvider = new ConfigHelpProvider( "ai", 9549,
                                                                            Permission.CONFIGURATION )
            {
            };
            helpInstance.add( configHelpProvider, new String[]
            { configHelpProvider.getIdentifier() } );
            spm.register( HelpProviderContainer.class, helpInstance );
        } );
    }

    @Override
    public void registerHelp( HelpProviderContainer helpProvider )
    {
        // Both providers are created through empty anonymous subclasses and keyed by the strings
        // "configuration" and "taskplanner". The taskplanner permission is obtained with
        // valueOfExistingOrCreate instead of a constant.
        helpProvider.add( new ConfigHelpProvider( "configuration", 9548, Permission.CONFIGURATION )
        {
        }, "configuration" );
        helpProvider.add( new HelpProviderImpl( "taskplanner", 9547, Permission.valueOfExistingOrCreate( "taskplanner" ) )
        {
        }, "taskplanner" );

    }

    @Override
    public void init(ServerPluginManager spm) {

        // The migrator is added first, the helpdesk listener second, and provider initialization
        // runs last.
        ConfigurationManager.getInstance().addConfigurationMigrator(new AIConfigurationMigrator());

        spm.runIfPluginLoaded( "helpdesk", () -> {
            // The listener ignores the new value it is handed. Any modification of this
            // AIHelpdeskSetup key only triggers SearchModel.mergeVisibleStates.
            ConfigurationManager.getInstance().addConfigurationChangeListener( new ConfigurationKeyListener( AIHelpdeskSetup.GOOGLE_SUPPORT_MAPPER_COLS, e -> SearchModel.mergeVisibleStates() ) );
        } );

        AIProviderInitializer.initialize();
    }

    /**
     * Empty, so static state such as AI_MANAGER_INSTANCE is left untouched.
     */
    @Override
    public void reset()
    {
    }

    /**
     * Empty as well; nothing is re-registered or re-initialized here.
     */
    @Override
    public void restart()
    {
    }

    /**
     * Registers the needed template for the categorization feature
     *
     * @param spm Simple object to be able to actually register the class
     */
    protected void registerCategorizingTemplate( ServerPluginManager spm )
    {
        // The same id string names both the task definition and the template registered at the end
        // of this method. Each Map.of is copied into a HashMap, so the stored properties are
        // mutable, unlike Map.of's immutable result.
        TaskDefinition definition = new TaskDefinition( "_gptcategorizingtemplate" );
        definition.addTrigger( new TriggerDefinition( "taskplanner.helpdesk",
                                                      new HashMap<>( Map.of( "FilterType", "FilterTypeNone",
                                                              "dispatchedFilterKey", "dispatchedFilter.any" ) ) ) );
        // The prompt inserts the ticket text through the {ticket.inquirytext} placeholder. It
        // demands a single word without punctuation because the result action below writes
        // [aiquery.response] directly into the category field.
        definition.addJob( new JobDefinition( "AIJob", new HashMap<>( Map.of( "PROPERTY_REQUEST",
                                                               """
(This will be English since AI tends to be a bit better with English input.) Read the text that I give you underneath, and categorize it as follows:

Having to do with a printer, category "Drucker"
Having to do with Microsoft, category "Microsoft"
Having to do with networking, category "Netzwerk"
If you cannot find a good category, pick "Sonstiges"

NOTE: ONLY REPLY WITH THE ONE WORD OF THE CATEGORY. DO NOT INCLUDE PUNCTUATION. DO NOT EXPLAIN ANYTHING.

Here is the text I want you to categorize:

{ticket.inquirytext}"""
        ) ) ) );
        // The result action writes the AI response into the FilterTypeCategory field of the ticket
        // given by the {Ticket ID} placeholder.
        definition.addResultAction( new ResultActionDefinition( "result.setticketfield", new HashMap<>( Map.of( "Ticket ID", "{Ticket ID}",
                                                                                                 "fieldToChange", "FilterTypeCategory",
                                                                                                 "Category", "[aiquery.response]" ) ) ) );
        spm.register( TaskTemplateDefinition.class, new TaskTemplateDefinitionImpl( "_gptcategorizingtemplate",
                                                              MSG,
"Template.Categorizing",
"Template.Categorizing.desc",
definition,
new ArrayList<>() )
        {
            // currentUser is tested for null first. With no current user, the && chain returns
            // false before isSupporter or the permission check is called. Otherwise the user must
            // be a supporter and also hold the configuration permission.
            @Override
            public boolean isAvailable()
            {
                UserAccount currentUser = UserManager.getInstance().getCurrentUserAccount();
                return currentUser != null
                    && HDUsersAndGroups.isSupporter( currentUser )
                    && SystemPermissionChecker.checkAccess( Permission.CONFIGURATION );
            }
        } );
    }

    /**
     * Registers the needed template for the translation feature
     *
     * @param spm Simple object to be able to actually register the class
     */
    protected void registerTranslatingTemplate( ServerPluginManager spm )
    {
        TaskDefinition definition = new TaskDefinition( "_gpttranslatingtemplate" );
        // Fires on received emails, with the filter type set to none as in the categorizing
        // template.
        definition.addTrigger( new TriggerDefinition( "trigger.helpdesk.emailreceived", new HashMap<>( Map.of( "FilterType", "FilterTypeNone" ) ) ) );
        // The inner quotes are escaped because an unescaped """ would end the Java text block. The
        // step text placeholder is thus wrapped in literal triple quotes inside the prompt.
        definition.addJob( new JobDefinition( "AIJob", new HashMap<>( Map.of( "PROPERTY_REQUEST", """
Translate the following text for me into English if it is in German, and into German if it is in English.
Do NOT add any explanations of your own.
ONLY REPLY WITH THE TRANSLATED TEXT.
---
This is the text to translate:

\"\"\"
{action.steptext}
\"\"\""""
        ) ) ) );
        // The response is applied to the ticket as action "1", shown as "Bearbeiten". The message
        // is a fixed label line, a blank line and then the response.
        definition.addResultAction( new ResultActionDefinition( "result.applyactiontoticket",
                                                                new HashMap<>( Map.of( "Ticket ID", "{Ticket ID}",
                                                                        "PROPERTY_ACTION_TO_APPLY", "1",
                                                                        "PROPERTY_ACTION_TO_APPLY.display", "Bearbeiten",
"prop_message", "(ChatGPT)\n" + "\n" + "[aiquery.response]"
        ) ) ) );
        spm.register( TaskTemplateDefinition.class, new TaskTemplateDefinitionImpl( "_gpttranslatingtemplate",
                                                              MSG,
"Template.Translating",
"Template.Translating.desc",
definition,
new ArrayList<>() )
        {
            @Override
            public boolean isAvailable()
            {
                // Same rule as the categorizing template: a logged-in supporter with the
                // configuration permission.
                UserAccount currentUser = UserManager.getInstance().getCurrentUserAccount();
                return currentUser != null
                    && HDUsersAndGroups.isSupporter( currentUser )
                    && SystemPermissionChecker.checkAccess( Permission.CONFIGURATION );
            }
        } );
    }

    /**
     * Registers the needed template for the daily message feature
     *
     * @param spm Simple object to be able to actually register the class
     */
    protected void registerDailyMessageTemplate( ServerPluginManager spm )
    {
        TaskDefinition definition = new TaskDefinition( "_gptdailymessagetemplate" );
        // Uses a cron trigger rather than a ticket event, so no ticket placeholders are available
        // to the job.
        definition.addTrigger( new TriggerDefinition( "trigger.cron", new HashMap<>( Map.of( "trigger.cron.expression", "0 8 * * ? *" // daily at 8:00
        ) ) ) );
        // Unlike the other two templates, the prompt is fixed text with no placeholders.
        definition.addJob( new JobDefinition( "AIJob", new HashMap<>( Map.of( "PROPERTY_REQUEST",
"Pick a random letter from A to Z. Give me an interesting fact about a topic which begins with this letter. Title it \"Interesting Fact of the Day\" and begin with the statement \"Good morning everyone!\""

        ) ) ) );
        // The response is posted as a collaboration message.
        definition.addResultAction( new ResultActionDefinition( "result.cowork.message", new HashMap<>( Map.of( "message", "[aiquery.response]" ) ) ) );
        spm.register( TaskTemplateDefinition.class, new TaskTemplateDefinitionImpl( "_gptdailymessagetemplate",
                                                              MSG,
"Template.DailyMessage",
"Template.DailyMessage.desc",
definition,
new ArrayList<>() )
        {
            @Override
            public boolean isAvailable()
            {
                // Only the "cowork" permission is checked here. There is no supporter or
                // current-user test, unlike the other two templates.
                return SystemPermissionChecker.checkAccess( Permission.valueOfExistingOrCreate( "cowork" ) );
            }
        } );
    }

    /**
     * Listens for modifications of a single configuration key and passes the new value to a handler.
     */
    static class ConfigurationKeyListener implements ConfigurationChangeListener {

        /**
         * The single key whose changes are forwarded; changes to other keys are ignored.
         */
        private final String key;

        /**
         * Called with the key's new value from the changed configuration.
         */
        private final Consumer<String> changeHandler;

        /**
         * @param key The configuration key this will listen to
         * @param changeHandler The function to call once the value has been changed.
         */
        ConfigurationKeyListener( @Nonnull String key, @Nonnull Consumer<String> changeHandler ) {
            this.key = key;
            this.changeHandler = changeHandler;
        }

        @Override
        public void configurationChanged( ConfigurationChangeEvent event )
        {
            // The && short-circuits, so the cast to ConfigurationModificationEvent runs only for
            // events of type 2. For example, a type-2 event whose changed keys are {x, key} calls
            // the handler once, while an event of any other type never reaches the cast.
            if ( event.getType() == 2
                                      && ( (ConfigurationModificationEvent)event ).getChangedKeys().contains( key ) ) {
                changeHandler.accept( event.getChangedConfiguration().get( key ) );
            }
        }

    }
}
