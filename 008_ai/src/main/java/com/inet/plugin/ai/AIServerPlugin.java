/*
 * Registers the AI plugin's parts with the server plugin manager: nine provider types, tools,
 * configuration structures, configuration pages, help entries and three task-planner templates. It
 * also holds static state shared across the plugin: message bundles, a logger, and one
 * AIProviderManager built over a single connection store. Tools tied to another plugin are only
 * registered when that plugin is loaded. init adds a configuration migrator and, when helpdesk is
 * present, has the manager refresh its action states before it starts watching the enable key. The
 * ChangeListener record forwards the new value of one modified configuration key to a handler.
 */
package com.inet.plugin.ai;

import com.inet.classloader.I18nMessages;
import com.inet.config.ConfigurationChangeEvent;
import com.inet.config.ConfigurationChangeListener;
import com.inet.config.ConfigurationManager;
import com.inet.config.ConfigurationModificationEvent;
import com.inet.config.structure.model.ConfigPage;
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
import com.inet.plugin.ai.api.AIProviderManager;
import com.inet.plugin.ai.api.AIProviderType;
import com.inet.plugin.ai.api.AITool;
import com.inet.plugin.ai.api.JevProvider;
import com.inet.plugin.ai.structure.AIConnectionStoreImpl;
import com.inet.plugin.ai.structure.provider.c;
import com.inet.plugin.ai.structure.provider.d;
import com.inet.plugin.ai.structure.provider.e;
import com.inet.plugin.ai.structure.provider.f;
import com.inet.plugin.ai.structure.provider.g;
import com.inet.plugin.ai.structure.provider.h;
import com.inet.plugin.ai.structure.provider.i;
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
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Every plugin name passed to runIfPluginLoaded in registerExtension and init appears in
 * optionalDependencies, so the plugin also runs when none of them is installed.
 */
@PluginInfo( id = "ai", group = "communication;taskplanner", dependencies = "htmlengine", optionalDependencies = "cowork;taskplanner;taskplanner.helpdesk;reporting;helpdesk;statistics;theme;remotegui;setupwizard;translations;webapi.core",
             packages = "com.inet.plugin.ai.api;com.inet.plugin.ai.typesafe", version = "26.10.216", icon = "com/inet/plugin/ai/pluginai_48.png", flags = "designer" )
public class AIServerPlugin implements ServerPlugin {

  /**
   * Besides general structure texts, this bundle supplies the title and description keys of all
   * three task templates.
   */
  public static final I18nMessages MSG = new I18nMessages("com.inet.plugin.ai.structure.i18n.ConfigStructure", AIServerPlugin.class);

  public static final I18nMessages MSG_CLIENT_CONFIG = new I18nMessages("com.inet.plugin.ai.config.i18n.ConfigLanguageResources", AIServerPlugin.class);

  public static final I18nMessages MSG_CLIENT_WORKING_PANEL = new I18nMessages("com.inet.plugin.ai.client.i18n.WorkingPanelResources", AIServerPlugin.class);

  public static final Logger LOGGER = LogManager.getLogger("AI");

  /**
   * Static initializers run in the order they are written, so this store must stay declared above
   * AI_MANAGER_INSTANCE; otherwise the manager would receive null.
   */
  static final com.inet.plugin.ai.structure.AIConnectionStore structure = new AIConnectionStoreImpl();

  /**
   * Public and not final, so this reference can be replaced at runtime; init reaches the manager
   * through this field.
   */
  public static AIProviderManager AI_MANAGER_INSTANCE = new AIProviderManager(structure);

  @Override
  public void registerHelp(HelpProviderContainer container) {
    // Configuration help is only offered to users with the configuration permission; the empty
    // anonymous body just creates a subclass instance.
    container.add(new ConfigHelpProvider("configuration", 9548, Permission.CONFIGURATION) {
    }, "configuration");

    container.add(new HelpProviderImpl("taskplanner", 9547, Permission.valueOfExistingOrCreate("taskplanner")) {}, "taskplanner");
    // The web API help entry is listed under both the webapi.core permission and the AI
    // permission, in addition to the same number-and-name pair the other entries use.
    container.add(new HelpProviderImpl("webapi", 9558, true, Permission.valueOfExistingOrCreate("webapi.core"), AIPermissions.AI) {}, "webapi.core");
  }

  /**
   * Each provider type is registered as a separate AIProviderType instance; f is registered before
   * e, so anything that depends on registration order sees that sequence.
   */
  private void registerProviderTypes(ServerPluginManager spm) {
    spm.register(AIProviderType.class, new com.inet.plugin.ai.structure.provider.a());
    spm.register(AIProviderType.class, new com.inet.plugin.ai.structure.provider.b());
    spm.register(AIProviderType.class, new c());
    spm.register(AIProviderType.class, new d());
    spm.register(AIProviderType.class, new f());
    spm.register(AIProviderType.class, new e());
    spm.register(AIProviderType.class, new g());
    spm.register(AIProviderType.class, new h());
    spm.register(AIProviderType.class, new i());
  }

  @Override
  public void registerExtension(ServerPluginManager spm) {
    // Provider types are registered before the tools, the configuration structures and the pages.
    registerProviderTypes(spm);
    spm.register(JevProvider.class, new com.inet.plugin.ai.server.jev.JevProviderImpl());
    spm.register(AITool.class, new com.inet.plugin.ai.tools.b());
    spm.register(AITool.class, new com.inet.plugin.ai.tools.a());

    spm.register(ConfigStructureProvider.class, new com.inet.plugin.ai.structure.AIConfigKeys());
    spm.register(ConfigStructureProvider.class, new com.inet.plugin.ai.structure.tools.a());

    spm.register(ConfigPage.class, new com.inet.plugin.ai.config.a());
    spm.register(ConfigPage.class, new com.inet.plugin.ai.config.b());
    spm.register(ConfigPage.class, new com.inet.plugin.ai.config.c());

    // Each optional tool is constructed inside the lambda, so its class is instantiated only when
    // the named plugin is loaded.
    spm.runIfPluginLoaded("cowork", () -> spm.register(AITool.class, new com.inet.plugin.ai.cowork.tools.a()));
    spm.runIfPluginLoaded("reporting", () -> spm.register(AITool.class, new com.inet.plugin.ai.reporting.a()));
    spm.runIfPluginLoaded("taskplanner", () -> spm.register(AITool.class, new com.inet.plugin.ai.taskplanner.a()));
    spm.runIfPluginLoaded("setupwizard", () -> spm.register(AITool.class, new com.inet.plugin.ai.setupwizard.a()));
    spm.runIfPluginLoaded("taskplanner.helpdesk", () -> spm.register(AITool.class, new com.inet.plugin.ai.taskplanner.helpdesk.a()));
    spm.runIfPluginLoaded("helpdesk", () -> spm.register(AITool.class, new com.inet.plugin.ai.helpdesk.a()) );
    spm.runIfPluginLoaded("statistics", () -> spm.register(AITool.class, new com.inet.plugin.ai.statistics.a()) );
    spm.runIfPluginLoaded("remotegui", () -> spm.register(AITool.class, new com.inet.plugin.ai.remotegui.a()) );
    spm.runIfPluginLoaded("theme", () -> spm.register(AITool.class, new com.inet.plugin.ai.theme.a()) );
    spm.runIfPluginLoaded("webapi.core", () -> spm.register(AITool.class, new com.inet.plugin.ai.webapi.a()) );
    spm.runIfPluginLoaded("translations", () -> spm.register(AITool.class, new com.inet.plugin.ai.tools.bundle.a()) );

  }

  /**
   * Builds a template that categorizes new helpdesk tickets. The helpdesk trigger has no filter
   * and accepts any dispatched filter, the AI job sends the prompt, and the result action writes
   * the raw response into the ticket's category field. For example, a printer complaint should
   * return Drucker, which then becomes the category.
   */
  protected void registerCategorizingTemplate(ServerPluginManager spm) {
    TaskDefinition taskDefinition = new TaskDefinition("_gptcategorizingtemplate");

    Map<String, String> triggerData = new HashMap<>();
    triggerData.put("FilterType", "FilterTypeNone");
    triggerData.put("dispatchedFilterKey", "dispatchedFilter.any");
    taskDefinition.addTrigger(new TriggerDefinition("taskplanner.helpdesk", triggerData));

    Map<String, String> jobData = new HashMap<>();
    // The prompt insists on a single word without punctuation because the whole response is copied
    // verbatim into the category field; any extra text would not match one of the category names.
    // {ticket.inquirytext} is filled in from the triggering ticket.
    jobData.put("PROPERTY_REQUEST", "(This will be English since AI tends to be a bit better with English input.) "
        + "Read the text that I give you underneath, and categorize it as follows:\n\n"

        + "Having to do with a printer, category \"Drucker\"\n"
        + "Having to do with Microsoft, category \"Microsoft\"\n"
        + "Having to do with networking, category \"Netzwerk\"\n"
        + "If you cannot find a good category, pick \"Sonstiges\"\n\n"

        + "NOTE: ONLY REPLY WITH THE ONE WORD OF THE CATEGORY. DO NOT INCLUDE PUNCTUATION. DO NOT EXPLAIN ANYTHING.\n\n"

        + "Here is the text I want you to categorize:\n\n"
        + "{ticket.inquirytext}");
    taskDefinition.addJob(new JobDefinition("AIJob", jobData));

    Map<String, String> resultActionData = new HashMap<>();
    resultActionData.put("Ticket ID", "{Ticket ID}");
    resultActionData.put("fieldToChange", "FilterTypeCategory");
    // The square-bracket token stands for the AI job's response, whereas {Ticket ID} uses the
    // curly form like the ticket placeholders.
    resultActionData.put("Category", "[aiquery.response]");
    taskDefinition.addResultAction(new ResultActionDefinition("result.setticketfield", resultActionData));

    // The permission token list stays empty; who may see the template is decided by the
    // isAvailable override instead.
    List<String> permissionTokens = new ArrayList<>();
    TaskTemplateDefinitionImpl templateDefinition = new TaskTemplateDefinitionImpl("_gptcategorizingtemplate", MSG,
                                                                                   "Template.Categorizing", "Template.Categorizing.desc",
                                                                                   taskDefinition, permissionTokens) {
      @Override
      public boolean isAvailable() {
        UserAccount current = UserManager.getInstance().getCurrentUserAccount();
        // The null check short-circuits, so isSupporter is never called without an account; the
        // user must be a supporter and also hold the configuration permission.
        return current != null && HDUsersAndGroups.isSupporter(current) && SystemPermissionChecker.checkAccess(Permission.CONFIGURATION);
      }
    };
    spm.register(TaskTemplateDefinition.class, templateDefinition);
  }

  /**
   * Builds a template that translates incoming helpdesk email between German and English. It then
   * applies action 1 to the ticket, with "Bearbeiten" stored as that action's display label, and
   * the translation as the message.
   */
  protected void registerTranslatingTemplate(ServerPluginManager spm) {
    TaskDefinition taskDefinition = new TaskDefinition("_gpttranslatingtemplate");

    Map<String, String> triggerData = new HashMap<>();
    triggerData.put("FilterType", "FilterTypeNone");
    taskDefinition.addTrigger(new TriggerDefinition("trigger.helpdesk.emailreceived", triggerData));

    Map<String, String> jobData = new HashMap<>();
    // The triple quotes set the inserted step text apart from the instructions, so text inside the
    // email is less likely to be read as part of the request.
    jobData.put("PROPERTY_REQUEST", "Translate the following text for me into English if it is in German, and into German if it is in English.\n"
        + "Do NOT add any explanations of your own.\n"
        + "ONLY REPLY WITH THE TRANSLATED TEXT.\n"
        + "---\n"
        + "This is the text to translate:\n\n"
        + "\"\"\"\n{action.steptext}\n\"\"\"");
    taskDefinition.addJob(new JobDefinition("AIJob", jobData));

    Map<String, String> resultActionData = new HashMap<>();
    resultActionData.put("Ticket ID", "{Ticket ID}");
    resultActionData.put("PROPERTY_ACTION_TO_APPLY", "1");
    resultActionData.put("PROPERTY_ACTION_TO_APPLY.display", "Bearbeiten");
    // The "(ChatGPT)" prefix marks the applied message as generated output, and the response
    // follows after a blank line.
    resultActionData.put("prop_message", "(ChatGPT)\n\n[aiquery.response]");
    taskDefinition.addResultAction(new ResultActionDefinition("result.applyactiontoticket", resultActionData));

    List<String> permissionTokens = new ArrayList<>();
    TaskTemplateDefinitionImpl templateDefinition = new TaskTemplateDefinitionImpl("_gpttranslatingtemplate", MSG,
                                                                                   "Template.Translating", "Template.Translating.desc",
                                                                                   taskDefinition, permissionTokens)
    {
      @Override
      public boolean isAvailable() {
        UserAccount current = UserManager.getInstance().getCurrentUserAccount();
        return current != null && HDUsersAndGroups.isSupporter(current) && SystemPermissionChecker.checkAccess(Permission.CONFIGURATION);
      }
    };
    spm.register(TaskTemplateDefinition.class, templateDefinition);
  }

  /**
   * Builds a template that runs on a cron schedule, asks for a fact of the day, and posts the
   * response as a cowork message.
   */
  protected void registerDailyMessageTemplate(ServerPluginManager spm) {
    TaskDefinition taskDefinition = new TaskDefinition("_gptdailymessagetemplate");

    Map<String, String> triggerData = new HashMap<>();
    triggerData.put("trigger.cron.expression", "0 8 * * ? *");
    taskDefinition.addTrigger(new TriggerDefinition("trigger.cron", triggerData));

    Map<String, String> jobData = new HashMap<>();
    jobData.put("PROPERTY_REQUEST", "Pick a random letter from A to Z. "
        + "Give me an interesting fact about a topic which begins with this letter. "
        + "Title it \"Interesting Fact of the Day\" "
        + "and begin with the statement \"Good morning everyone!\"");
    taskDefinition.addJob(new JobDefinition("AIJob", jobData));

    Map<String, String> resultActionData = new HashMap<>();
    resultActionData.put("message", "[aiquery.response]");
    taskDefinition.addResultAction(new ResultActionDefinition("result.cowork.message", resultActionData));

    List<String> permissionTokens = new ArrayList<>();
    TaskTemplateDefinitionImpl templateDefinition = new TaskTemplateDefinitionImpl("_gptdailymessagetemplate", MSG,
                                                                                   "Template.DailyMessage", "Template.DailyMessage.desc",
                                                                                   taskDefinition, permissionTokens) {
      @Override
      public boolean isAvailable() {
        // Unlike the two helpdesk templates, this one needs no supporter role or configuration
        // right, only the cowork permission.
        return SystemPermissionChecker.checkAccess(Permission.valueOfExistingOrCreate("cowork"));
      }
    };
    spm.register(TaskTemplateDefinition.class, templateDefinition);
  }

  @Override
  public void init(ServerPluginManager spm) {
    // The migrator is registered during init, so it is in place before any later configuration
    // processing the manager triggers.
    ConfigurationManager.getInstance().addConfigurationMigrator(new com.inet.plugin.ai.setup.AiProviderMigrator());

    // Action states and the listener for the enable key only matter to helpdesk. The states are
    // updated first so they match the current configuration before changes are observed.
    spm.runIfPluginLoaded("helpdesk", () -> {
      AIServerPlugin.AI_MANAGER_INSTANCE.updateActionStates();
      AIServerPlugin.AI_MANAGER_INSTANCE.listenToConfigCEBs(ChatGPTConfig.IS_ENABLED);
    });
  }

  /**
   * Nothing is reset; static state such as AI_MANAGER_INSTANCE and the registered extensions stays
   * as it is.
   */
  @Override
  public void reset() {
  }

  @Override
  public void restart() {
  }

  /**
   * Passes the new value of the given configuration key to the handler whenever that key is modified.
   */
  record ChangeListener(String key, Consumer<String> handler) implements ConfigurationChangeListener {

    /**
     * Creation, removal and other event types are ignored; only modification events carry the
     * changed keys and the new configuration. Example: when a save changes the watched key, the
     * handler receives that key's new string value from the changed configuration.
     */
    @Override
    public void configurationChanged(ConfigurationChangeEvent configurationChangeEvent) {
      // type 2: existing configuration was modified
      if (configurationChangeEvent.getType() == 2) {
        // The cast relies on type 2 events being ConfigurationModificationEvent instances; the
        // type check guards it.
        ConfigurationModificationEvent modificationEvent = (ConfigurationModificationEvent) configurationChangeEvent;
        // A modification that touches only other keys does not call the handler, so the handler
        // runs at most once per event.
        if (modificationEvent.getChangedKeys().contains(key)) {
          handler.accept(modificationEvent.getChangedConfiguration().get(key));
        }
      }
    }
  }

}
