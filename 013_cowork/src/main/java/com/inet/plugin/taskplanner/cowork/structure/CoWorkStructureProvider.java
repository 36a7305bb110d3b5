/*
 * Adds the CoWork task planner settings to the configuration structure: a category under the
 * components group, one property group in that category, and a description label with server URL
 * and token fields. Each add method reacts to a single parent key, so the tree is built as group,
 * then category, then property group, then properties. validate checks the server in two stages:
 * first that the URL parses, uses an http-style protocol and accepts a connection, then that
 * CoWorkClient.testConnection accepts the server and token. Failures become Invalid validation
 * messages, attached to a config key where one is known.
 */
package com.inet.plugin.taskplanner.cowork.structure;

import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.provider.AbstractStructureProvider;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.http.ClientMessageException;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.taskplanner.cowork.TaskPlannerCoWorkMessageServerPlugin;
import com.inet.plugin.taskplanner.cowork.server.CoWorkClient;
import com.inet.plugin.taskplanner.cowork.server.util.CoWorkConfigException;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

/**
 * The structure configuration for CoWork.
 */
public class CoWorkStructureProvider extends AbstractStructureProvider {

    /**
     * No group of its own is needed, since the category is placed into the existing components
     * group.
     */
    @Override
    public void addGroupsTo(@Nonnull Set<ConfigGroup> addHere,
                            boolean useOtherConfiguration,
                            @Nonnull ConfigStructureSettings structureSettings) {
        // we can add groups here
    }

    // add a new category to the components group
    @Override
    public void addCategoriesTo(@Nonnull Set<ConfigCategory> addHere,
                                @Nonnull String groupKey,
                                boolean useOtherConfiguration,
                                @Nonnull ConfigStructureSettings structureSettings) {
        // Only the components group receives the category; any other group key adds nothing.
        if ("categorygroup.components".equals(groupKey)) {
            addHere.add(new ConfigCategory(135, "category.cowork.taskplanner",
                    translate(structureSettings, "category.cowork.taskplanner"),
                    "cowork.taskplanner.configuration"));
        }
    }

    // return the icon for the category
    @Override
    public URL getCategoryIcon(@Nonnull String categoryKey) {
        switch (categoryKey) {
        case "category.cowork.taskplanner":
            // The icon is loaded from the classpath, and any other category key falls through to
            // return null.
            return getClass().getResource("/com/inet/plugin/taskplanner/cowork/structure/cowork_taskplanner_48.png");
        default:
            // fall through
        }
        return null;
    }

    @Override
    public void addPropertyGroupsTo(@Nonnull Set<ConfigPropertyGroup> addHere,
                                    @Nonnull String categoryKey,
                                    boolean useOtherConfiguration,
                                    @Nonnull ConfigStructureSettings structureSettings) {
        if ("category.cowork.taskplanner".equals(categoryKey)) {
            // The single property group hangs under the category, and addPropertiesTo keys off its
            // name.
            addHere.add(new ConfigPropertyGroup(200, "group.cowork.taskplanner",
                    translate(structureSettings, "group.cowork.taskplanner")));
        }
    }

    @Override
    public void addPropertiesTo(@Nonnull Set<ConfigProperty> addHere,
                                @Nonnull String propertyGroupKey,
                                boolean useOtherConfiguration,
                                @Nonnull ConfigStructureSettings structureSettings) {
        if ("group.cowork.taskplanner".equals(propertyGroupKey)) {
            // A label entry showing the translated description is added before the two input
            // fields.
            addHere.add(new ConfigProperty(0,
                    "group.cowork.taskplanner.description",
                    "KeyLabel",
                    "",
                    translate(structureSettings, "group.cowork.taskplanner.description"),
                    null,
                    null));
            // The server URL uses a plain text field, while the token uses the Password field
            // type.
            addTo(addHere, TaskPlannerCoWorkMessageServerPlugin.CONFIG_COWORK_SERVER, "SimpleText",
                    structureSettings);
            addTo(addHere, TaskPlannerCoWorkMessageServerPlugin.CONFIG_COWORK_TOKEN, "Password",
                    structureSettings);
        }
    }

    @SuppressFBWarnings(value = "URLCONNECTION_SSRF_FD", justification = "URL is provided by admin, checked for http prefix")
    @Override
    public void validate(@Nullable String categoryKey,
                         @Nonnull ArrayList<ConfigValidationMsg> validationMessages,
                         @Nonnull ArrayList<ConfigConditionAction> conditionActions,
                         @Nonnull ConfigStructureSettings structureSettings) {
        // Validation runs only for this category; a null or different key produces no messages.
        if ("category.cowork.taskplanner".equals(categoryKey)) {
            String server = structureSettings.getValue(TaskPlannerCoWorkMessageServerPlugin.CONFIG_COWORK_SERVER.getKey());
            String token = structureSettings.getValue(TaskPlannerCoWorkMessageServerPlugin.CONFIG_COWORK_TOKEN.getKey());

            // With no server entered, nothing is checked and no message is added, so an empty
            // configuration passes.
            if (StringFunctions.isEmpty(server)) {
                return;
            }

            HttpURLConnection connection = null;
            try {
                URL url = new URL(server);
                String protocol = url.getProtocol();
                if (!protocol.startsWith("http")) {
                    throw new ClientMessageException(TaskPlannerCoWorkMessageServerPlugin.MSG.getMsg("config.url.notHttp"));
                }
                connection = (HttpURLConnection)url.openConnection();
                // The connection is only opened, without sending a request, so this step catches
                // bad hosts or refused ports rather than wrong tokens.
                connection.connect();
            } catch (Throwable e) {
                TaskPlannerCoWorkMessageServerPlugin.LOGGER.debug(e);
                validationMessages
                        .add(new ConfigValidationMsg(ConfigValidationMsg.Type.Invalid,
                                                     TaskPlannerCoWorkMessageServerPlugin.MSG
                                                             .getMsg("config.url.invalid",
                                                                     StringFunctions.getUserFriendlyErrorMessage(e)),
                                                     TaskPlannerCoWorkMessageServerPlugin.CONFIG_COWORK_SERVER));
                // Returning here skips the token test, so an unreachable server yields exactly one
                // message.
                return;
            } finally {
                if (connection != null) {
                    // The probe connection is released on both success and failure before the
                    // token test opens its own.
                    connection.disconnect();
                }
            }
            // test the connection with the given server and token
            try {
                CoWorkClient.testConnection(server, token);
            } catch (CoWorkConfigException ex) {
                TaskPlannerCoWorkMessageServerPlugin.LOGGER.debug(ex);
                // CoWorkConfigException carries the config key of the failing setting so the
                // message can mark that field; any other error gets no key.
                validationMessages.add(new ConfigValidationMsg(ConfigValidationMsg.Type.Invalid, ex.getMessage(),
                        ex.getConfigKey()));
            } catch (Throwable e) {
                TaskPlannerCoWorkMessageServerPlugin.LOGGER.debug(e);
                validationMessages.add(new ConfigValidationMsg(ConfigValidationMsg.Type.Invalid, e.getMessage(),
                        (String)null));
            }
        }
    }
}
