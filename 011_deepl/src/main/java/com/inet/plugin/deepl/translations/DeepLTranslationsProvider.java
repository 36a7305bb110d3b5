/*
 * Translates entries for the translations plugin through DeepL. doTranslation checks that an API
 * key is configured and maps the target and the optional source language through a fixed table of
 * locale codes. translateChunks then sends the entry text in chunks, one at a time, and waits up
 * to sixty seconds for each asynchronous reply. Translated lines are paired with original lines by
 * position, giving a map from trimmed original text to translation, which setTranslations applies
 * to the entries. The same table decides which locales getSupportedLanguages offers.
 */
package com.inet.plugin.deepl.translations;

import com.inet.classloader.translations.TranslationKey;
import com.inet.config.ConfigurationManager;
import com.inet.http.ClientMessageException;
import com.inet.lib.util.Encryption;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.deepl.DeepLServerPlugin;
import com.inet.plugin.deepl.communicator.DeepLCommunicator;
import com.inet.plugin.deepl.structure.DeepLConfigStructure;
import com.inet.translations.server.model.TranslationsEntry;
import com.inet.translations.server.provider.ExternalTranslationsProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Extension for the translations plugin to translate property files using DeepL.
 */
public class DeepLTranslationsProvider implements ExternalTranslationsProvider
{

  /**
   * Language code to DeepL language code mapping.
   */
  private static final Map<String, String> DEEPL_LANGUAGES = new HashMap<>();

  static {
    // Keys are the locale codes the translations plugin passes in, and values are the DeepL codes
    // sent; several locales, such as af, sq and hr, map to EN, and getSupportedLanguages leaves
    // those out.
    DEEPL_LANGUAGES.put("af", "EN");
    DEEPL_LANGUAGES.put("sq", "EN");
    DEEPL_LANGUAGES.put("ar", "AR");
    DEEPL_LANGUAGES.put("bg", "BG");
    DEEPL_LANGUAGES.put("ca", "ES");
    DEEPL_LANGUAGES.put("zh", "ZH");
    DEEPL_LANGUAGES.put("zh-TW", "ZH");
    DEEPL_LANGUAGES.put("hr", "EN");
    DEEPL_LANGUAGES.put("cs", "CS");
    DEEPL_LANGUAGES.put("da", "DA");
    DEEPL_LANGUAGES.put("nl", "NL");
    DEEPL_LANGUAGES.put("en", "EN");
    DEEPL_LANGUAGES.put("et", "ET");
    DEEPL_LANGUAGES.put("fi", "FI");
    DEEPL_LANGUAGES.put("fr", "FR");
    DEEPL_LANGUAGES.put("de", "DE");
    DEEPL_LANGUAGES.put("el", "EL");
    DEEPL_LANGUAGES.put("hu", "HU");
    DEEPL_LANGUAGES.put("id", "ID");
    DEEPL_LANGUAGES.put("it", "IT");
    DEEPL_LANGUAGES.put("ja", "JA");
    DEEPL_LANGUAGES.put("ko", "KO");
    DEEPL_LANGUAGES.put("lv", "LV");
    DEEPL_LANGUAGES.put("lt", "LT");
    DEEPL_LANGUAGES.put("nb", "NB");
    DEEPL_LANGUAGES.put("pl", "PL");
    DEEPL_LANGUAGES.put("pt", "PT");
    DEEPL_LANGUAGES.put("ro", "RO");
    DEEPL_LANGUAGES.put("ru", "RU");
    DEEPL_LANGUAGES.put("sk", "SK");
    DEEPL_LANGUAGES.put("sl", "SL");
    DEEPL_LANGUAGES.put("es", "ES");
    DEEPL_LANGUAGES.put("sv", "SV");
    DEEPL_LANGUAGES.put("tr", "TR");
    DEEPL_LANGUAGES.put("uk", "UK");
  }

  @Nonnull
  @Override
  public String getExtensionName()
  {
    return "deepl";
  }

  @Override
  public String getDisplayName()
  {
    return DeepLServerPlugin.MSG.getMsg( "translations.entry.deepl" );
  }

  @Override
  public boolean isAvailable()
  {
    // Check if API key is configured
    String apiKey = ConfigurationManager.getInstance()
                                        .getCurrent()
                                        .get( DeepLConfigStructure.API_KEY );
    // The key is checked both as stored and after decryption; a decryption failure counts as not
    // available rather than being thrown.
    if (StringFunctions.isEmpty(apiKey)) {
      return false;
    }
    try {
      apiKey = Encryption.decrypt(apiKey);
      return !StringFunctions.isEmpty(apiKey);
    } catch (Exception e) {
      return false;
    }
  }

  @Override
  public void doTranslation(String languageFrom, String languageTo, Map<TranslationKey, TranslationsEntry> content)
          throws IOException
  {
    Collection<TranslationsEntry> values = content.values();

    // Check if API key is configured
    String apiKey = ConfigurationManager.getInstance()
                                        .getCurrent()
                                        .get( DeepLConfigStructure.API_KEY );
    // An unset key fails here, before any language mapping or request takes place.
    if (StringFunctions.isEmpty(apiKey)) {
      throw new ClientMessageException("DeepL API key is not configured");
    }

    // Convert target language to DeepL format
    String deeplTargetLang = toDeepLCode(languageTo);
    // A target code missing from the table, even after lowercasing, stops the whole translation
    // with a message for the user.
    if (deeplTargetLang == null) {
      throw new ClientMessageException("Language '" + languageTo + "' is not supported by DeepL");
    }

    // Get source language if specified
    final String deeplSourceLang;
    // An empty source language leaves sourceLang null; a source code missing from the table also
    // ends up null through toDeepLCode.
    if (StringFunctions.isEmpty(languageFrom)) {
      deeplSourceLang = null;
    } else {
      deeplSourceLang = toDeepLCode(languageFrom);
    }

    // Translate all entries
    Map<String, String> cache = translateChunks(values, deeplTargetLang, deeplSourceLang);

    // Set translations to entries
    setTranslations(values, cache);
  }

  /**
   * Translate content in chunks
   */
  @Nonnull
  private HashMap<String, String> translateChunks(@Nonnull Collection<TranslationsEntry> entries,
          @Nonnull String targetLang, @Nullable String sourceLang) throws IOException
  {
    HashMap<String, String> translatedMap = new HashMap<>();
    // One communicator serves all chunks of this call; each chunk waits for its reply before the
    // next one is sent.
    DeepLCommunicator communicator = new DeepLCommunicator();

    // Create chunks with max 10000 characters
    Collection<String> chunks = createTranslationChunks(entries, 10000, "\n");

    for (String chunk : chunks) {
      final CountDownLatch latch = new CountDownLatch(1);
      final AtomicReference<String> translatedText = new AtomicReference<>();
      final AtomicReference<String> error = new AtomicReference<>();

      // Preprocessing: Remove multiple new lines in a row
      chunk = chunk.replaceAll("\n+", "\n");

      // Replace typographic quotation marks with plain ones
      chunk = chunk.replace('\u201e', '"').replace('\u201c', '"');

      communicator.translate(chunk, true, targetLang, sourceLang, result -> {
        try {
          if (result.getError() != null) {
            // Error occurred
            error.set(result.getError());
          } else if (result.getText() != null) {
            // Success
            translatedText.set(result.getText());
          } else {
            error.set("DeepL returned null response");
          }
        } finally {
          // Counting down in finally releases the waiting thread even if reading the result
          // throws.
          latch.countDown();
        }
      });

      // Wait for the async translation to complete (max 60 seconds)
      try {
        // A timeout throws and abandons the remaining chunks; results from earlier chunks are not
        // applied either, because setTranslations runs only after every chunk has finished.
        if (!latch.await(60, TimeUnit.SECONDS)) {
          throw new IOException("DeepL translation request timed out after 60 seconds");
        }

        // Check for errors
        String errorMessage = error.get();
        if (errorMessage != null) {
          throw new ClientMessageException("DeepL translation failed: " + errorMessage);
        }

        // Get translated content
        String translatedContent = translatedText.get();
        if (translatedContent == null) {
          throw new IOException("DeepL returned no translation");
        }

        // Process the results using line-by-line mapping
        String[] translatedLines = translatedContent.split( "\n" );
        String[] originalLines = chunk.split( "\n" );
        // Only as many lines as both sides have are paired: if DeepL returns 9 lines for 10
        // originals, the tenth original gets no entry; a repeated original line keeps the
        // translation of its last occurrence.
        for ( int i = 0; i < Math.min( originalLines.length, translatedLines.length ); i++ )
        {
          final String key = ExternalTranslationsProvider.trim(originalLines[i]);
          final String value = ExternalTranslationsProvider.trim(translatedLines[i]);

          // Lines that are empty after trimming, on either side, are skipped.
          if (!StringFunctions.isEmpty(key) && !StringFunctions.isEmpty(value)) {
            translatedMap.put(key, value);
          }
    }
      } catch (InterruptedException e) {
        // Restores the interrupt flag before turning the interruption into an IOException.
        Thread.currentThread().interrupt();
        throw new IOException("Translation request was interrupted", e);
      }
    }

    return translatedMap;
  }

  /**
   * Convert a language code to DeepL format using the static mapping.
   *
   * @param languageCode the language code to convert
   * @return the DeepL language code or null if not supported
   */
  private String toDeepLCode(String languageCode) {
    String deeplCode = DEEPL_LANGUAGES.get( languageCode );
    // Tries the code as given first, so mixed-case keys like zh-TW match; otherwise the lowercased
    // form is tried, so DE finds de, while ZH-TW finds nothing and yields null.
    return deeplCode != null ? deeplCode : DEEPL_LANGUAGES.get( languageCode.toLowerCase() );
  }

  @Override
  public List<String> getSupportedLanguages()
  {
    List<String> supportedLocales = new ArrayList<>();
    for (String locale : DEEPL_LANGUAGES.keySet()) {
      String deeplCode = DEEPL_LANGUAGES.get(locale);
      // Evaluates as (mapped and not EN) or (locale is en), so en is listed while af, sq and hr,
      // which map to EN, are not; the result follows the HashMap's iteration order.
      if (deeplCode != null && !deeplCode.equals("EN") || locale.equals("en")) {
        supportedLocales.add(locale);
      }
    }
    return supportedLocales;
  }

}
