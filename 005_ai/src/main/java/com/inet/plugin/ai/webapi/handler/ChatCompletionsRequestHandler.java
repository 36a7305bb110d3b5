/*
 * Proxies chat-completion requests to the default AI provider. handle accepts only POST, resolves
 * the default provider and its communicator, and rejects a provider whose custom URL is this very
 * endpoint. It then branches on the "stream" flag. Both branches turn the JSON body into an
 * AIRequest, start it, and block on a one-count latch that the response handler releases, with a
 * timeout taken from timeout_ms. The non-streaming branch writes one JSON completion or error
 * body. The streaming branch writes SSE records for text chunks and tool events, ending with a
 * [DONE] marker. All SSE writes share one lock object so records never interleave.
 */
package com.inet.plugin.ai.webapi.handler;

import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.plugin.ai.AIServerPlugin;
import com.inet.plugin.ai.api.AIRequest;
import com.inet.plugin.ai.api.AIResponse;
import com.inet.plugin.ai.api.AITool;
import com.inet.plugin.ai.api.AIToolEvent;
import com.inet.plugin.ai.api.AIToolEventSink;
import com.inet.plugin.ai.api.AITools;
import com.inet.plugin.ai.api.Communicator;
import com.inet.plugin.ai.api.ConversationStep;
import com.inet.plugin.ai.api.ConversationStepType;
import com.inet.plugin.ai.api.ResponseHandler;
import com.inet.plugin.ai.structure.ConnectionTestTool;
import com.inet.plugin.ai.webapi.handler.AIProviderRegistry.ProviderInfo;
import com.inet.plugin.webapi.api.ResponseWriter;
import com.inet.plugin.webapi.api.handler.RequestHandler;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

/**
 * OpenAI-compatible chat completion endpoint for the configured default AI provider.
 */
public class ChatCompletionsRequestHandler extends RequestHandler<Map<String, Object>, Void> {

	/**
	 * Creates the handler for {@code /ai/v1/chat/completions}.
	 */
	public ChatCompletionsRequestHandler() {
		// The default route is v1/chat/completions below the extension path.
		this( "v1", "chat", "completions" );
	}

	/**
	 * Creates a handler for a custom WebAPI path below {@code /ai}.
	 *
	 * @param path path tokens below {@code /ai}, for example {@code "v1", "chat", "completions"}
	 */
	public ChatCompletionsRequestHandler( @Nonnull String... path ) {
		super( path );
	}

	@Override
	public String getHelpPageKey() {
		return "ai-webapi.v1.chat.completions";
	}

	@Override
	public boolean shouldSendJsonResponse() {
		// The framework must not serialize a return value: every branch writes the body itself and
		// returns null.
		return false;
	}

	/**
	 * Handles one chat-completions proxy request.
	 *
	 * @param request servlet request
	 * @param response servlet response, mutable
	 * @param json parsed JSON request body
	 * @param isMultipartContent true when request body is multipart content
	 * @return always null because the response is written directly
	 * @throws IOException if writing the response fails
	 */
	@Override
	public Void handle( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
			@Nullable Map<String, Object> json, boolean isMultipartContent ) throws IOException {
		// Any method other than POST gets 405 with an empty body.
		if( !"POST".equalsIgnoreCase( request.getMethod() ) ) {
			response.setStatus( HttpServletResponse.SC_METHOD_NOT_ALLOWED );
			return null;
		}

		ProviderInfo providerInfo = AIProviderRegistry.getDefaultProvider();
		if( providerInfo == null ) {
			ResponseWriter.notFound( response, "default AI provider" );
			return null;
		}
		Communicator communicator = providerInfo.getCommunicator();
		if( communicator == null ) {
			ResponseWriter.notFound( response, "default AI provider communicator" );
			return null;
		}
		// A Custom provider configured with this request's own URL would forward the call back
		// here again, so it is refused with 409.
		if( isSelfReferencingProvider( request, providerInfo ) ) {
			ResponseWriter.json( response,
					buildErrorBody( "Default provider points back to this proxy endpoint." ),
					HttpServletResponse.SC_CONFLICT );
			return null;
		}

		// A missing body becomes an empty map, which yields empty user text, no tools and a
		// non-streaming run.
		Map<String, Object> requestObj = json == null ? Map.of() : json;
		// Only a JSON boolean true selects streaming; a string "true" does not.
		if( Boolean.TRUE.equals( requestObj.get( "stream" ) ) ) {
			respondStreaming( response, requestObj, communicator );
		} else {
			respondNonStreaming( response, requestObj, communicator );
		}
		return null;
	}

	private void respondNonStreaming( @Nonnull HttpServletResponse response, @Nonnull Map<String, Object> requestObj,
			@Nonnull Communicator communicator ) throws IOException {
		AtomicReference<AIResponse> responseRef = new AtomicReference<>();
		CountDownLatch latch = new CountDownLatch( 1 );
		// The handler stores the result before counting down, so after a successful await the
		// waiting thread reads the stored response.
		AIRequest aiRequest = buildAIRequest( requestObj, response1 -> {
			responseRef.set( response1 );
			latch.countDown();
		} );
		// The result arrives through the response handler rather than a return value, which is why
		// the thread then waits on the latch.
		communicator.runRequest( aiRequest );

		// On timeout the request is cancelled before the 504 is written, so the provider stops
		// working on an answer nobody will read.
		if( !awaitResponse( latch, resolveTimeoutMs( requestObj ) ) ) {
			aiRequest.cancel();
			ResponseWriter.json( response, buildErrorBody( "Timed out while waiting for AI provider response." ),
					HttpServletResponse.SC_GATEWAY_TIMEOUT );
			return;
		}

		AIResponse aiResponse = responseRef.get();
		// The latch was released but nothing was stored, which is reported as 502.
		if( aiResponse == null ) {
			ResponseWriter.json( response, buildErrorBody( "No response received from AI provider." ),
					HttpServletResponse.SC_BAD_GATEWAY );
			return;
		}
		// A non-blank provider error text becomes a 502 carrying that text; a blank one counts as
		// success.
		if( aiResponse.getErrorText() != null && !aiResponse.getErrorText().isBlank() ) {
			ResponseWriter.json( response, buildErrorBody( aiResponse.getErrorText() ),
					HttpServletResponse.SC_BAD_GATEWAY );
			return;
		}

		ResponseWriter.json( response, buildChatCompletion( aiResponse.getResponseText() ) );
	}

	private void respondStreaming( @Nonnull HttpServletResponse response, @Nonnull Map<String, Object> requestObj,
			@Nonnull Communicator communicator ) throws IOException {
		// Headers are set before the writer is obtained and the first record is flushed. After
		// that flush the status is committed, so later failures can only be reported as SSE error
		// records.
		response.setStatus( HttpServletResponse.SC_OK );
		response.setContentType( "text/event-stream" );
		response.setCharacterEncoding( "UTF-8" );
		response.setHeader( "Cache-Control", "no-cache" );
		response.setHeader( "Connection", "keep-alive" );

		var writer = response.getWriter();
		var writeLock = new Object();
		// The id and the creation time in seconds are fixed once, so every chunk of this response
		// carries the same values.
		long created = System.currentTimeMillis() / 1000L;
		String responseId = "chatcmpl-" + GUID.generateNew().toString();
		AtomicReference<AIResponse> responseRef = new AtomicReference<>();
		CountDownLatch latch = new CountDownLatch( 1 );
		// Records whether any text chunk was sent. The first chunk then carries the assistant
		// role, and at the end this decides whether the full text must still be sent.
		AtomicBoolean emittedTextDelta = new AtomicBoolean( false );
		AIRequest aiRequest = buildAIRequest( requestObj, response1 -> {
			responseRef.set( response1 );
			latch.countDown();
		} );
		aiRequest.setStreaming( true );
		// If a tool event cannot be written, the request is cancelled.
		aiRequest.setToolEventHandler( createToolEventSink( writer, writeLock, aiRequest::cancel ) );
		aiRequest.setStreamHandler( chunk -> {
			try {
				writeSseJson( writer, writeLock, buildChatChunk( responseId, created, chunk.getText(), null,
						!emittedTextDelta.get() ) );
				emittedTextDelta.set( true );
			} catch( IOException e ) {
				AIServerPlugin.LOGGER.debug( e );
				aiRequest.cancel();
			}
		} );
		communicator.runRequest( aiRequest );

		// A timeout produces an error record and [DONE] but no stop chunk.
		if( !awaitResponse( latch, resolveTimeoutMs( requestObj ) ) ) {
			aiRequest.cancel();
			writeSseJson( writer, writeLock, buildErrorBody( "Timed out while waiting for AI provider response." ) );
			writeDoneMarker( writer, writeLock );
			return;
		}

		AIResponse aiResponse = responseRef.get();
		if( aiResponse == null ) {
			writeSseJson( writer, writeLock, buildErrorBody( "No response received from AI provider." ) );
			writeDoneMarker( writer, writeLock );
			return;
		}
		if( aiResponse.getErrorText() != null && !aiResponse.getErrorText().isBlank() ) {
			writeSseJson( writer, writeLock, buildErrorBody( aiResponse.getErrorText() ) );
		} else {
			// A provider that streamed no deltas has its whole answer sent as one chunk with the
			// role. Nothing is sent if that answer is blank or the placeholder.
			if( !emittedTextDelta.get() ) {
				String responseText = placeholderToEmpty( aiResponse.getResponseText() );
				if( !responseText.isBlank() ) {
					writeSseJson( writer, writeLock, buildChatChunk( responseId, created, responseText, null, true ) );
				}
			}
			// The closing chunk has an empty delta and finish_reason "stop".
			writeSseJson( writer, writeLock, buildChatChunk( responseId, created, null, "stop", false ) );
		}
		writeDoneMarker( writer, writeLock );
	}

	/**
	 * An interrupt is re-flagged on the thread and surfaced as IOException, so handle aborts
	 * instead of treating it as a timeout.
	 */
	private static boolean awaitResponse( @Nonnull CountDownLatch latch, long timeoutMs ) throws IOException {
		try {
			return latch.await( timeoutMs, TimeUnit.MILLISECONDS );
		} catch( InterruptedException e ) {
			Thread.currentThread().interrupt();
			throw new IOException( "Interrupted while waiting for AI response.", e );
		}
	}

	/**
	 * Builds the provider-neutral AI request from an OpenAI-compatible chat body.
	 */
	static @Nonnull AIRequest buildAIRequest( @Nonnull Map<String, Object> requestObj,
			@Nonnull ResponseHandler responseHandler ) {
		// A non-list "messages" value yields no steps, so userText is "" and there is no system
		// prompt.
		List<Map<String, Object>> messages = toMapList( requestObj.get( "messages" ) );
		List<ConversationStep> steps = toConversationSteps( messages );
		String userText = findLastUserText( steps );
		String systemPrompt = extractSystemPrompt( messages );
		List<AITool> tools = buildTools( requestObj );
		AIRequest aiRequest = new AIRequest( "webapi.proxy", userText, responseHandler,
				new ArrayList<>(), tools.isEmpty() ? null : tools );
		aiRequest.setPreviousConversation( steps );
		// The run is limited to tools only when a tool was recognized; otherwise the tools
		// argument is null and no limit is set.
		aiRequest.setLimitedToProvidedTools( !tools.isEmpty() );
		// Only the string "required" forces tool use, in any letter case. "auto", "none" or an
		// object value leave it off.
		aiRequest.setForceTool( "required".equalsIgnoreCase( Objects.toString( requestObj.get( "tool_choice" ), "" ) ) );
		aiRequest.setStreaming( Boolean.TRUE.equals( requestObj.get( "stream" ) ) );
		if( !systemPrompt.isBlank() ) {
			aiRequest.setSystemPrompt( systemPrompt );
		}
		return aiRequest;
	}

	/**
	 * Scans the function tools and returns at the first whose name matches connection_test, as a
	 * one-element list; all other tools are dropped. For example,
	 * [{type:function,function:{name:"weather"}}] yields an empty list.
	 */
	static @Nonnull List<AITool> buildTools( @Nonnull Map<String, Object> requestObj ) {
		for( Map<String, Object> tool : toMapList( requestObj.get( "tools" ) ) ) {
			if( !"function".equalsIgnoreCase( Objects.toString( tool.get( "type" ), "" ) ) ) {
				continue;
			}
			Map<?, ?> function = tool.get( "function" ) instanceof Map<?, ?> map ? map : null;
			if( function != null && AITools.matchesToolNameForApi( "connection_test",
					Objects.toString( function.get( "name" ), "" ) ) ) {
				return List.of( new ConnectionTestTool() );
			}
		}
		return List.of();
	}

	/**
	 * Joins every system message in order with a blank line between them. Example: system "A" then
	 * system "B" gives "A\n\nB".
	 */
	static @Nonnull String extractSystemPrompt( @Nonnull List<Map<String, Object>> messages ) {
		StringBuilder sb = new StringBuilder();
		for( Map<String, Object> message : messages ) {
			if( !"system".equalsIgnoreCase( Objects.toString( message.get( "role" ), "" ) ) ) {
				continue;
			}
			if( sb.length() > 0 ) {
				sb.append( "\n\n" );
			}
			sb.append( extractContentText( message.get( "content" ) ) );
		}
		return sb.toString();
	}

	static @Nonnull List<ConversationStep> toConversationSteps( @Nonnull List<Map<String, Object>> messages ) {
		List<ConversationStep> steps = new ArrayList<>();
		for( Map<String, Object> message : messages ) {
			// Lower-casing uses Locale.ROOT so role matching does not depend on the server locale.
			// Roles other than user, assistant and tool are dropped.
			String role = Objects.toString( message.get( "role" ), "" ).toLowerCase( Locale.ROOT );
			if( "system".equals( role ) ) {
				continue;
			}
			String text = extractContentText( message.get( "content" ) );
			if( "user".equals( role ) ) {
				steps.add( new ConversationStep( text, ConversationStepType.user ) );
			} else if( "assistant".equals( role ) ) {
				// An assistant message with tool calls keeps them through the tool-call
				// constructor; otherwise it becomes a plain assistant step.
				List<Map<String, Object>> toolCalls = toMapList( message.get( "tool_calls" ) );
				if( toolCalls.isEmpty() ) {
					steps.add( new ConversationStep( text, ConversationStepType.assistant ) );
				} else {
					steps.add( new ConversationStep( text, toolCalls ) );
				}
			} else if( "tool".equals( role ) ) {
				// A tool result keeps its tool_call_id, or "" when absent, to link it to the
				// assistant's call.
				steps.add( new ConversationStep( text, ConversationStepType.tool,
						Objects.toString( message.get( "tool_call_id" ), "" ) ) );
			}
		}
		return steps;
	}

	/**
	 * Scans backwards, so the most recent user message wins; "" when there is none.
	 */
	static @Nonnull String findLastUserText( @Nonnull List<ConversationStep> steps ) {
		for( int i = steps.size() - 1; i >= 0; i-- ) {
			ConversationStep step = steps.get( i );
			if( step.getStepType() == ConversationStepType.user ) {
				return Objects.toString( step.getText(), "" );
			}
		}
		return "";
	}

	@SuppressWarnings( "unchecked" )
	static @Nonnull String extractContentText( @Nullable Object content ) {
		// Content may be null, a string, a list of parts, or any other value, which is converted
		// with toString.
		if( content == null ) {
			return "";
		}
		if( content instanceof String text ) {
			return text;
		}
		if( content instanceof List<?> parts ) {
			StringBuilder sb = new StringBuilder();
			for( Object part : parts ) {
				if( !(part instanceof Map<?, ?> map) ) {
					continue;
				}
				String type = Objects.toString( map.get( "type" ), "" );
				String text = "";
				// Both branches read the same "text" field, so any part with text contributes
				// whatever its type, and parts without text are skipped. Example:
				// [{type:text,text:"a"},{type:image_url},{text:{value:"b"}}] gives "a\nb".
				if( "text".equalsIgnoreCase( type ) ) {
					text = extractTextValue( map.get( "text" ) );
				} else if( map.get( "text" ) != null ) {
					text = extractTextValue( map.get( "text" ) );
				}
				// Blank part texts are skipped, so no empty lines appear between the joined texts.
				if( !text.isBlank() ) {
					if( sb.length() > 0 ) {
						sb.append( '\n' );
					}
					sb.append( text );
				}
			}
			return sb.toString();
		}
		return Objects.toString( content, "" );
	}

	@SuppressWarnings( "unchecked" )
	private static @Nonnull String extractTextValue( @Nullable Object value ) {
		// A structured text object contributes its "value" entry, or "" if that is missing.
		if( value instanceof Map<?, ?> map ) {
			Object textValue = map.get( "value" );
			return textValue == null ? "" : textValue.toString();
		}
		return Objects.toString( value, "" );
	}

	@SuppressWarnings( "unchecked" )
	private static @Nonnull List<Map<String, Object>> toMapList( @Nullable Object value ) {
		// A non-list value gives an immutable empty list. Non-map items are dropped, and map keys
		// are cast without being checked to be strings.
		if( value instanceof List<?> list ) {
			List<Map<String, Object>> result = new ArrayList<>();
			for( Object item : list ) {
				if( item instanceof Map<?, ?> map ) {
					result.add( (Map<String, Object>)map );
				}
			}
			return result;
		}
		return List.of();
	}

	static @Nonnull Map<String, Object> buildChatCompletion( @Nullable String responseText ) {
		// LinkedHashMap keeps the insertion order of keys in the serialized JSON.
		Map<String, Object> message = new LinkedHashMap<>();
		message.put( "role", "assistant" );
		message.put( "content", placeholderToEmpty( responseText ) );

		Map<String, Object> choice = new LinkedHashMap<>();
		choice.put( "index", 0 );
		choice.put( "message", message );
		choice.put( "finish_reason", "stop" );

		Map<String, Object> completion = new LinkedHashMap<>();
		// Each call gets a fresh id and the current time in seconds.
		completion.put( "id", "chatcmpl-" + GUID.generateNew().toString() );
		completion.put( "object", "chat.completion" );
		completion.put( "created", System.currentTimeMillis() / 1000L );
		completion.put( "model", "inet-ai-proxy" );
		completion.put( "choices", List.of( choice ) );
		return completion;
	}

	static @Nonnull Map<String, Object> buildChatChunk( @Nonnull String id, long created, @Nullable String text,
			@Nullable String finishReason, boolean includeRole ) {
		Map<String, Object> delta = new LinkedHashMap<>();
		// The role appears only in the first chunk. A null text leaves content out, which gives
		// the closing chunk its empty delta.
		if( includeRole ) {
			delta.put( "role", "assistant" );
		}
		if( text != null ) {
			delta.put( "content", text );
		}

		Map<String, Object> choice = new LinkedHashMap<>();
		choice.put( "index", 0 );
		choice.put( "delta", delta );
		// Text chunks pass null here and only the closing chunk passes "stop".
		choice.put( "finish_reason", finishReason );

		Map<String, Object> chunk = new LinkedHashMap<>();
		chunk.put( "id", id );
		chunk.put( "object", "chat.completion.chunk" );
		chunk.put( "created", created );
		chunk.put( "model", "inet-ai-proxy" );
		chunk.put( "choices", List.of( choice ) );
		return chunk;
	}

	/**
	 * Produces {"error":{"message":...,"type":"proxy_error"}} for both HTTP error bodies and SSE
	 * error records.
	 */
	static @Nonnull Map<String, Object> buildErrorBody( @Nonnull String message ) {
		Map<String, Object> error = new LinkedHashMap<>();
		error.put( "message", message );
		error.put( "type", "proxy_error" );
		Map<String, Object> body = new LinkedHashMap<>();
		body.put( "error", error );
		return body;
	}

	@SuppressFBWarnings( value = "XSS_SERVLET",
			justification = "Writes JSON-serialized SSE data with content type text/event-stream; no HTML rendering at this sink." )
	private static void writeSseJson( @Nonnull PrintWriter writer, @Nonnull Object writeLock,
			@Nonnull Map<String, Object> payload ) throws IOException {
		// The JSON is serialized before the lock is taken, so the lock is held only for the write.
		// checkError is needed because PrintWriter does not throw on write failures.
		String json = new Json().toJson( payload );
		synchronized( writeLock ) {
			writer.write( "data: " );
			writer.write( json );
			writer.write( "\n\n" );
			writer.flush();
			if( writer.checkError() ) {
				throw new IOException( "Failed to write SSE response." );
			}
		}
	}

	@SuppressFBWarnings( value = "XSS_SERVLET",
			justification = "Writes JSON-serialized SSE data with content type text/event-stream; no HTML rendering at this sink." )
	private static void writeNamedSseEvent( @Nonnull PrintWriter writer, @Nonnull Object writeLock,
			@Nonnull String event, @Nonnull Map<String, Object> payload ) throws IOException {
		// Same locking and error check as writeSseJson, but the record starts with an event line
		// naming its type.
		String eventText = formatSseEvent( event, payload );
		synchronized( writeLock ) {
			writer.write( eventText );
			writer.flush();
			if( writer.checkError() ) {
				throw new IOException( "Failed to write SSE response." );
			}
		}
	}

	/**
	 * Renders one SSE wire record: {@code event: <name>} + {@code data: <json>}.
	 */
	static @Nonnull String formatSseEvent( @Nonnull String event, @Nonnull Map<String, Object> payload ) {
		// The trailing blank line ends the SSE record; without it a client would merge it with the
		// next one.
		return "event: " + event + "\n" + "data: " + new Json().toJson( payload ) + "\n\n";
	}

	/**
	 * Creates a sink that streams provider-side tool events to the SSE writer.
	 */
	static @Nonnull AIToolEventSink createToolEventSink( @Nonnull PrintWriter writer, @Nonnull Object writeLock,
			@Nonnull Runnable onWriteFailure ) {
		// The event name is the constant name of the event kind. Write failures are logged at
		// debug level and trigger onWriteFailure instead of propagating to the caller of the sink.
		return ( event ) -> {
			try {
				writeNamedSseEvent( writer, writeLock, event.kind().name(), buildToolEventPayload( event ) );
			} catch( IOException e ) {
				AIServerPlugin.LOGGER.debug( e );
				onWriteFailure.run();
			}
		};
	}

	/**
	 * Builds the tool-event JSON payload.
	 */
	static @Nonnull Map<String, Object> buildToolEventPayload( @Nonnull AIToolEvent event ) {
		// The kind is repeated inside the data so a client that ignores event names can still tell
		// events apart.
		Map<String, Object> payload = new LinkedHashMap<>();
		payload.put( "tool", event.toolName() );
		payload.put( "kind", event.kind().name() );
		payload.put( "payload", event.payload() );
		return payload;
	}

	/**
	 * Unlike the other writers, this does not check for errors, so a failure while writing the
	 * final marker goes unnoticed.
	 */
	private static void writeDoneMarker( @Nonnull PrintWriter writer, @Nonnull Object writeLock ) {
		synchronized( writeLock ) {
			writer.write( "data: [DONE]\n\n" );
			writer.flush();
		}
	}

	private static long resolveTimeoutMs( @Nonnull Map<String, Object> requestObj ) {
		// Any JSON number is accepted and clamped to at least 1 ms: 0 or -5 become 1, and 2.5
		// becomes 2. A non-number such as "5000" falls back to 120 000 ms.
		if( requestObj.get( "timeout_ms" ) instanceof Number number ) {
			return Math.max( 1L, number.longValue() );
		}
		return 120_000L;
	}

	static boolean isSelfReferencingProvider( @Nonnull HttpServletRequest request, ProviderInfo providerInfo ) {
		// Only providers of type "Custom" can point at an arbitrary URL, so all others pass.
		if( !"Custom".equalsIgnoreCase( Objects.toString( providerInfo.getProps().get( "key" ), "" ) ) ) {
			return false;
		}
		String customURL = Objects.toString( providerInfo.getProps().get( "customURL" ), "" );
		if( customURL.isBlank() ) {
			return false;
		}
		String current = request.getRequestURL().toString();
		return stripTrailingSlashes( customURL ).equalsIgnoreCase( stripTrailingSlashes( current ) );
	}

	static @Nonnull String stripTrailingSlashes( @Nonnull String value ) {
		String result = value.trim();
		// Removes every trailing slash: "a//" becomes "a" and "/" becomes "".
		while( result.endsWith( "/" ) ) {
			result = result.substring( 0, result.length() - 1 );
		}
		return result;
	}

	private static @Nonnull String placeholderToEmpty( @Nullable String value ) {
		if( value == null ) {
			return "";
		}
		// Null and one fixed placeholder value map to ""; any other text passes through unchanged.
		return "\u2705".equals( value ) ? "" : value;
	}
}
