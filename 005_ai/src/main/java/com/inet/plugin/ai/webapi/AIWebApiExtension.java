/*
 * Registers the AI plugin's WebAPI request handlers under the "ai" extension name and describes
 * the extension to the WebAPI framework. The handlers are registered once, in the constructor. The
 * getters supply the permission, help key, icon and localized texts that the framework reads.
 * Every request to the extension needs the same permission.
 */
package com.inet.plugin.ai.webapi;

import com.inet.http.servlet.ClientLocale;
import com.inet.permissions.Permission;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.ai.AIPermissions;
import com.inet.plugin.ai.webapi.handler.AIRequestHandler;
import com.inet.plugin.ai.webapi.handler.AIResourceHandler;
import com.inet.plugin.ai.webapi.handler.AISkillHandler;
import com.inet.plugin.ai.webapi.handler.ChatCompletionsRequestHandler;
import com.inet.plugin.ai.webapi.handler.ProvidersRequestHandler;
import com.inet.plugin.webapi.api.WebAPIExtension;

import jakarta.servlet.http.HttpServletRequest;

import java.net.URL;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * WebAPI extension for AI providers.
 */
public class AIWebApiExtension extends WebAPIExtension{

	/**
	 * Creates a new extension instance.
	 */
	public AIWebApiExtension() {
		registerRequestHandler( new ProvidersRequestHandler() );
		registerRequestHandler( new AIRequestHandler() );
		registerRequestHandler( new AIResourceHandler() );
		registerRequestHandler( new AISkillHandler() );
		// The chat-completions handler is registered twice, once at chat/completions and once at
		// its default v1/chat/completions path, so both routes reach the same logic.
		registerRequestHandler( new ChatCompletionsRequestHandler( "chat", "completions" ) );
		registerRequestHandler( new ChatCompletionsRequestHandler() );
	}

	@Nonnull
	@Override
	public String getExtensionName() {
		return "ai";
	}

	@Override
	public @Nullable Permission getRequiredPermission(@Nullable HttpServletRequest request,
			@Nullable List<String> pathElements ) {
		// The request and path are ignored, so every route of this extension requires the same AI
		// usage permission.
		return AIPermissions.USE_AI;
	}

	@Override
	public String getHelpPageKey() {
		return "ai-webapi";
	}

	@Override
	public URL getIconURL() {
		// Resolved from the classpath; yields null if the image resource is not packaged.
		return getClass().getResource( "/com/inet/plugin/ai/pluginai_48.png" );
	}

	@Override
	public String extensionDisplayName() {
		// Both texts come from the plugin description registered under id "ai", localized with the
		// locale bound to the current request thread.
		return ServerPluginManager.getInstance().getPluginDescription( "ai" )
				.getDisplayName( "id", ClientLocale.getThreadLocale() );
	}

	@Override
	public String extensionDescription() {
		return ServerPluginManager.getInstance().getPluginDescription( "ai" )
				.getDescription( ClientLocale.getThreadLocale() );
	}
}
