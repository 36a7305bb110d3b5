/*
 * Describes the top-level configuration page of the AI plugin: its key, localized names and
 * description, icon, HTML template, and an access check on the configuration permission. The
 * integration and skills pages in this package use its key as their parent key.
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
public class AiConfigPage implements ConfigPage {

	@Override
	public String getPageKey() {
		return "configuration.ai";
	}

	@Override
	public String getParentKey() {
		// No parent key; the two child pages name this page's key as theirs.
		return null;
	}

	@Override
	public Integer getOptionalPriority() {
		return 3500;
	}

	@Override
	public String getShortDisplayName() {
		return AIServerPlugin.MSG.getMsg("configpage.configuration.ai");
	}

	@Override
	public String getFullDisplayName() {
		return AIServerPlugin.MSG.getMsg("configpage.configuration.ai");
	}

	@Override
	public String getDescription() {
		return AIServerPlugin.MSG.getMsg("configpage.configuration.ai.description");
	}

	@Override
	public URL getIconURL() {
		// Class.getResource yields null when the SVG is not on the classpath.
		return getClass().getResource("/com/inet/plugin/ai/structure/ai_group_48.svg");
	}

	@Override
	public boolean displaysHeader() {
		return false;
	}

	@Override
	public boolean isAccessAllowed() {
		return SystemPermissionChecker.checkAccess(Permission.CONFIGURATION);
	}

	@Override
	public String getRelativeTemplateUrl() {
		return "weblib/configuration.ai.html";
	}

	@Override
	public String getHelpKey() {
		return getPageKey();
	}
}
