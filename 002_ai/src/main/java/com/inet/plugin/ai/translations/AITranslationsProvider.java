/*
 * Provides AI-backed machine translation to the translations server as an external provider. A
 * translation runs only when the active flag is true and a communicator resolves for the
 * configured provider name. doTranslation splits the entries into chunks and sends each chunk as
 * one prompt. It blocks on a latch until the asynchronous response handler fires, then pairs
 * response lines with source lines by index. Results from all chunks collect in one map that is
 * handed to setTranslations only after every chunk succeeds. The process relies on the model
 * returning one line per source line, which buildPrompt asks for explicitly.
 */
package com.inet.plugin.ai.translations;

import com.inet.classloader.translations.TranslationKey;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.http.ClientMessageException;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ai.AIServerPlugin;
import com.inet.plugin.ai.api.AIProviderManager;
import com.inet.plugin.ai.api.AIRequest;
import com.inet.plugin.ai.api.AIResponse;
import com.inet.plugin.ai.api.Communicator;
import com.inet.plugin.ai.api.ResponseHandler;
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

/**
 * Provider for AI translations, implemented for external translations.
 */
public class AITranslationsProvider implements ExternalTranslationsProvider {

    /**
     * Configuration key for manual AI provider selection.
     */
    public static final ConfigKey manualProviderKey = new ConfigKey("ai.translations.manualprovider", "", String.class);

    /**
     * Configuration key for extra instructions.
     */
    public static final ConfigKey extraInstructionsKey = new ConfigKey("ai.translations.extrainstructions", "", String.class);

    /**
     * Configuration key that defines if the AI translations are enabled.
     */
    public static final ConfigKey activeKey = new ConfigKey("ai.translations.active", "true", Boolean.class);

    /**
     * The three configuration values are held once for the class and read through get() each time
     * the methods below run.
     */
    private static final ConfigValue<String> manualProviderValue = new ConfigValue<>(manualProviderKey);
    private static final ConfigValue<String> extraInstructionsValue = new ConfigValue<>(extraInstructionsKey);
    private static final ConfigValue<Boolean> activeValue = new ConfigValue<>(activeKey);

    @Override
    public @Nonnull String getExtensionName() {
        return "ai";
    }

    @Override
    public String getDisplayName() {
        return AIServerPlugin.MSG.getMsg("translations.entry.ai");
    }

    @Override
    public boolean isAvailable() {
        // Boolean.TRUE.equals treats a null value like false, so an unset flag also disables the
        // provider.
        if (!Boolean.TRUE.equals(activeValue.get())) {
            return false;
        }
        String manualProviderName = manualProviderValue.get();
        // The manual provider name, empty by default, is passed unchanged. Availability depends
        // only on whether a communicator comes back.
        return (AIProviderManager.getInstance()
                .resolveCommunicator(manualProviderName) != null);
    }

    @Override
    public void doTranslation(String languageFrom, String languageTo, Map<TranslationKey, TranslationsEntry> entries) throws IOException {
        if (!Boolean.TRUE.equals(activeValue.get())) {
            throw new ClientMessageException("No AI provider is configured");
        }
        String manualProviderName = manualProviderValue.get();
        Communicator communicator = AIProviderManager.getInstance()
                .resolveCommunicator(manualProviderName);
        if (communicator == null) {
            throw new ClientMessageException("No AI provider is configured");
        }

        // Collect translation entries
        Collection<TranslationsEntry> translations = entries.values();
        // Maps source text to translated text across all chunks. A term that appears in a later
        // chunk overwrites the earlier pairing.
        Map<String, String> translationsTarget = new HashMap<>();

        String additionalInstruction = extraInstructionsValue.get();

        // Each chunk is one request. An exception in any chunk leaves the method before
        // setTranslations, so results from earlier chunks are discarded.
        for (String translationsText : createTranslationChunks(translations, 10000, "\n")) {
            // Collapse repeated newlines before building the prompt
            translationsText = translationsText.replaceAll("\n+", "\n");
            // Build translation prompt
            String prompt = buildPrompt(translationsText, languageFrom, languageTo, additionalInstruction);

            // The single-count latch bridges the callback to this thread, and the reference
            // carries the response across.
            AtomicReference<AIResponse> responseRef = new AtomicReference<>();
            CountDownLatch latch = new CountDownLatch(1);

            // Create response handler
            ResponseHandler handler = new ResponseHandler() {
                @Override
                public void handle(@Nonnull AIResponse response) {
                    // The response is stored before the count-down, so it is already set when
                    // await returns.
                    responseRef.set(response);
                    latch.countDown();
                }
            };

            // Create and execute AI request
            AIRequest request = new AIRequest("translations", prompt, handler, new ArrayList<>(), null);
            communicator.runRequest(request);

            // Wait for response (with timeout)
            try {
                // The timeout applies to each chunk, so n chunks can block for up to n × 120
                // seconds in total.
                boolean completed = latch.await(120, TimeUnit.SECONDS);
                if (!completed) {
                    throw new ClientMessageException("AI translation request timed out");
                }
            } catch (InterruptedException e) {
                // The interrupt flag is restored before the exception is wrapped, so callers can
                // still see the interruption.
                Thread.currentThread()
                        .interrupt();
                throw new IOException("AI translation request was interrupted", e);
            }

            // Process response
            AIResponse response = responseRef.get();
            if (response == null) {
                throw new ClientMessageException("No response received from AI provider");
            }

            // A non-null error text fails the whole translation, even if response text is also
            // present.
            if (response.getErrorText() != null) {
                throw new ClientMessageException("AI translation error: " + response.getErrorText());
            }

            String responseText = response.getResponseText();
            if (StringFunctions.isEmpty(responseText)) {
                throw new ClientMessageException("AI returned empty translation");
            }

            // String.split drops trailing empty strings, so a response ending in newlines does not
            // add extra lines.
            String[] translatedLines = responseText.split("\n");
            String[] sourceLines = translationsText.split("\n");

            // Pair the source line at index i with the response line at index i
            for (int i = 0; i < Math.min(sourceLines.length, translatedLines.length); i++) {
                String term = ExternalTranslationsProvider.trim(sourceLines[i]);
                String descr = ExternalTranslationsProvider.trim(translatedLines[i]);
                // Pairs where either side is blank after trimming are skipped, so a blank response
                // line never replaces a term.
                if (!StringFunctions.isEmpty(term) && !StringFunctions.isEmpty(descr)) {
                    translationsTarget.put(term, descr);
                }
            }
        }
        // The original entries and the collected source-to-translation map are passed on together.
        setTranslations(translations, translationsTarget);
    }

    /**
     * Build the translation prompt for the AI.
     */
    private String buildPrompt(String translationsText, String languageFrom, String languageTo, String additionalInstruction) {
        // The order is fixed: rules first, then an optional block of extra instructions, then the
        // "Text to translate:" marker with the chunk last. The chunk is the only text after the
        // marker.
        StringBuilder prompt = new StringBuilder();
        prompt.append("Translate the following text (after 'Text to translate:') from ")
                .append(languageFrom)
                .append(" to ")
                .append(languageTo)
                .append(".\n");
        prompt.append("Do NOT add any explanations or additional text.\n");
        prompt.append("ONLY return the translated text, preserving line breaks and returning the exact same amount of lines as was given.\n");
        prompt.append("In case the text contains a Java properties style choice format, then maintain the format syntax so that it is still correct afterwards...if the translation requires modifying the choices, feel free to do so as long as you do not end up with incorrect syntax.\n");
        prompt.append("Each line should be translated separately.\n\n");

        // The block is added only when the extra instructions are non-blank after trimming. When
        // added, the trimmed text is used.
        if (additionalInstruction != null && !additionalInstruction.trim()
                .isEmpty()) {
            prompt.append("Additional Instructions:\n")
                    .append(additionalInstruction.trim())
                    .append("\n\n");
        }

        prompt.append("Text to translate:\n");
        prompt.append(translationsText);

        return prompt.toString();
    }

    @Override
    public List<String> getSupportedLanguages() {
        // A new list is built on every call. It contains both "he" and "iw", the current and the
        // older ISO 639 codes for Hebrew.
        List<String> languages = new ArrayList<>();
        languages.add("af");
        languages.add("sq");
        languages.add("am");
        languages.add("ar");
        languages.add("hy");
        languages.add("az");
        languages.add("eu");
        languages.add("be");
        languages.add("bn");
        languages.add("bs");
        languages.add("bg");
        languages.add("ca");
        languages.add("ceb");
        languages.add("zh");
        languages.add("zh-TW");
        languages.add("co");
        languages.add("hr");
        languages.add("cs");
        languages.add("da");
        languages.add("nl");
        languages.add("en");
        languages.add("eo");
        languages.add("et");
        languages.add("fi");
        languages.add("fr");
        languages.add("fy");
        languages.add("gl");
        languages.add("ka");
        languages.add("de");
        languages.add("el");
        languages.add("gu");
        languages.add("ht");
        languages.add("ha");
        languages.add("haw");
        languages.add("he");
        languages.add("iw");
        languages.add("hi");
        languages.add("hmn");
        languages.add("hu");
        languages.add("is");
        languages.add("ig");
        languages.add("id");
        languages.add("ga");
        languages.add("it");
        languages.add("ja");
        languages.add("jv");
        languages.add("kn");
        languages.add("kk");
        languages.add("km");
        languages.add("ko");
        languages.add("ku");
        languages.add("ky");
        languages.add("lo");
        languages.add("la");
        languages.add("lv");
        languages.add("lt");
        languages.add("lb");
        languages.add("mk");
        languages.add("mg");
        languages.add("ms");
        languages.add("ml");
        languages.add("mt");
        languages.add("mi");
        languages.add("mr");
        languages.add("mn");
        languages.add("my");
        languages.add("ne");
        languages.add("no");
        languages.add("ny");
        languages.add("ps");
        languages.add("fa");
        languages.add("pl");
        languages.add("pt");
        languages.add("pa");
        languages.add("ro");
        languages.add("ru");
        languages.add("sm");
        languages.add("gd");
        languages.add("sr");
        languages.add("st");
        languages.add("sn");
        languages.add("sd");
        languages.add("si");
        languages.add("sk");
        languages.add("sl");
        languages.add("so");
        languages.add("es");
        languages.add("su");
        languages.add("sw");
        languages.add("sv");
        languages.add("tl");
        languages.add("tg");
        languages.add("ta");
        languages.add("te");
        languages.add("th");
        languages.add("tr");
        languages.add("uk");
        languages.add("ur");
        languages.add("uz");
        languages.add("vi");
        languages.add("cy");
        languages.add("xh");
        languages.add("yi");
        languages.add("yo");
        languages.add("zu");
        return languages;
    }
}
