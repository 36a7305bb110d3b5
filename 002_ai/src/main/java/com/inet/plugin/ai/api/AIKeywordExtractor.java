package com.inet.plugin.ai.api;

import com.inet.annotations.PublicApi;
import com.inet.editor.HtmlConverter;
import com.inet.http.servlet.ClientLocale;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Creates requests for keyword extraction.
 *
 * <br>
 * IMPORTANT: The resulting {@link AI#generate(AIRequest)} call should be executed on a background thread to avoid UI blocking, as it may involve network communication with the AI provider.
 *
 */
@PublicApi
public class AIKeywordExtractor {

  /**
   * Builds the request for generate keywords that can be pass to {@link AI#generate(AIRequest)}.<br>
   * The keywords are extracted for a single text and passed as result to the handler.<br>
   * IMPORTANT: The resulting {@link AI#generate(AIRequest)} call should be executed on a background thread to avoid UI blocking, as it may involve network communication with the AI provider.
   *
   * @param textContent A text where the keywords should be extracted.
   * @param handler The target to be informed about the result
   * @return a request for {@link AI#generate(AIRequest)}
   */
  @SuppressWarnings("squid:S1192")
  public static AIRequest generateKeywordsFor(@Nonnull String textContent, @Nonnull ResponseHandler handler) {
    // Same as the three-argument variant with no tools. The null is passed to the AIRequest
    // unchanged.
    return generateKeywordsFor( textContent, handler, null );
  }

  /**
   * Builds the request for generate keywords that can be pass to {@link AI#generate(AIRequest)}.
   * <br>
   * The keywords are extracted for a single text and passed as result to the handler.<br>
   * IMPORTANT: The resulting {@link AI#generate(AIRequest)} call should be executed on a background thread to avoid UI blocking, as it may involve network communication with the AI provider.
   * 
   * @param textContent A text where the keywords should be extracted.
   * @param handler The target to be informed about the result
   * @param tools The tools to use
   * @return a request for {@link AI#generate(AIRequest)}
   */
  @SuppressWarnings("squid:S1192")
  public static AIRequest generateKeywordsFor(@Nonnull String textContent, @Nonnull ResponseHandler handler, @Nullable List<@Nonnull AITool> tools) {

    // A set, so a language reached by several locales appears once. For example, an English server
    // and an English client give just [English].
    HashSet<String> languages = new HashSet<>();

    // English is always included, and the server default and client thread locales add to it.
    // Display names are taken in English so the prompt stays in one language.
    Locale[] locales = {Locale.ENGLISH, Locale.getDefault(), ClientLocale.getThreadLocale()};
    for (Locale locale : locales ) {
      languages.add(locale.getDisplayLanguage(Locale.ENGLISH));
    }

    // The set's toString fills %s, for example "[English, German]". HashSet order is not defined,
    // so the order of the names can vary.
    final String prompt = String.format( """
                                         Role: Extract keywords for support retrieval.
                                         Task: Return an array of keywords.
                                         Rules:
                                         - Use ONLY words present or clearly implied in the user's text (product/model codes, error codes, specific nouns).
                                         - Perform keyword extraction in the following languages: **%s**
                                         - Prefer specific domain terms, names, code terminology. Avoid choosing generic words or topics as keywords.
                                         - No prose. No bullet lists. No explanations. Do not write anything except the tool call.
                                         """, languages );

    // The HTML is converted to plain text first. The category is the class's simple name. With no
    // previous conversation, the request starts a new history whose only step is this text as user
    // step.
    AIRequest request = new AIRequest( AIKeywordExtractor.class.getSimpleName(), HtmlConverter.html2text(textContent), handler, null, tools);
    request.setSystemPrompt( prompt );

    return request;
  }

}
