/*
 * Registers the AI integration with the server plugin framework: nine AI provider types, the CLI
 * and skills tools, configuration structures and pages are always registered. Features that need
 * optional plugins are added through runIfPluginLoaded callbacks: the collaboration bot, a report
 * function, task planner jobs, triggers and templates, help desk spam filtering and categorizing,
 * statistics events, web GUI resources, theme files, the web API and translations. A single static
 * AIConnectionStore is shared by the provider manager and by every component constructed with it,
 * so they all work from the same AI connection settings. The three prebuilt task templates each
 * chain a trigger, an AIJob with a fixed prompt, and a result action that uses the job's reply
 * through the [aiquery.response] placeholder. init adds a configuration migrator and, when the
 * help desk plugin is loaded, KeyChangeListener instances that log changes to the spam filter
 * settings.
 */
package com.inet.plugin.ai;

import com.inet.classloader.I18nMessages;
import com.inet.cowork.api.CoWorkMessageListener;
import com.inet.cowork.api.commands.CoWorkCommandHandler;
import com.inet.cowork.api.commands.CoWorkCommandProvider;
import com.inet.config.ConfigurationChangeEvent;
import com.inet.config.ConfigurationChangeListener;
import com.inet.config.ConfigurationManager;
import com.inet.config.ConfigurationModificationEvent;
import com.inet.config.structure.model.ConfigPage;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.file.CombinedFileDescription;
import com.inet.file.FileCombiner;
import com.inet.file.JavaScriptModule;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.TicketEventListener;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.Executable;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.ai.api.AIProviderManager;
import com.inet.plugin.ai.api.AIProviderType;
import com.inet.plugin.ai.api.AITool;
import com.inet.plugin.ai.api.JevProvider;
import com.inet.plugin.ai.client.CancelExecutor;
import com.inet.plugin.ai.config.AiConfigPage;
import com.inet.plugin.ai.config.AiIntegrationConfigPage;
import com.inet.plugin.ai.config.AiSkillsConfigPage;
import com.inet.plugin.ai.config.handler.ListAiSkillsMethod;
import com.inet.plugin.ai.config.handler.SaveAiSkillsMethod;
import com.inet.plugin.ai.server.coworkbot.AiMessageListener;
import com.inet.plugin.ai.server.coworkbot.CoWorkBotCommandHandler;
import com.inet.plugin.ai.server.coworkbot.CoWorkBotStructureProvider;
import com.inet.plugin.ai.server.helpdesk.spamfilter.SpamFilterTicketListener;
import com.inet.plugin.ai.server.jev.JevProviderImpl;
import com.inet.plugin.ai.server.logging.AILogEventDescription;
import com.inet.plugin.ai.server.logging.AILogEvents;
import com.inet.plugin.ai.server.reporting.AIUserDefinedFunction;
import com.inet.plugin.ai.server.taskplanner.action.categorizeaction.CategorizeActionFactory;
import com.inet.plugin.ai.server.taskplanner.job.gptjob.AIQueryJobFactory;
import com.inet.plugin.ai.server.taskplanner.job.jevjob.JevJobFactory;
import com.inet.plugin.ai.server.taskplanner.trigger.ai.AiTriggerFactory;
import com.inet.plugin.ai.setup.AiProviderMigrator;
import com.inet.plugin.ai.setup.AiProviderSelectionMigrationStep;
import com.inet.plugin.ai.setup.AiTaskPlannerActionMigrationStep;
import com.inet.plugin.ai.structure.AIConfigKeys;
import com.inet.plugin.ai.structure.AIConnectionStore;
import com.inet.plugin.ai.structure.AIConnectionStoreImpl;
import com.inet.plugin.ai.structure.SpamFilterConfigStructure;
import com.inet.plugin.ai.structure.TranslationsConfigStructure;
import com.inet.plugin.ai.structure.provider.AzureOpenAiProvider;
import com.inet.plugin.ai.structure.provider.ChatGptProvider;
import com.inet.plugin.ai.structure.provider.ClaudeProvider;
import com.inet.plugin.ai.structure.provider.CustomProvider;
import com.inet.plugin.ai.structure.provider.DeepSeekProvider;
import com.inet.plugin.ai.structure.provider.GeminiProvider;
import com.inet.plugin.ai.structure.provider.LlamaCppProvider;
import com.inet.plugin.ai.structure.provider.MistralAiProviderType;
import com.inet.plugin.ai.structure.provider.OllamaProviderType;
import com.inet.plugin.ai.structure.tools.AiSkillsStructureProvider;
import com.inet.plugin.ai.structure.tools.TaskPlannerStructureProvider;
import com.inet.plugin.ai.tools.CLIAITool;
import com.inet.plugin.ai.tools.SkillsAITool;
import com.inet.plugin.ai.tools.WebAPIAITool;
import com.inet.plugin.ai.translations.AiTranslationsProvider;
import com.inet.plugin.ai.webapi.AIWebApiExtension;
import com.inet.plugin.help.ConfigHelpProvider;
import com.inet.plugin.help.HelpProviderImpl;
import com.inet.plugin.webapi.api.WebAPIExtension;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.report.formula.UserDefinedFunction;
import com.inet.setupwizard.api.SetupStep;
import com.inet.shared.statistics.eventlog.EventLogDescription;
import com.inet.taskplanner.server.api.TaskDefinition;
import com.inet.taskplanner.server.api.action.ResultActionDefinition;
import com.inet.taskplanner.server.api.action.ResultActionFactory;
import com.inet.taskplanner.server.api.job.JobDefinition;
import com.inet.taskplanner.server.api.job.JobFactory;
import com.inet.taskplanner.server.api.template.TaskTemplateDefinition;
import com.inet.taskplanner.server.api.template.TaskTemplateDefinitionImpl;
import com.inet.taskplanner.server.api.trigger.TriggerDefinition;
import com.inet.taskplanner.server.api.trigger.TriggerFactory;
import com.inet.theme.server.ThemeResource;
import com.inet.translations.server.provider.ExternalTranslationsProvider;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Server plugin providing the AI integration.
 */
@PluginInfo( id = "ai", group = "communication;taskplanner", dependencies = "htmlengine", optionalDependencies = "cowork;taskplanner;taskplanner.helpdesk;reporting;helpdesk;statistics;theme;remotegui;setupwizard;translations;webapi.core", packages = "com.inet.plugin.ai.api;com.inet.plugin.ai.typesafe", version = "26.10.199", //
                icon = "com/inet/plugin/ai/pluginai_48.png", //
                flags = "designer" )
public class AIServerPlugin implements ServerPlugin
{

    /** The messages of the configuration structure */
    public static final I18nMessages MSG = new I18nMessages( "com.inet.plugin.ai.structure.i18n.ConfigStructure", AIServerPlugin.class );
    
    /** The messages of the client configuration */
    public static final I18nMessages MSG_CLIENT_CONFIG = new I18nMessages( "com.inet.plugin.ai.config.i18n.ConfigLanguageResources", AIServerPlugin.class );
    
    /** The messages of the client working panel. */
    public static final I18nMessages MSG_CLIENT_WORKING_PANEL = new I18nMessages( "com.inet.plugin.ai.client.i18n.WorkingPanelResources", AIServerPlugin.class );

    /** The LOGGER */
    public static final Logger LOGGER = LogManager.getLogger( "AI" );

    /**
     * Shared connection store, passed to AI_MANAGER_INSTANCE and to the command handler, message
     * listener, report function, AI query job factory, categorize action factory and spam filter
     * listener registered below. It must be declared above AI_MANAGER_INSTANCE: static fields
     * initialize in textual order, so if the two were swapped the manager would be constructed
     * with null.
     */
    static final AIConnectionStore configStructure = new AIConnectionStoreImpl();

    /**
     * The active AI provider manager.
     */
    public static AIProviderManager AI_MANAGER_INSTANCE = new AIProviderManager( configStructure );

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerHelp( HelpProviderContainer container )
    {
        // Each help entry takes a name, a numeric value and the permissions it requires, and is
        // added under the key passed as the second argument. This entry requires the configuration
        // permission.
        container.add( new ConfigHelpProvider( "configuration", 9548, new Permission[]{ Permission.CONFIGURATION } )
        {
        }, "configuration" );

        // The task planner permission is looked up by its name string, so this code needs no
        // compile-time reference to that plugin's permission constants.
        container.add( new HelpProviderImpl( "taskplanner", 9547, new Permission[]{ Permission.valueOfExistingOrCreate( "taskplanner" ) } )
        {
        }, "taskplanner" );

        // The web API help entry takes an extra boolean flag and requires two permissions: the
        // webapi.core permission and AIPermissions.AI.
        container.add( new HelpProviderImpl( "webapi", 9558, true, new Permission[]{ Permission.valueOfExistingOrCreate( "webapi.core" ),
                                                                                    AIPermissions.AI } )
        {
        }, "webapi.core" );
    }

    /**
     * Register providers.
     *
     * @param manager the manager
     */
    private void registerProviders(ServerPluginManager manager)
    {
        // Each provider type is registered as a separate AIProviderType extension. Supporting
        // another provider therefore means adding one register call here.
        manager.register( AIProviderType.class, new AzureOpenAiProvider() );
        manager.register( AIProviderType.class, new ClaudeProvider() );
        manager.register( AIProviderType.class, new CustomProvider() );
        manager.register( AIProviderType.class, new DeepSeekProvider() );
        manager.register( AIProviderType.class, new GeminiProvider() );
        manager.register( AIProviderType.class, new ChatGptProvider() );
        manager.register( AIProviderType.class, new LlamaCppProvider() );
        manager.register( AIProviderType.class, new MistralAiProviderType() );
        manager.register( AIProviderType.class, new OllamaProviderType() );
    }

    /**
     * Register all providers that are always available directly (i.e. don't need another plugin)
     * @param spm The plugin manager for us to register with
     */
    @Override
    public void registerExtension( final ServerPluginManager spm )
    {
        // Everything registered before the first runIfPluginLoaded call needs no other plugin.
        // Everything after it depends on an optional plugin and is registered only if that plugin
        // is loaded.
        registerProviders( spm );
        spm.register( JevProvider.class, new JevProviderImpl() );
        // Only the CLI and skills tools are unconditional. WebAPIAITool is added further below and
        // only with webapi.core.
        spm.register( AITool.class, new CLIAITool() );
        spm.register( AITool.class, new SkillsAITool() );
        // The AI keys and the skills structure are always available. The bot, task planner, spam
        // filter and translations structures are added below, each only together with its plugin.
        spm.register( ConfigStructureProvider.class, new AIConfigKeys() );
        spm.register( ConfigStructureProvider.class, new AiSkillsStructureProvider() );
        // The general, integration and skills configuration pages are registered without a plugin
        // check. Their HTML and scripts are bundled in the remotegui block below.
        spm.register( ConfigPage.class, new AiConfigPage() );
        spm.register( ConfigPage.class, new AiIntegrationConfigPage() );
        spm.register( ConfigPage.class, new AiSkillsConfigPage() );

        // The collaboration bot requires the cowork plugin. Its handler and listener read the AI
        // connection from the shared configStructure.
        spm.runIfPluginLoaded( "cowork", new Executable()
        {
            @Override
            public void execute()
            {
                spm.register( ConfigStructureProvider.class, new CoWorkBotStructureProvider() );
                // One handler object is registered under both CoWorkCommandHandler and
                // CoWorkCommandProvider, so the commands it offers and the code that handles them
                // are kept in one place.
                CoWorkBotCommandHandler commandHandler = new CoWorkBotCommandHandler( configStructure );
                spm.register( CoWorkCommandHandler.class, commandHandler );
                spm.register( CoWorkCommandProvider.class, commandHandler );

                spm.register( CoWorkMessageListener.class, new AiMessageListener( configStructure ) );

                // This check is nested inside the cowork block. The daily message template posts
                // through a cowork result action and is run by the task planner, so it is
                // registered only when both plugins are loaded.
                spm.runIfPluginLoaded( "taskplanner", new Executable()
                {
                    @Override
                    public void execute()
                    {
                        registerDailyMessageTemplate( spm );
                    }
                } );
            }
        } );

        // With the reporting plugin, AI queries become available as a user-defined formula
        // function that reads its connection from configStructure.
        spm.runIfPluginLoaded( "reporting", new Executable()
        {
            @Override
            public void execute()
            {
                spm.register( UserDefinedFunction.class, new AIUserDefinedFunction( configStructure ) );
            }
        } );

        // The AI query job factory takes the shared store, while the Jev job factory is built
        // without it.
        spm.runIfPluginLoaded( "taskplanner", new Executable()
        {
            @Override
            public void execute()
            {
                spm.register( JobFactory.class, new AIQueryJobFactory( configStructure ) );
                spm.register( JobFactory.class, new JevJobFactory() );
                spm.register( ConfigStructureProvider.class, new TaskPlannerStructureProvider() );
                spm.register( TriggerFactory.class, new AiTriggerFactory() );
                // This migration step needs both the task planner and the setup wizard. The
                // provider selection step registered below needs only the setup wizard.
                spm.runIfPluginLoaded( "setupwizard", new Executable()
                {
                    @Override
                    public void execute()
                    {
                        spm.register( SetupStep.class, new AiTaskPlannerActionMigrationStep() );
                    }
                } );
            }
        } );
        // This block is separate from the task planner block, so the provider selection migration
        // step is registered whenever the setup wizard is loaded.
        spm.runIfPluginLoaded( "setupwizard", new Executable()
        {
            @Override
            public void execute()
            {
                spm.register( SetupStep.class, new AiProviderSelectionMigrationStep() );
            }
        } );

        // Both templates registered here end in help desk result actions, as does the categorize
        // action factory. They therefore wait for taskplanner.helpdesk rather than taskplanner
        // alone.
        spm.runIfPluginLoaded( "taskplanner.helpdesk", new Executable()
        {
            @Override
            public void execute()
            {
                spm.register( ResultActionFactory.class, new CategorizeActionFactory( configStructure ) );
                registerCategorizingTemplate( spm );
                registerTranslatingTemplate( spm );
            }

        } );

        // SpamFilterConfigStructure defines the prompt and active-flag keys that the listeners
        // added in init watch. The ticket listener receives help desk ticket events and uses the
        // shared store.
        spm.runIfPluginLoaded( "helpdesk", new Executable()
        {
            @Override
            public void execute()
            {
                spm.register( ConfigStructureProvider.class, new SpamFilterConfigStructure() );
                spm.register( TicketEventListener.class, new SpamFilterTicketListener( configStructure ) );
            }
        } );

        spm.runIfPluginLoaded( "statistics", new Executable()
        {
            @Override
            public void execute()
            {
                // Descriptions for the AI event log entries, such as those logged from init, are
                // registered only when the statistics plugin is present.
                spm.register( EventLogDescription.class, new AILogEventDescription() );
            }

        } );

        // Web GUI resources are grouped into combined files. Each group is registered with the
        // target application remotegui, a numeric value and a target file name such as
        // defaulttheme.css.
        spm.runIfPluginLoaded( "remotegui", new Executable()
        {
            @Override
            public void execute()
            {
                /* Register CSS */
                FileCombiner.CombinedFile combined = new FileCombiner.CombinedFile( "text/css" );
                // Paths start with a slash, so getResource-style lookup resolves them from the
                // classpath root. getClass() here is the anonymous Executable, which is loaded by
                // this plugin's class loader.
                combined.add( getClass(), "/com/inet/plugin/ai/client/css/aidefault.css" );
                combined.add( getClass(), "/com/inet/plugin/ai/client/css/aiworkingpanel.css" );
                combined.add( getClass(), "/com/inet/plugin/ai/client/css/ai-skills-config.css" );
                spm.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", 147, "defaulttheme.css", combined ) );
                    
                /* Register config JS */
                FileCombiner.CombinedFile configJsFile = new FileCombiner.CombinedFile( "application/x-javascript; charset=utf-8" );
                // The two configuration scripts and the client configuration messages go into one
                // bundle named configAppExtras.js.
                configJsFile.add( getClass(), "/com/inet/plugin/ai/structure/js/aiprovider_config.js" );
                configJsFile.add( getClass(), "/com/inet/plugin/ai/config/js/configuration.ai.skills.controller.js" );
                configJsFile.addMessages( MSG_CLIENT_CONFIG );
                spm.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", 1001, "configAppExtras.js", configJsFile ) );
                
                /* Register config HTML */
                FileCombiner.CombinedFile configHtmlFile = new FileCombiner.CombinedFile( "text/html; charset=utf-8" );
                // The general and skills HTML pages share the numeric value 218 but have different
                // file names, so each page is its own combined file.
                configHtmlFile.add( getClass(), "/com/inet/plugin/ai/config/html/configuration.ai.html" );
                spm.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", 218, "configuration.ai.html", configHtmlFile ) );

                /* Register skills config HTML */
                FileCombiner.CombinedFile skillsPageHtml = new FileCombiner.CombinedFile( "text/html; charset=utf-8" );
                skillsPageHtml.add( getClass(), "/com/inet/plugin/ai/config/html/configuration.ai.skills.html" );
                spm.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", 218, "configuration.ai.skills.html", skillsPageHtml ) );

                // The working panel script goes into remotegui.lib.js. In this bundle the messages
                // are added before the script, whereas the config bundle above adds them after its
                // scripts.
                FileCombiner.CombinedFile js = new FileCombiner.CombinedFile( "application/x-javascript; charset=utf-8" );
                js.addMessages( MSG_CLIENT_WORKING_PANEL );
                js.add( getClass(), "/com/inet/plugin/ai/client/aiworkingpanel.js" );
                spm.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", 200, "remotegui.lib.js", js ) );

                /* Register config app script modules */
                JavaScriptModule.registerJavaScriptModule( spm, getClass(), "/com/inet/plugin/ai/config/js/ai-skills-config-page.js" );

                // Service methods for the client: CancelExecutor, plus the list and save methods
                // for the skills page.
                spm.register( ServiceMethod.class, new CancelExecutor() );
                spm.register( ServiceMethod.class, new ListAiSkillsMethod() );
                spm.register( ServiceMethod.class, new SaveAiSkillsMethod() );
            }
        } );

        // The Less sources for the sprites, the working panel and the skills page are registered
        // as remotegui theme resources. Class.getResource returns null for a path that does not
        // exist.
        spm.runIfPluginLoaded( "theme", new Executable()
        {
            @Override
            public void execute()
            {
                spm.register( ThemeResource.class, new ThemeResource( "remotegui", getClass().getResource( "/com/inet/plugin/ai/client/css/ai-sprites.less" ) ) );
                spm.register( ThemeResource.class, new ThemeResource( "remotegui", getClass().getResource( "/com/inet/plugin/ai/client/css/aiworkingpanel.less" ) ) );
                spm.register( ThemeResource.class, new ThemeResource( "remotegui", getClass().getResource( "/com/inet/plugin/ai/client/css/ai-skills-config.less" ) ) );
            }
        } );

        // The web API extension and WebAPIAITool both need webapi.core. The tool then joins
        // CLIAITool and SkillsAITool among the AITool extensions.
        spm.runIfPluginLoaded( "webapi.core", new Executable()
        {
            @Override
            public void execute()
            {
                spm.register( WebAPIExtension.class, new AIWebApiExtension() );
                spm.register( AITool.class, new WebAPIAITool() );
            }
        } );

        // With the translations plugin, the AI is registered as an external translations provider
        // together with its own configuration structure.
        spm.runIfPluginLoaded( "translations", new Executable()
        {
            @Override
            public void execute()
            {
                spm.register( ExternalTranslationsProvider.class, new AiTranslationsProvider() );
                spm.register( ConfigStructureProvider.class, new TranslationsConfigStructure() );
            }
        } );
    }

    /**
     * Registers the 'categorizing a ticket' task template.
     *
     * @param manager The {@link ServerPluginManager}.
     */
    protected void registerCategorizingTemplate( ServerPluginManager manager )
    {
        // The task definition and the template below use the same id string.
        TaskDefinition taskDefinition = new TaskDefinition( "_gptcategorizingtemplate" );

        // Trigger properties are plain string pairs handed to the taskplanner.helpdesk trigger.
        // This template sets FilterType and the dispatched filter key, while the translating
        // template sets only FilterType.
        Map<String, String> propertyMap = new HashMap<>();
        propertyMap.put( "FilterType", "FilterTypeNone" );
        propertyMap.put( "dispatchedFilterKey", "dispatchedFilter.any" );
        TriggerDefinition trigger = new TriggerDefinition( "taskplanner.helpdesk", propertyMap );
        taskDefinition.addTrigger( trigger );

        Map<String, String> chatgptJobProperties = new HashMap<>();
        // The reply is written unchanged into the ticket category by the result action below. That is
        // why the prompt demands a single word without punctuation from the fixed list. Renaming a
        // category here changes the value written to the ticket. {ticket.inquirytext} is a
        // placeholder inside the prompt.
        chatgptJobProperties.put( "PROPERTY_REQUEST",
                                  "(This will be English since AI tends to be a bit better with English input.) Read the text that I give you underneath, and categorize it as follows:\n" +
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
        // All three templates use the job type AIJob. The reply from this job is what
        // [aiquery.response] refers to in the result action.
        JobDefinition chatgptJob = new JobDefinition( "AIJob", chatgptJobProperties );
        taskDefinition.addJob( chatgptJob );

        // The result action result.setticketfield fills {Ticket ID} from the triggering ticket,
        // names the category field in fieldToChange, and puts the AI reply into Category. A reply
        // that is not one of the prompt's category names is written there as it is.
        Map<String, String> setTicketFieldProperties = new HashMap<>();
        setTicketFieldProperties.put( "Ticket ID", "{Ticket ID}" );
        setTicketFieldProperties.put( "fieldToChange", "FilterTypeCategory" );
        setTicketFieldProperties.put( "Category", "[aiquery.response]" );
        ResultActionDefinition openAiAction = new ResultActionDefinition( "result.setticketfield", setTicketFieldProperties );
        taskDefinition.addResultAction( openAiAction );

        // The template is created with an empty field list.
        List<String> fields = new ArrayList<>();
        // set access rights
        TaskTemplateDefinition template = new TaskTemplateDefinitionImpl( "_gptcategorizingtemplate", MSG, "Template.Categorizing", "Template.Categorizing.desc",
                                                                          taskDefinition, fields )
        {
            // Availability requires a current user account that is a supporter and that also
            // passes the configuration permission check. A null account or a non-supporter returns
            // false without the permission ever being checked.
            @Override
            public boolean isAvailable()
            {
                UserAccount userAccount = UserManager.getInstance().getCurrentUserAccount();
                if( userAccount != null && HDUsersAndGroups.isSupporter( userAccount ) )
                {
                    return SystemPermissionChecker.checkAccess( Permission.CONFIGURATION );
                }
                return false;
            }
        };
        // Registered once per call. This method runs only from the taskplanner.helpdesk block in
        // registerExtension.
        manager.register( TaskTemplateDefinition.class, template );
    }

    /**
     * Registers the 'translating an email' task template.
     *
     * @param manager The {@link ServerPluginManager} to register with.
     */
    protected void registerTranslatingTemplate( ServerPluginManager manager )
    {
        // Like the categorizing template, the task id and the template id below are the same
        // string.
        TaskDefinition taskDefinition = new TaskDefinition( "_gpttranslatingtemplate" );

        // Only FilterType is set, and the trigger id is trigger.helpdesk.emailreceived rather than
        // the generic help desk trigger used for categorizing.
        Map<String, String> propertyMap = new HashMap<>();
        propertyMap.put( "FilterType", "FilterTypeNone" );
        TriggerDefinition trigger = new TriggerDefinition( "trigger.helpdesk.emailreceived", propertyMap );
        taskDefinition.addTrigger( trigger );

        Map<String, String> chatgptJobProperties = new HashMap<>();
        // The prompt asks for a translation in either direction between German and English. It
        // wraps {action.steptext} in triple quotes so that the text to translate is set apart from
        // the instructions.
        chatgptJobProperties.put( "PROPERTY_REQUEST",
                                  "Translate the following text for me into English if it is in German, and into German if it is in English.\n" +
                                  "Do NOT add any explanations of your own.\n" + 
                                  "ONLY REPLY WITH THE TRANSLATED TEXT.\n" + 
                                  "---\n" +
                                  "This is the text to translate:\n" + 
                                  "\n" + 
                                  "\"\"\"\n" +
                                   "{action.steptext}\n" + 
                                   "\"\"\"" );
        // Same AIJob type as the other templates. Its reply is available to the result action as
        // [aiquery.response].
        JobDefinition chatgptJob = new JobDefinition( "AIJob", chatgptJobProperties );
        taskDefinition.addJob( chatgptJob );

        // Instead of setting a field, result.applyactiontoticket applies the ticket action with id
        // "1" together with its display text. The message is the reply preceded by a fixed label
        // line and a blank line.
        Map<String, String> setTicketFieldProperties = new HashMap<>();
        setTicketFieldProperties.put( "Ticket ID", "{Ticket ID}" );
        setTicketFieldProperties.put( "PROPERTY_ACTION_TO_APPLY", "1" );
        setTicketFieldProperties.put( "PROPERTY_ACTION_TO_APPLY.display", "Bearbeiten" );
        setTicketFieldProperties.put( "prop_message", "(ChatGPT)\n\n[aiquery.response]" );
        ResultActionDefinition openAiAction = new ResultActionDefinition( "result.applyactiontoticket", setTicketFieldProperties );
        taskDefinition.addResultAction( openAiAction );

        // Access rule as in the categorizing template: a supporter who also has the configuration
        // permission.
        List<String> fields = new ArrayList<>();
        // set access rights
        TaskTemplateDefinition template = new TaskTemplateDefinitionImpl( "_gpttranslatingtemplate", MSG, "Template.Translating", "Template.Translating.desc",
                                                                          taskDefinition, fields )
        {
            @Override
            public boolean isAvailable()
            {
                UserAccount userAccount = UserManager.getInstance().getCurrentUserAccount();
                if( userAccount != null && HDUsersAndGroups.isSupporter( userAccount ) )
                {
                    return SystemPermissionChecker.checkAccess( Permission.CONFIGURATION );
                }
                return false;
            }
        };

        manager.register( TaskTemplateDefinition.class, template );
    }

    /**
     * Registers the task definition template for a daily message .
     *
     * @param manager The {@link ServerPluginManager} to use for the registration.
     */
    protected void registerDailyMessageTemplate( ServerPluginManager manager )
    {
        // Called only from the taskplanner block nested inside the cowork block, so both plugins
        // are present when this runs.
        final TaskDefinition taskDefinition = new TaskDefinition( "_gptdailymessagetemplate" );

        // The schedule is passed as a string under trigger.cron.expression, and trigger.cron reads
        // it from there. This method does not check the expression.
        final Map<String, String> propertyMap = new HashMap<>();
        propertyMap.put( "trigger.cron.expression", "0 8 * * ? *" );
        final TriggerDefinition trigger = new TriggerDefinition( "trigger.cron", propertyMap );
        taskDefinition.addTrigger( trigger );

        Map<String, String> chatGptJobProperties = new HashMap<>();
        // Unlike the two help desk templates, this prompt contains no placeholders; it is sent
        // unchanged on every run.
        chatGptJobProperties.put( "PROPERTY_REQUEST", "Pick a random letter from A to Z. Give me an interesting fact about a topic which begins with this letter. "
                                                      + "Title it \"Interesting Fact of the Day\" and begin with the statement \"Good morning everyone!\"" );
        final JobDefinition chatGptJob = new JobDefinition( "AIJob", chatGptJobProperties );
        taskDefinition.addJob( chatGptJob );

        // The AI reply is posted unchanged through result.cowork.message via the
        // [aiquery.response] placeholder in the message property.
        Map<String, String> coWorkActionProperties = new HashMap<>();
        coWorkActionProperties.put( "message", "[aiquery.response]" );
        final ResultActionDefinition coWorkAction = new ResultActionDefinition( "result.cowork.message", coWorkActionProperties );
        taskDefinition.addResultAction( coWorkAction );

        List<String> fields = new ArrayList<>();
        // set access rights
        TaskTemplateDefinition template = new TaskTemplateDefinitionImpl( "_gptdailymessagetemplate", MSG, "Template.DailyMessage", "Template.DailyMessage.desc",
                                                                          taskDefinition, fields )
        {
            // Availability depends only on the cowork permission. There is no supporter or
            // configuration check, unlike the help desk templates.
            @Override
            public boolean isAvailable()
            {
                return SystemPermissionChecker.checkAccess( Permission.valueOfExistingOrCreate( "cowork" ) );
            }
        };
        manager.register( TaskTemplateDefinition.class, template );
    }

    /**
     * Calls the action with the new value when the given configuration key was modified.
     */
    record KeyChangeListener(String key,
                                     Consumer<String> action)
    implements
    ConfigurationChangeListener
    {

        @Override
        public void configurationChanged( ConfigurationChangeEvent event )
        {
            // Only events whose type is 2 are handled. The cast below relies on this check, and
            // other event types are ignored.
            if( event.getType() == 2 )
            {
                ConfigurationModificationEvent modEvent = (ConfigurationModificationEvent)event;
                // The action runs only when this listener's key is among the changed keys. For
                // example, a save that changes only the prompt key runs the prompt listener and
                // skips the active-flag listener.
                if( modEvent.getChangedKeys().contains( key ) )
                {
                    // The action receives the key's value as read from the event's changed
                    // configuration.
                    action.accept( event.getChangedConfiguration().get( key ) );
                }
            }
        }
    }

    /**
     * Registers the configuration migrator and the logging of spam filter configuration changes.
     *
     * @param spm the plugin manager
     */
    @Override
    public void init( final ServerPluginManager spm )
    {
        // The provider migrator is added outside any plugin check, so stored AI settings are
        // migrated whether or not the help desk is loaded.
        ConfigurationManager.getInstance().addConfigurationMigrator( new AiProviderMigrator() );
        // log changes of the spam filter configuration
        spm.runIfPluginLoaded( "helpdesk", new Executable()
        {
            @Override
            public void execute()
            {
                // Each KeyChangeListener watches one key. When the spam filter prompt changes,
                // ChangedSpamFilter is logged with the current user account and the new prompt
                // text.
                ConfigurationManager.getInstance()
                        .addConfigurationChangeListener( new KeyChangeListener( SpamFilterConfigStructure.spamFilterPrompt.getKey(), s -> AILogEvents.ChangedSpamFilter.log( UserManager.getInstance().getCurrentUserAccount(), s, null, "spamfilter" ) ) );
                ConfigurationManager.getInstance()
                        .addConfigurationChangeListener( new KeyChangeListener( SpamFilterConfigStructure.spamFilterActive.getKey(), s -> {
                            // The "true".equals(s) comparison does not fail on null. A null value,
                            // or any value other than exactly "true" (for example "TRUE" or
                            // "false"), logs DeactivatedSpamFilter.
                            if( "true".equals( s ) )
                            {
                                AILogEvents.ActivatedSpamFilter.log( UserManager.getInstance().getCurrentUserAccount(), s, null, "spamfilter" );
                            }
                            else
                            {
                                AILogEvents.DeactivatedSpamFilter.log( UserManager.getInstance().getCurrentUserAccount(), s, null, "spamfilter" );
                            }
                        } ) );
            }
        } );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset()
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void restart()
    {
    }

}
