/*
 * Describes the AI integration subpage, placed under the configuration.ai page by its parent key.
 * It names no template URL; instead it includes the categorygroup.ai configuration group, and it
 * reuses that group key as its help key.
 */
package com.inet.plugin.ai.config;

import com.inet.config.structure.ConfigStructure;
import com.inet.config.structure.model.ConfigPage;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ai.AIServerPlugin;

import java.net.URL;
import java.util.Set;

/**
 * Configuration entry for the AI plugin.
 */
public class AiIntegrationConfigPage implements ConfigPage {

	@Override
	public String getPageKey() {
		return "configuration.ai.integration";
	}

	@Override
	public String getParentKey() {
		return "configuration.ai";
	}

	@Override
	public Integer getOptionalPriority() {
		// Priority 200, against the skills page's 190, sets the order of the two siblings under
		// the shared parent.
		return 200;
	}

	@Override
	public String getShortDisplayName() {
		return AIServerPlugin.MSG.getMsg("configpage.configuration.ai.integration");
	}

	@Override
	public String getFullDisplayName() {
		// Joins this page's localized name and the parent page's localized name with " - ".
		return AIServerPlugin.MSG.getMsg("configpage.configuration.ai.integration") + " - " + AIServerPlugin.MSG.getMsg("configpage.configuration.ai");
	}

	@Override
	public String getDescription() {
		return AIServerPlugin.MSG.getMsg("configpage.configuration.ai.integration.description");
	}

	@Override
	public URL getIconURL() {
		return getClass().getResource("/com/inet/plugin/ai/pluginai_config_48.png");
	}

	@Override
	public boolean isAccessAllowed() {
		return SystemPermissionChecker.checkAccess(Permission.CONFIGURATION);
	}

	@Override
	public Set<String> getIncludedConfigGroups(ConfigStructure structure) {
		// The structure argument is ignored; the included group set is fixed.
		return Set.of("categorygroup.ai");
	}

	@Override
	public String getHelpKey() {
		return "categorygroup.ai";
	}
}
