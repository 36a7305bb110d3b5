/*
 * Exposes an endpoint that turns a POST or PUT body into an AIRequest, runs it on the chosen
 * provider's communicator, and blocks the calling thread until the response callback fires or the
 * timeout passes. The provider comes from AIProviderRegistry.findProvider, where a blank id
 * selects the first configured provider. The callback and the waiting thread share an
 * AtomicReference and a CountDownLatch of count one. A timeout answers 504, while a missing result
 * or non-blank error text answers 502.
 */
package com.inet.plugin.ai.webapi.handler;

import com.inet.http.ClientMessageException;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.ai.api.AIRequest;
import com.inet.plugin.ai.api.AIResponse;
import com.inet.plugin.ai.api.AITool;
import com.inet.plugin.ai.api.AITools;
import com.inet.plugin.ai.api.Communicator;
import com.inet.plugin.ai.api.ContentSizeExceededStrategy;
import com.inet.plugin.ai.api.ConversationStep;
import com.inet.plugin.ai.webapi.data.AIRequestData;
import com.inet.plugin.ai.webapi.data.AIRequestResponseData;
import com.inet.plugin.webapi.api.ResponseWriter;
import com.inet.plugin.webapi.api.handler.RequestHandler;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Sends an AI request and waits for its response.
 */
public class AIRequestHandler extends RequestHandler<AIRequestData, AIRequestResponseData> {

  /**
   * Creates a new request handler for AI requests.
   */
  public AIRequestHandler() {
    super( "requests" );
  }

  @Override
  public String getHelpPageKey() {
    return "ai-webapi.requests";
  }

  @Override
  public AIRequestResponseData handle( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
                                       @Nullable AIRequestData body, boolean isAdmin ) throws IOException {
    // Only POST and PUT are accepted; any other method gets 405 and a null result before the body
    // is looked at.
    if( !"POST".equalsIgnoreCase( request.getMethod() ) && !"PUT".equalsIgnoreCase( request.getMethod() ) ) {
      response.setStatus( HttpServletResponse.SC_METHOD_NOT_ALLOWED );
      return null;
    }
    if( body == null ) {
      throw new ClientMessageException( "Request body is required." );
    }

    // The request gets its own new list, so a null previous conversation becomes an empty history.
    List<ConversationStep> history = body.getPreviousConversation() == null ? new ArrayList<>() : new ArrayList<>( body.getPreviousConversation() );
    String message = body.getUserText() == null ? "" : body.getUserText();

    // A null or blank providerId selects the default provider; otherwise the id is URL-decoded and
    // compared case-insensitively, also against the name with spaces turned into dashes, so "My
    // Provider" is found under "my-provider".
    AIProviderRegistry.ProviderInfo provider = AIProviderRegistry.findProvider( body.getProviderId() );
    if( provider == null ) {
      ResponseWriter.notFound( response, "AI provider" );
      return null;
    }

    // A provider that is configured but has no communicator is reported as its own not-found case.
    Communicator communicator = provider.getCommunicator();
    if( communicator == null ) {
      ResponseWriter.notFound( response, "AI provider communicator" );
      return null;
    }

    // When allowedTools is absent the request receives null instead of this empty list, and only
    // then is setLimitedToProvidedTools(false) called; an explicit empty list is passed through as
    // an empty list.
    List<AITool> allowedTools = resolveAllowedTools( body.getAllowedTools() );
    AtomicReference<AIResponse> responseRef = new AtomicReference<>();
    CountDownLatch latch = new CountDownLatch( 1 );
    // The callback stores the response before counting down, so once await returns true the
    // reference holds what was delivered.
    AIRequest aiRequest = new AIRequest( "webapi.request", message, aiResponse -> {
      responseRef.set( aiResponse );
      latch.countDown();
    }, history, body.getAllowedTools() == null ? null : allowedTools );
    if( body.getAllowedTools() == null ) {
      aiRequest.setLimitedToProvidedTools( false );
    }
    if( body.getSystemPrompt() != null ) {
      aiRequest.setSystemPrompt( body.getSystemPrompt() );
    }
    if( body.getForceTool() != null ) {
      aiRequest.setForceTool( body.getForceTool() );
    }
    if( body.getMaxToolCalls() != null ) {
      // Negative values are clamped to 0.
      aiRequest.setMaximumToolCalls( Math.max( 0, body.getMaxToolCalls().intValue() ) );
    }
    if( body.getResourceIds() != null ) {
      aiRequest.setResourceIds( body.getResourceIds() );
    }
    // A missing or unknown strategy name ends up as SEND_ANYWAY.
    aiRequest.setContentSizeExceededStrategy( parseContentSizeStrategy( body.getContentSizeExceededStrategy() ) );

    // The start time is taken just before runRequest, so the reported duration covers running and
    // waiting.
    long started = System.currentTimeMillis();
    communicator.runRequest( aiRequest );

    // Defaults to 120 000 ms; zero or negative values are raised to 1 ms, so await still waits
    // briefly instead of returning at once.
    long timeoutMs = body.getTimeoutMs() == null ? 120_000L : Math.max( 1L, body.getTimeoutMs().longValue() );
    boolean completed;
    try {
      completed = latch.await( timeoutMs, TimeUnit.MILLISECONDS );
    }
    catch( InterruptedException ex ) {
      // The interrupt flag is restored before wrapping, so code further up can still see that the
      // thread was interrupted.
      Thread.currentThread().interrupt();
      throw new IOException( "Interrupted while waiting for AI response.", ex );
    }
    long duration = System.currentTimeMillis() - started;

    if( !completed ) {
      // On timeout the request is cancelled and the reply carries empty response text and the
      // conversation held by the request itself.
      aiRequest.cancel();
      response.setStatus( HttpServletResponse.SC_GATEWAY_TIMEOUT );
      return new AIRequestResponseData( provider.getName(), provider.getName(), "", "Timed out while waiting for AI provider response.", HttpServletResponse.SC_GATEWAY_TIMEOUT, duration, aiRequest.getPreviousConversation() );
    }

    AIResponse result = responseRef.get();
    // The latch was counted down but the callback delivered null.
    if( result == null ) {
      response.setStatus( HttpServletResponse.SC_BAD_GATEWAY );
      return new AIRequestResponseData( provider.getName(), provider.getName(), "", "No response received from AI provider.", HttpServletResponse.SC_BAD_GATEWAY, duration, aiRequest.getPreviousConversation() );
    }

    // Error text only changes the status to 502; the body below still carries the response text,
    // the error text, the provider's last HTTP error code and the history.
    if( result.getErrorText() != null && !result.getErrorText().isBlank() ) {
      response.setStatus( HttpServletResponse.SC_BAD_GATEWAY );
    }

    return new AIRequestResponseData( provider.getName(), provider.getName(), result.getResponseText() == null ? "" : result.getResponseText(),
                                      result.getErrorText() == null ? "" : result.getErrorText(),
                                      result.getLastHttpStatusErrorCode(), duration, result.getHistory() );
  }

  /**
   * Resolves tool names from the API request to concrete tool instances.
   */
  static @Nonnull List<AITool> resolveAllowedTools( @Nullable List<String> toolNames ) {
    // Null yields an empty list.
    if( toolNames == null ) {
      return List.of();
    }

    // Requested names and tool names both go through normalizeToolNameForApi and Locale.ROOT
    // lower-casing, so matching ignores case regardless of the default locale. Blank names are
    // skipped and duplicates collapse in the set.
    Set<String> requestedToolNames = new HashSet<>();
    for( String name : toolNames ) {
      if( name != null && !name.isBlank() ) {
        requestedToolNames.add( AITools.normalizeToolNameForApi( name ).toLowerCase( Locale.ROOT ) );
      }
    }
    List<AITool> tools = new ArrayList<>();
    // Names that match no registered tool are dropped without error, and the result follows the
    // order of the registered extensions, not the order of the request.
    for( AITool tool : DynamicExtensionManager.getInstance().get( AITool.class ) ) {
      if( requestedToolNames.contains( AITools.normalizeToolNameForApi( tool.getName() ).toLowerCase( Locale.ROOT ) ) ) {
        tools.add( tool );
      }
    }
    return tools;
  }

  /**
   * Parses the strategy name that is used by the request payload.
   */
  static @Nonnull ContentSizeExceededStrategy parseContentSizeStrategy( @Nullable String name ) {
    // Matching is case-insensitive on the enum constant name, so "send_anyway" selects
    // SEND_ANYWAY.
    if( name == null || name.isBlank() ) {
      return ContentSizeExceededStrategy.SEND_ANYWAY;
    }

    for( ContentSizeExceededStrategy strategy : ContentSizeExceededStrategy.values() ) {
      if( strategy.name().equalsIgnoreCase( name ) ) {
        return strategy;
      }
    }
    return ContentSizeExceededStrategy.SEND_ANYWAY;
  }
}
