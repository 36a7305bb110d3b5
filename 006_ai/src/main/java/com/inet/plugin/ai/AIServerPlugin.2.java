/*
 * Registers the AI plugin's parts with the server plugin manager and logs changes to the
 * spam-filter settings. registerExtension creates one AIProviderRegistry, registers nine provider
 * types plus the settings and MCP server configuration providers, then hands the registry to the
 * bot, reporting, task planner, categorize-action and spam-filter components, each only when its
 * host plugin is loaded; the nested checks require two plugins at once. Each of the three template
 * methods builds a task from a trigger, an AI job and a result action, then registers it as a
 * template whose visibility is decided when asked. init adds a config migrator and
 * ConfigKeyListener instances that log spam-filter changes, then restarts the MCP clients. The
 * static AI_MANAGER_INSTANCE stays null until registerExtension runs.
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
import com.inet.plugin.ai.api.McpToolRegistry;
import com.inet.plugin.ai.coworkbot.AutoReplyListener;
import com.inet.plugin.ai.coworkbot.BotConfigProvider;
import com.inet.plugin.ai.coworkbot.CoWorkBotCommandHandler;
import com.inet.plugin.ai.logging.GptEventLogDescription;
import com.inet.plugin.ai.logging.GptEventType;
import com.inet.plugin.ai.migrators.AiTaskPlannerMigratorSetupStep;
import com.inet.plugin.ai.migrators.GptConfigMigrator;
import com.inet.plugin.ai.reporting.AIUserDefinedFunction;
import com.inet.plugin.ai.spamfilter.SpamFilterTicketListener;
import com.inet.plugin.ai.structure.AIProviderRegistry;
import com.inet.plugin.ai.structure.AIProviderSettings;
import com.inet.plugin.ai.structure.AzureProviderType;
import com.inet.plugin.ai.structure.ClaudeProviderType;
import com.inet.plugin.ai.structure.CustomProviderType;
import com.inet.plugin.ai.structure.DeepSeekProviderType;
import com.inet.plugin.ai.structure.GeminiProviderType;
import com.inet.plugin.ai.structure.GptProviderType;
import com.inet.plugin.ai.structure.LlamaCppProviderType;
import com.inet.plugin.ai.structure.MistralProviderType;
import com.inet.plugin.ai.structure.OllamaProviderType;
import com.inet.plugin.ai.structure.SpamFilterConfigProvider;
import com.inet.plugin.ai.taskplanner.action.categorizeaction.CategorizeActionFactory;
import com.inet.plugin.ai.taskplanner.job.gptjob.AIJobFactory;
import com.inet.plugin.ai.taskplanner.trigger.ai.AITriggerFactory;
import com.inet.plugin.ai.tools.McpServersConfigProvider;
import com.inet.plugin.ai.tools.TaskPlannerConfigProvider;
import com.inet.plugin.help.ConfigHelpProvider;
import com.inet.plugin.help.HelpProviderImpl;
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
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import javax.annotation.Nonnull;

/**
 * Every plugin name tested with runIfPluginLoaded below appears in optionalDependencies, so each
 * of those blocks may simply never run; only htmlengine is a hard dependency.
 */
@PluginInfo(
        id = "ai",
        group = "communication;taskplanner",
        dependencies = "htmlengine",
        optionalDependencies = "cowork;taskplanner;taskplanner.helpdesk;reporting;helpdesk;statistics;theme;remotegui;setupwizard",
        packages = "com.inet.plugin.ai.api;io.modelcontextprotocol;com.fasterxml.jackson;reactor.core;org.reactivestreams",
        internal = "mcp.jar;jackson-annotations.jar;jackson-core.jar;jackson-databind.jar;reactor-core.jar;reactive-streams.jar",
        version = "25.10.415",
        icon = "com/inet/plugin/ai/pluginai_48.png",
        flags = "designer")
public class AIServerPlugin implements ServerPlugin {

    /**
     * The same bundle supplies the template titles and descriptions below and is added to the
     * combined configuration script.
     */
    public static final I18nMessages MSG = new I18nMessages("com.inet.plugin.ai.structure.i18n.ConfigStructure", AIServerPlugin.class);

	public static final Logger LOGGER = LogManager.getLogger("AI");
	/**
	 * Public, static and mutable: it is assigned inside registerExtension, so any reader that runs
	 * before that call sees null.
	 */
	public static AIProviderManager AI_MANAGER_INSTANCE;

    /**
     * Two help providers are added, one gated by the configuration permission and one by a
     * taskplanner permission that valueOfExistingOrCreate looks up, or creates if none exists.
     */
    @Override
    public void registerHelp(HelpProviderContainer helpProviderContainer)
    {
        helpProviderContainer.add(
            new ConfigHelpProvider("configuration",
                                   9548,
                                   Permission.CONFIGURATION)
            {
            }, new String[]{"configuration"});

        helpProviderContainer.add(
            new HelpProviderImpl("taskplanner",
                                   9547,
                                   Permission.valueOfExistingOrCreate("taskplanner"))
            {
            }, new String[]{"taskplanner"});
    }

    @Override
    public void registerExtension(ServerPluginManager spm) {
		// This one registry object is shared by the manager and by every component below that
		// takes it in its constructor.
		AIProviderRegistry registry = new AIProviderRegistry();
        // The provider types are registered with the plugin manager as AIProviderType extensions;
        // nothing here adds them to the registry object directly.
        spm.register(ConfigStructureProvider.class, new AIProviderSettings());
        spm.register(AIProviderType.class, new AzureProviderType());
        spm.register(AIProviderType.class, new ClaudeProviderType());
        spm.register(AIProviderType.class, new CustomProviderType());
        spm.register(AIProviderType.class, new DeepSeekProviderType());
        spm.register(AIProviderType.class, new GeminiProviderType());
        spm.register(AIProviderType.class, new GptProviderType());
        spm.register(AIProviderType.class, new LlamaCppProviderType());
        spm.register(AIProviderType.class, new MistralProviderType());
        spm.register(AIProviderType.class, new OllamaProviderType());

        spm.register(ConfigStructureProvider.class, new McpServersConfigProvider());

		// Assigned before any of the conditional blocks are requested, so components they register
		// can already read the static field.
		AI_MANAGER_INSTANCE = new AIProviderManager(registry);
        // Bot configuration, commands and auto-replies exist only with the cowork plugin; one
        // handler object is registered both as a command handler and as a command provider.
        spm.runIfPluginLoaded("cowork", new Executable() {
            @Override
            public void execute() {
                spm.register(ConfigStructureProvider.class, new BotConfigProvider());
                CoWorkBotCommandHandler botCommandHandler = new CoWorkBotCommandHandler(registry);
                spm.register(CoWorkCommandHandler.class, botCommandHandler);
                spm.register(CoWorkCommandProvider.class, botCommandHandler);
                AutoReplyListener listener = new AutoReplyListener(registry);
                spm.register(CoWorkMessageListener.class, listener);

                // Nested check: the daily message template uses a cron trigger and a cowork
                // message action, so it is registered only when both cowork and taskplanner are
                // loaded.
                spm.runIfPluginLoaded("taskplanner", new Executable() {
                    @Override
                    public void execute() {
                        registerDailyMessageTemplate(spm);
                    }
                });
            }
        });

        // Makes an AI function available to report formulas, backed by the shared registry.
        spm.runIfPluginLoaded("reporting", new Executable() {
            @Override
            public void execute() {
                spm.register(UserDefinedFunction.class, new AIUserDefinedFunction(registry));
            }
        });

        // Task planner support adds the AI job factory, trigger factory and a configuration page;
        // the migration setup step needs setupwizard as well, hence the inner check.
        spm.runIfPluginLoaded("taskplanner", new Executable() {
            @Override
            public void execute() {
                spm.register(JobFactory.class, new AIJobFactory(registry));
                spm.register(ConfigStructureProvider.class, new TaskPlannerConfigProvider());
                spm.register(TriggerFactory.class, new AITriggerFactory());

                spm.runIfPluginLoaded("setupwizard", new Executable() {
                    @Override
                    public void execute() {
                        spm.register(SetupStep.class, new AiTaskPlannerMigratorSetupStep());
                    }
                });
            }
        });

        // The categorize action factory and both ticket templates depend on the helpdesk task
        // planner integration, so all three are registered together.
        spm.runIfPluginLoaded("taskplanner.helpdesk", new Executable() {
            @Override
            public void execute() {
                spm.register(ResultActionFactory.class, new CategorizeActionFactory(registry));

                registerCategorizingTemplate(spm);
                registerTranslatingTemplate(spm);
            }
        });

		// Spam filtering gets a configuration page and a ticket event listener; init adds the
		// matching change-logging listeners under the same helpdesk check.
		spm.runIfPluginLoaded("helpdesk", new Executable() {
			@Override
			public void execute() {
				spm.register(ConfigStructureProvider.class, new SpamFilterConfigProvider());
				spm.register(TicketEventListener.class, new SpamFilterTicketListener(registry));
			}
		});

        spm.runIfPluginLoaded("statistics", new Executable() {
            @Override
            public void execute() {
                // Supplies event log descriptions for the AI event types when statistics is
                // loaded.
                spm.register(EventLogDescription.class, new GptEventLogDescription());
            }
        });

        spm.runIfPluginLoaded("remotegui", new Executable() {
            @Override
            public void execute() {
                // The stylesheet is combined into the remotegui default theme CSS, and the
                // provider configuration script into configAppExtras.js.
                FileCombiner.CombinedFile cssGroup = new FileCombiner.CombinedFile("text/css");
                // Inside an anonymous Executable, getClass() returns that anonymous class, so the
                // absolute resource paths resolve through this plugin's own class loader.
                cssGroup.add(getClass(), "/com/inet/plugin/ai/css/gptdefault.css");
                spm.register(CombinedFileDescription.class, new CombinedFileDescription("remotegui", 147, "defaulttheme.css", cssGroup));

                FileCombiner.CombinedFile aiJS = new FileCombiner.CombinedFile("application/x-javascript; charset=utf-8");
                aiJS.add(getClass(), "/com/inet/plugin/ai/structure/js/aiprovider_config.js");

                // Puts the MSG texts into the same combined script output as aiprovider_config.js.
                aiJS.addMessages(MSG);

                spm.register(CombinedFileDescription.class, new CombinedFileDescription("remotegui", 1001, "configAppExtras.js", aiJS));
            }
        });

        spm.runIfPluginLoaded("theme", new Executable() {
            @Override
            public void execute() {
                // Class.getResource returns null if the LESS file is not found, and that null
                // would be passed to ThemeResource.
                spm.register(ThemeResource.class, new ThemeResource("remotegui", getClass().getResource("/com/inet/plugin/ai/css/gpt-sprites.less")));
            }
        });
	}

    /**
     * Register the "Categorizing" task with a ticket.
     * @param spm
     */
    protected void registerCategorizingTemplate(ServerPluginManager spm) {

        // The same id string is used for the task definition and for the template registered at
        // the end.
        TaskDefinition taskDefinition = new TaskDefinition("_gptcategorizingtemplate");

        Map<String, String> taskTriggerSettings = new HashMap<>();
        taskTriggerSettings.put("FilterType", "FilterTypeNone");
        taskTriggerSettings.put("dispatchedFilterKey", "dispatchedFilter.any");
        TriggerDefinition triggerDefinition = new TriggerDefinition("taskplanner.helpdesk", taskTriggerSettings);
        taskDefinition.addTrigger(triggerDefinition);

        Map<String, String> jobSettings = new HashMap<>();
        // The action below sets the category from [aiquery.response], so the prompt demands a
        // single bare word with no punctuation or explanation; {ticket.inquirytext} marks where
        // the ticket text is inserted.
        jobSettings.put("PROPERTY_REQUEST", "(This will be English since AI tends to be a bit better with English input.)"
            + " Read the text that I give you underneath, and categorize it as follows:"
            + "\n"
            + "\nHaving to do with a printer, category \"Drucker\""
            + "\nHaving to do with Microsoft, category \"Microsoft\""
            + "\nHaving to do with networking, category \"Netzwerk\""
            + "\nIf you cannot find a good category, pick \"Sonstiges\""
            + "\n"
            + "\nNOTE: ONLY REPLY WITH THE ONE WORD OF THE CATEGORY. DO NOT INCLUDE PUNCTUATION. DO NOT EXPLAIN ANYTHING."
            + "\n"
            + "\nHere is the text I want you to categorize:"
            + "\n"
            + "\n{ticket.inquirytext}");
        // The job is referenced only by the type name AIJob; this method does not check that a
        // factory for it exists.
        JobDefinition jobDefinition = new JobDefinition("AIJob", jobSettings);
        taskDefinition.addJob(jobDefinition);

        Map<String, String> actionSettings = new HashMap<>();
        // Values in braces and brackets are stored here as literal strings; nothing in this method
        // substitutes them.
        actionSettings.put("Ticket ID", "{Ticket ID}");
        actionSettings.put("fieldToChange", "FilterTypeCategory");
        actionSettings.put("Category", "[aiquery.response]");
        ResultActionDefinition actionDefinition = new ResultActionDefinition("result.setticketfield", actionSettings);
        taskDefinition.addResultAction(actionDefinition);

        // Empty list: the template declares no variable descriptions.
        ArrayList<String> variableDescriptions = new ArrayList<>();
        // An anonymous subclass, so availability is checked against whoever is the current user
        // each time isAvailable is called, not fixed at registration.
        TaskTemplateDefinition templateDefinition = new TaskTemplateDefinitionImpl(
            "_gptcategorizingtemplate",
            MSG,
            "Template.Categorizing",
            "Template.Categorizing.desc",
            taskDefinition,
            variableDescriptions)
        {
            @Override
            public boolean isAvailable()
            {
                //only show it to supporters that are allowed to configure the server
                UserAccount user = UserManager.getInstance().getCurrentUserAccount();
                // Short-circuit order: a null user returns false before isSupporter is called, and
                // the configuration permission is checked only for supporters.
                return user != null
                        && HDUsersAndGroups.isSupporter(user)
                        && SystemPermissionChecker.checkAccess(Permission.CONFIGURATION);
            }
        };
        spm.register(TaskTemplateDefinition.class, templateDefinition);
    }

    /**
     * Register the "Translating" task with a ticket.
     * @param spm
     */
    protected void registerTranslatingTemplate(ServerPluginManager spm) {

        TaskDefinition taskDefinition = new TaskDefinition("_gpttranslatingtemplate");

        Map<String, String> taskTriggerSettings = new HashMap<>();
        taskTriggerSettings.put("FilterType", "FilterTypeNone");
        // Fires on received helpdesk email rather than on the generic helpdesk trigger used by the
        // categorizing template, and sets only FilterType.
        TriggerDefinition triggerDefinition = new TriggerDefinition("trigger.helpdesk.emailreceived", taskTriggerSettings);
        taskDefinition.addTrigger(triggerDefinition);

        Map<String, String> jobSettings = new HashMap<>();
        // Triple quotes around {action.steptext} mark where the text to translate starts and ends,
        // and the prompt asks for the translated text alone so it can be posted unchanged.
        jobSettings.put("PROPERTY_REQUEST", "Translate the following text for me into English if it is in German, and into German if it is in English.\n"
            + "Do NOT add any explanations of your own.\n"
            + "ONLY REPLY WITH THE TRANSLATED TEXT.\n"
            + "---\n"
            + "This is the text to translate:\n"
            + "\n"
            + "\"\"\"\n"
            + "{action.steptext}\n"
            + "\"\"\"");
        JobDefinition jobDefinition = new JobDefinition("AIJob", jobSettings);
        taskDefinition.addJob(jobDefinition);

        Map<String, String> actionSettings = new HashMap<>();
        actionSettings.put("Ticket ID", "{Ticket ID}");
        // The action value is stored together with a separate display label under the .display
        // key; both are plain strings here.
        actionSettings.put("PROPERTY_ACTION_TO_APPLY", "1");
        actionSettings.put("PROPERTY_ACTION_TO_APPLY.display", "Bearbeiten");
        // The posted message is a fixed marker line, a blank line, then the AI response
        // placeholder.
        actionSettings.put("prop_message", "(ChatGPT)\n\n[aiquery.response]");
        ResultActionDefinition actionDefinition = new ResultActionDefinition("result.applyactiontoticket", actionSettings);
        taskDefinition.addResultAction(actionDefinition);

        ArrayList<String> variableDescriptions = new ArrayList<>();
        TaskTemplateDefinition templateDefinition = new TaskTemplateDefinitionImpl(
            "_gpttranslatingtemplate",
            MSG,
            "Template.Translating",
            "Template.Translating.desc",
            taskDefinition,
            variableDescriptions)
        {
            // Same null-user, supporter and configuration-permission test as the categorizing
            // template.
            @Override
            public boolean isAvailable()
            {
                //only show it to supporters that are allowed to configure the server
                UserAccount user = UserManager.getInstance().getCurrentUserAccount();
                return user != null
                        && HDUsersAndGroups.isSupporter(user)
                        && SystemPermissionChecker.checkAccess(Permission.CONFIGURATION);
            }
        };
        spm.register(TaskTemplateDefinition.class, templateDefinition);
    }

    /**
     * Register the "Daily Message" job with a schedule trigger.
     * @param spm
     */
    protected void registerDailyMessageTemplate(ServerPluginManager spm) {

        // Called only from the nested cowork-and-taskplanner block in registerExtension.
        TaskDefinition taskDefinition = new TaskDefinition("_gptdailymessagetemplate");

        Map<String, String> scheduleTriggerSettings = new HashMap<>();

        // cron expression, the actual time the message is generated
        scheduleTriggerSettings.put("trigger.cron.expression", "0 8 * * ? *");
        TriggerDefinition triggerDefinition = new TriggerDefinition("trigger.cron", scheduleTriggerSettings);
        taskDefinition.addTrigger(triggerDefinition);

        Map<String, String> jobSettings = new HashMap<>();
        // The prompt leaves the letter and topic to the model, so each scheduled run can post a
        // different message.
        jobSettings.put("PROPERTY_REQUEST", "Pick a random letter from A to Z. Give me an interesting fact about a topic which begins with this letter. Title it \"Interesting Fact of the Day\" and begin with the statement \"Good morning everyone!\"");
        JobDefinition jobDefinition = new JobDefinition("AIJob", jobSettings);
        taskDefinition.addJob(jobDefinition);

        Map<String, String> resultSettings = new HashMap<>();
        resultSettings.put("message", "[aiquery.response]");
        // Sends the AI reply as a cowork message through the result.cowork.message action.
        ResultActionDefinition resultDefinition = new ResultActionDefinition("result.cowork.message", resultSettings);
        taskDefinition.addResultAction(resultDefinition);

        ArrayList<String> variableDescriptions = new ArrayList<>();
        TaskTemplateDefinition templateDefinition = new TaskTemplateDefinitionImpl(
            "_gptdailymessagetemplate",
            MSG,
            "Template.DailyMessage",
            "Template.DailyMessage.desc",
            taskDefinition,
            variableDescriptions)
        {
            // Unlike the ticket templates, no user account is looked up; availability rests only
            // on the cowork permission, which is created by name if it does not yet exist.
            @Override
            public boolean isAvailable()
            {
                //only show it to users with access to CoWork
                return SystemPermissionChecker.checkAccess(Permission.valueOfExistingOrCreate("cowork"));
            }
        };
        spm.register(TaskTemplateDefinition.class, templateDefinition);
    }
	
	@Override
	public void reset() {
	}

    /**
     * Order: the config migrator is added first, the helpdesk listeners next, and the MCP client
     * restart runs last on every init, whether or not helpdesk is loaded.
     */
    @Override
    public void init(ServerPluginManager spm) {
		// add a migrator for the config
		ConfigurationManager.getInstance().addConfigurationMigrator(new GptConfigMigrator());

		spm.runIfPluginLoaded("helpdesk", new Executable() {
			@Override
            public void execute() {
				// Each change to the spam filter prompt key is logged with the current user and
				// the new value that ConfigKeyListener passes in.
				ConfigurationManager.getInstance().addConfigurationChangeListener(
					new ConfigKeyListener(SpamFilterConfigProvider.spamFilterPrompt.getKey(), s -> {
						GptEventType.ChangedSpamFilter.log(UserManager.getInstance().getCurrentUserAccount(), s, null, "spamfilter");
					}
				));
				ConfigurationManager.getInstance().addConfigurationChangeListener(
					new ConfigKeyListener(SpamFilterConfigProvider.spamFilterActive.getKey(), s -> {
						// Only the exact string true counts as activation; any other value, null
						// included, takes the deactivation branch, because "true".equals(null) is
						// false.
						if ("true".equals(s)) {
							GptEventType.ActivatedSpamFilter.log(UserManager.getInstance().getCurrentUserAccount(), s, null, "spamfilter");
						} else {
							GptEventType.DeactivatedSpamFilter.log(UserManager.getInstance().getCurrentUserAccount(), s, null, "spamfilter");
						}
					}
				));
			}
		});
		McpToolRegistry.restartMcpClients();
    }

    @Override
	public void restart() {
	}

	/**
	 * Passes the new value of one configuration key to a handler whenever that key is modified.
	 */
	static class ConfigKeyListener implements ConfigurationChangeListener {
		/**
		 * The configuration key that is looked for in each event's set of changed keys.
		 */
		private final String key;
		private final Consumer<String> handler;

		ConfigKeyListener(@Nonnull String key, @Nonnull Consumer<String> handler) {
			this.key = key;
			this.handler = handler;
		}

		/**
		 * Only events of type 2 get past the first check, and only those are cast to
		 * ConfigurationModificationEvent, so the cast relies on type 2 always being a modification
		 * event; any other type returns before the cast.
		 */
		@Override
		public void configurationChanged(ConfigurationChangeEvent event) {
			if (event.getType() != 2) {
				return;
			}
			// For example, if the changed keys hold this key, the handler gets its value from the
			// changed configuration; if the key is absent, nothing happens, so each event calls
			// the handler at most once.
			if (((ConfigurationModificationEvent) event).getChangedKeys().contains(key)) {
				handler.accept(event.getChangedConfiguration().get(key));
			}
		}
	}
}
