/*
 * Describes the AI skills subpage under configuration.ai. It is rendered from its own HTML
 * template and guarded by the configuration permission, and it uses its page key as its help key.
 */
package com.inet.plugin.ai.config;

import com.inet.config.structure.model.ConfigPage;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ai.AIServerPlugin;

import java.net.URL;

/**
 * Configuration entry for the AI plugin.
 */
public class AiSkillsConfigPage implements ConfigPage {

	@Override
	public String getPageKey() {
		return "configuration.ai.skills";
	}

	@Override
	public String getParentKey() {
		return "configuration.ai";
	}

	@Override
	public Integer getOptionalPriority() {
		// 190, against the integration page's 200, sets the sibling order under configuration.ai.
		return 190;
	}

	@Override
	public String getShortDisplayName() {
		return AIServerPlugin.MSG.getMsg("configpage.configuration.ai.skills");
	}

	@Override
	public String getFullDisplayName() {
		// The full name is the subpage name, then " - ", then the parent page name.
		return AIServerPlugin.MSG.getMsg("configpage.configuration.ai.skills") + " - " + AIServerPlugin.MSG.getMsg("configpage.configuration.ai");
	}

	@Override
	public String getDescription() {
		return AIServerPlugin.MSG.getMsg("configpage.configuration.ai.skills.description");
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
	public String getRelativeTemplateUrl() {
		return "weblib/configuration.ai.skills.html";
	}

	@Override
	public String getHelpKey() {
		return getPageKey();
	}
}
