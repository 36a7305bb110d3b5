/*
 * Sets up the AI server plugin. At registration it adds a configuration structure, six AI provider
 * types and help pages, and it attaches feature modules only for the optional plugins that are
 * loaded, handing five of them one shared AIIntegration instance. init is a separate entry point
 * that adds a configuration migrator and, when helpdesk is loaded, a helpdesk init module. Three
 * protected methods each build a task planner template from a trigger, one AIJob that carries a
 * prompt and a result action, then register it. A nested listener passes the new value of one
 * configuration key to a callback when a modification event names that key.
 */
package com.inet.plugin.ai;

import com.inet.classloader.I18nMessages;
import com.inet.config.ConfigurationChangeEvent;
import com.inet.config.ConfigurationChangeListener;
import com.inet.config.ConfigurationManager;
import com.inet.config.ConfigurationModificationEvent;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.permissions.Permission;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.ai.api.AIProviderType;
import com.inet.plugin.ai.migrators.AIConfigurationMigrator;
import com.inet.plugin.ai.structure.AIIntegration;
import com.inet.plugin.ai.structure.AIConfigStructureProvider;
import com.inet.plugin.ai.structure.FirstAIProviderType;
import com.inet.plugin.ai.structure.SecondAIProviderType;
import com.inet.plugin.ai.structure.ThirdAIProviderType;
import com.inet.plugin.ai.structure.FourthAIProviderType;
import com.inet.plugin.ai.structure.FifthAIProviderType;
import com.inet.plugin.ai.structure.SixthAIProviderType;
import com.inet.plugin.help.ConfigHelpProvider;
import com.inet.plugin.help.HelpProviderImpl;
import com.inet.taskplanner.server.api.TaskDefinition;
import com.inet.taskplanner.server.api.action.ResultActionDefinition;
import com.inet.taskplanner.server.api.job.JobDefinition;
import com.inet.taskplanner.server.api.template.TaskTemplateDefinition;
import com.inet.taskplanner.server.api.template.TaskTemplateDefinitionImpl;
import com.inet.taskplanner.server.api.trigger.TriggerDefinition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import javax.annotation.Nonnull;

/**
 * This plugin provides diverse AI-based functionalities for the server.
 */
@SuppressWarnings("unused")
@PluginInfo(id = "ai", group = "communication;taskplanner", optionalDependencies = "cowork;taskplanner;taskplanner.helpdesk;reporting;helpdesk;statistics;theme;remotegui;setupwizard", //
        packages = "com.inet.plugin.ai.api", //
        version = "24.10.163", icon = "com/inet/plugin/ai/pluginai_48.png", flags="designer"//
)
public class AIServerPlugin implements ServerPlugin {

    /**
     * Message bundle for this plugin's configuration texts; the template methods pass it together
     * with keys such as "Template.Categorizing", so template titles and descriptions are looked up
     * in it.
     */
    public final static I18nMessages MSG = new I18nMessages("com.inet.plugin.ai.structure.i18n.ConfigStructure", AIServerPlugin.class);
    /**
     * Shared logger under the name "AI".
     */
    public final static Logger LOGGER = LogManager.getLogger("AI");

    @Override
    public void registerHelp(HelpProviderContainer container) {
        // Each provider is added under the same key as its first constructor argument; the
        // anonymous subclasses here and below add no members.
        container.add(new ConfigHelpProvider("configuration", 9548, Permission.CONFIGURATION)
        {
        }, "configuration");
        container.add(new HelpProviderImpl("taskplanner", 9547, Permission.valueOfExistingOrCreate("taskplanner"))
        {

        }, "taskplanner");
    }

    @Override
    public void registerExtension(ServerPluginManager pluginManager) {

        // One AIIntegration is created per registration and shared by the cowork, reporting, task
        // planner, task planner helpdesk and helpdesk modules; the statistics, remote GUI and
        // theme modules are built without it.
        AIIntegration aiIntegration = new AIIntegration();

        // register default structure
        pluginManager.register(ConfigStructureProvider.class, new AIConfigStructureProvider());

        // register all the llm providers
        pluginManager.register(AIProviderType.class, new FirstAIProviderType());
        pluginManager.register(AIProviderType.class, new ThirdAIProviderType());
        pluginManager.register(AIProviderType.class, new SecondAIProviderType());
        pluginManager.register(AIProviderType.class, new FourthAIProviderType());
        pluginManager.register(AIProviderType.class, new FifthAIProviderType());
        pluginManager.register(AIProviderType.class, new SixthAIProviderType());

        // Each module is built inside a lambda, so its constructor runs only if the named plugin
        // is loaded and features tied to an absent optional dependency are never created.
        pluginManager.runIfPluginLoaded("cowork", () -> new CoworkModule(AIServerPlugin.this, pluginManager, aiIntegration));

        pluginManager.runIfPluginLoaded("reporting", () -> new ReportingModule(AIServerPlugin.this, pluginManager, aiIntegration));

        pluginManager.runIfPluginLoaded("taskplanner", () -> new com.inet.plugin.ai.structure.AIModule(AIServerPlugin.this, pluginManager, aiIntegration));

        pluginManager.runIfPluginLoaded("taskplanner.helpdesk", () -> new HDModule(AIServerPlugin.this, pluginManager, aiIntegration));

        pluginManager.runIfPluginLoaded("helpdesk", () -> new HelpdeskModule(AIServerPlugin.this, pluginManager, aiIntegration));

        pluginManager.runIfPluginLoaded("statistics", () -> new com.inet.plugin.ai.statistics.StatisticsModule(AIServerPlugin.this, pluginManager));

        pluginManager.runIfPluginLoaded("remotegui", () -> new com.inet.plugin.ai.remote.RemoteGuiModule(AIServerPlugin.this, pluginManager));

        pluginManager.runIfPluginLoaded("theme", () -> new ThemeModule(AIServerPlugin.this, pluginManager));
    }



    /**
     * Builds the categorizing template: a helpdesk trigger, an AIJob whose prompt asks for a
     * one-word category and embeds {ticket.inquirytext}, and a result action that writes the reply
     * into the ticket's category field. The task id and the template id are the same string.
     */
    protected void registerCategorizingTemplate(ServerPluginManager pluginManager) {
        var taskDefinition = new TaskDefinition("_gptcategorizingtemplate");
        // add only the trigger we really need
        Map<String, String> triggerProperties = new HashMap<>();
        // The two entries set the filter type to none and the dispatched filter to its "any" key.
        triggerProperties.put("FilterType", "FilterTypeNone");
        triggerProperties.put("dispatchedFilterKey", "dispatchedFilter.any");
        taskDefinition.addTrigger(new TriggerDefinition("taskplanner.helpdesk", triggerProperties));

        // put in the prompt
         var prompt = "(This will be English since AI tends to be a bit better with English input.) Read the text that I give you underneath, and categorize it as follows:\n" +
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
                 "{ticket.inquirytext}";

        // The whole prompt, placeholder included, goes into the job options under
        // PROPERTY_REQUEST; all three templates use this same key.
        Map<String, String> jobOptions = new HashMap<>();
        jobOptions.put("PROPERTY_REQUEST", prompt);
        // add job
        JobDefinition jobDef = new JobDefinition("AIJob", jobOptions);
        taskDefinition.addJob(jobDef);

        Map<String, String> options = new HashMap<>();
        options.put("Ticket ID", "{Ticket ID}");
        options.put("fieldToChange", "FilterTypeCategory");
        // The whole reply, referenced as the literal text [aiquery.response], becomes the category
        // value, so the prompt's demand for one word without punctuation matters here.
        // fieldToChange selects the category field as the one to set.
        options.put("Category", "[aiquery.response]");

        ResultActionDefinition resultActionDef = new ResultActionDefinition("result.setticketfield", options);
        taskDefinition.addResultAction(resultActionDef);
        // An empty license list is passed to the template.
        var licenses = new ArrayList<String>();


        TaskTemplateDefinition definition = new TaskTemplateDefinitionImpl("_gptcategorizingtemplate", MSG, "Template.Categorizing", "Template.Categorizing.desc", taskDefinition, licenses);
        pluginManager.register(TaskTemplateDefinition.class, definition);
    }

    /**
     * Builds the translating template: a trigger on received helpdesk e-mails, a prompt that swaps
     * German and English for {action.steptext} wrapped in triple quotes, and a result action that
     * applies a ticket action whose message carries the reply.
     */
    protected void registerTranslatingTemplate(ServerPluginManager pluginManager) {
        var taskDefinition = new TaskDefinition("_gpttranslatingtemplate");
        // add only the trigger we really need
        Map<String, String> triggerProperties = new HashMap<>();
        triggerProperties.put("FilterType", "FilterTypeNone");
        taskDefinition.addTrigger(new TriggerDefinition("trigger.helpdesk.emailreceived", triggerProperties));

        // put in the prompt
        var prompt = "Translate the following text for me into English if it is in German, and into German if it is in English.\n" +
                "Do NOT add any explanations of your own.\n" +
                "ONLY REPLY WITH THE TRANSLATED TEXT.\n" +
                "---\n" +
                "This is the text to translate:\n\n" +
                "\"\"\"\n" +
                "{action.steptext}\n" +
                "\"\"\"";

        Map<String, String> jobOptions = new HashMap<>();
        jobOptions.put("PROPERTY_REQUEST", prompt);
        // add job
        JobDefinition jobDef = new JobDefinition("AIJob", jobOptions);
        taskDefinition.addJob(jobDef);

        // add result action that applies an action with the response to the ticket
        Map<String, String> options = new HashMap<>();
        options.put("Ticket ID", "{Ticket ID}");
        // The action is picked by the id "1"; the ".display" entry holds a separate label for it.
        options.put("PROPERTY_ACTION_TO_APPLY", "1");
        options.put("PROPERTY_ACTION_TO_APPLY.display", "Bearbeiten");
        // The message is a fixed label line, a blank line, then the response placeholder.
        options.put("prop_message", "(ChatGPT)\n\n[aiquery.response]");
        ResultActionDefinition resultActionDef = new ResultActionDefinition("result.applyactiontoticket", options);
        taskDefinition.addResultAction(resultActionDef);

        var licenses = new ArrayList<String>();
        TaskTemplateDefinition definition = new TaskTemplateDefinitionImpl("_gpttranslatingtemplate", MSG, "Template.Translating", "Template.Translating.desc", taskDefinition, licenses);
        pluginManager.register(TaskTemplateDefinition.class, definition);
    }

    /**
     * Builds the daily message template: a cron trigger, a fixed prompt with no placeholders, and
     * a result action that posts the reply as a cowork message.
     */
    protected void registerDailyMessageTemplate(ServerPluginManager pluginManager) {
        var taskDefinition = new TaskDefinition("_gptdailymessagetemplate");
        // add only the trigger we really need
        Map<String, String> triggerProperties = new HashMap<>();
        // The schedule is held as one cron expression string under this property key.
        triggerProperties.put("trigger.cron.expression","0 8 * * ? *");
        taskDefinition.addTrigger(new TriggerDefinition("trigger.cron", triggerProperties));


        var prompt = "Pick a random letter from A to Z. Give me an interesting fact about a topic which begins with this letter. Title it \"Interesting Fact of the Day\" and begin with the statement \"Good morning everyone!\"";


        Map<String, String> jobOptions = new HashMap<>();
        jobOptions.put("PROPERTY_REQUEST", prompt);

        // add job
        JobDefinition jobDef = new JobDefinition("AIJob", jobOptions);
        taskDefinition.addJob(jobDef);

        Map<String, String> options = new HashMap<>();
        options.put("message", "[aiquery.response]");

        ResultActionDefinition resultActionDef = new ResultActionDefinition("result.cowork.message", options);
        taskDefinition.addResultAction(resultActionDef);
        var licenses = new ArrayList<String>();



        TaskTemplateDefinition definition = new TaskTemplateDefinitionImpl("_gptdailymessagetemplate", MSG, "Template.DailyMessage", "Template.DailyMessage.desc", taskDefinition, licenses);
        pluginManager.register(TaskTemplateDefinition.class, definition);
    }

    /**
     * Intentionally empty; the plugin keeps no state to reset.
     */
    @Override
    public void reset() {
        // DO nothing
    }

    /**
     * Intentionally empty as well.
     */
    @Override
    public void restart() {
        // DO nothing
    }

    /**
     * Adds the migrator to the global ConfigurationManager instance, and adds the helpdesk init
     * module only if the helpdesk plugin is loaded.
     */
    public void init(ServerPluginManager pluginManager) {
        ConfigurationManager.getInstance().addConfigurationMigrator(new AIConfigurationMigrator());

        pluginManager.runIfPluginLoaded("helpdesk", ()->new HelpdeskInitModule(AIServerPlugin.this));
    }

    /**
     * Listen to config changes.
     */
    static class ConfigurationKeyListener implements ConfigurationChangeListener
    {
        /**
         * The single configuration key this listener reacts to.
         */
        private final String key;

        /**
         * Receives the key's value from the changed configuration.
         */
        private final Consumer<String> callback;

        /**
         * @param key key which is listened to
         * @param callback callback when the key is updated
         */
        ConfigurationKeyListener(@Nonnull String key, @Nonnull Consumer<String> callback)
        {
            this.key = key;
            this.callback = callback;
        }

        /**
         * Returns early for every event type other than 2, and the cast below relies on that
         * check, because only type-2 events are treated as ConfigurationModificationEvent. The
         * callback runs only when the changed keys contain the watched key, and changes to any
         * other key are ignored.
         */
        @Override
        public void configurationChanged(ConfigurationChangeEvent event)
        {
            // 2 = modification event
            if (event.getType() != 2)
            {
                return;
            }
            if (((ConfigurationModificationEvent) event).getChangedKeys().contains(key))
            {
                callback.accept(event.getChangedConfiguration().get(key));
            }

        }
    }

}
