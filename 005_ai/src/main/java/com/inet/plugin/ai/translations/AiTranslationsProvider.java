/*
 * Machine-translates translation entries through an AI communicator chosen by configuration.
 * doTranslation checks the active flag and resolves a communicator from the configured provider
 * name. It then splits the entry values into chunks with createTranslationChunks, builds a prompt
 * for each chunk and blocks until a callback delivers the response. Source and response lines are
 * paired by position into one map, and setTranslations applies that map to the entries at the end.
 * isAvailable runs the same active and communicator checks but returns false instead of throwing.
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
 * Translation provider that uses AI to translate text entries.
 */
public class AiTranslationsProvider implements ExternalTranslationsProvider {

    /** config key for the provider name */
    public static final ConfigKey providerKey = new ConfigKey("ai.translations.manualprovider", "", String.class);
    /** config key for extra translations instructions */
    public static final ConfigKey extraInstructionsKey = new ConfigKey("ai.translations.extrainstructions", "", String.class);

    /** config key for whether AI translations are active */
    public static final ConfigKey activeKey = new ConfigKey("ai.translations.active", "true", Boolean.class);

    /**
     * These static values are shared by every instance, so all providers read the same three
     * configuration keys.
     */
    private static final ConfigValue<String> providerValue = new ConfigValue<>(providerKey);
    private static final ConfigValue<String> extraInstructionsValue = new ConfigValue<>(extraInstructionsKey);
    private static final ConfigValue<Boolean> activeValue = new ConfigValue<>(activeKey);

    @Nonnull
    @Override
    public String getExtensionName() {
        return "ai";
    }

    @Override
    public String getDisplayName() {
        return AIServerPlugin.MSG.getMsg("translations.entry.ai");
    }

    @Override
    public boolean isAvailable() {
        // Boolean.TRUE.equals treats a null setting the same as false, so the provider reports
        // itself unavailable.
        if (!Boolean.TRUE.equals(activeValue.get())) {
            return false;
        }
        String providerName = providerValue.get();
        // Availability only means a communicator could be resolved for the configured name; no
        // request is sent to check that it works.
        Communicator communicator = AIProviderManager.getInstance().resolveCommunicator(providerName);
        return communicator != null;
    }

    @Override
    public void doTranslation(String fromLangId, String toLangId, Map<TranslationKey, TranslationsEntry> entries) throws IOException {
        // Repeats the isAvailable checks, because a caller may start a translation without asking
        // first; both failure cases give the same message.
        if (!Boolean.TRUE.equals(activeValue.get())) {
            throw new ClientMessageException("No AI provider is configured");
        }
        String providerName = providerValue.get();
        Communicator communicator = AIProviderManager.getInstance().resolveCommunicator(providerName);
        if (communicator == null) {
            throw new ClientMessageException("No AI provider is configured");
        }

        Collection<TranslationsEntry> values = entries.values();
        // Keyed by trimmed source line, so identical lines anywhere in the entries share one
        // translation, and the last chunk that translates a line wins.
        HashMap<String, String> translations = new HashMap<>();
        final String instructions = extraInstructionsValue.get();
        for (String chunk : createTranslationChunks(values, 10_000, "\n")) {
            // Runs of newlines are collapsed so that blank lines do not count as lines, since
            // pairing works by index; for example "a\n\nb" becomes "a\nb", which is two lines.
            chunk = chunk.replaceAll("\n+", "\n");
            String prompt = buildPrompt(chunk, fromLangId, toLangId, instructions);

            // The reference and the one-count latch pass the response from the handler to this
            // thread, whichever thread calls handle.
            AtomicReference<AIResponse> responseRef = new AtomicReference<>();
            CountDownLatch latch = new CountDownLatch(1);

            ResponseHandler handler = new ResponseHandler() {
                @Override
                public void handle(@Nonnull AIResponse response) {
                    responseRef.set(response);
                    latch.countDown();
                }
            };

            AIRequest request = new AIRequest("translations", prompt, handler, new ArrayList<>(), null);
            // runRequest is followed by a wait, so each chunk is processed strictly one after
            // another.
            communicator.runRequest(request);

            try {
                // The limit is 120 seconds per chunk, so total time grows with the number of
                // chunks; any failure here or below throws before setTranslations, so results from
                // earlier chunks are not applied.
                if (!latch.await(120, TimeUnit.SECONDS)) {
                    throw new ClientMessageException("AI translation request timed out");
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag that await cleared before the exception is converted
                // to an IOException.
                Thread.currentThread().interrupt();
                throw new IOException("AI translation request was interrupted", e);
            }

            AIResponse response = responseRef.get();
            if (response == null) {
                throw new ClientMessageException("No response received from AI provider");
            }
            // Error text is checked before response text, so a response that carries both is
            // treated as a failure.
            if (response.getErrorText() != null) {
                throw new ClientMessageException("AI translation error: " + response.getErrorText());
            }

            String responseText = response.getResponseText();
            if (StringFunctions.isEmpty(responseText)) {
                throw new ClientMessageException("AI returned empty translation");
            }

            // split the response and the source text into lines
            String[] responseLines = responseText.split("\n");
            // The collapsed chunk is split the same way as the response; String.split drops
            // trailing empty strings on both sides.
            String[] sourceLines = chunk.split("\n");

            // create a map of source lines to their translated versions
            for (int i = 0; i < Math.min(sourceLines.length, responseLines.length); i++) {
                // Lines are paired by position up to the shorter array, so extra lines on either
                // side are ignored, and a pair is stored only when both trimmed lines are
                // non-empty; for example, 5 source lines and 4 response lines give at most 4
                // mappings.
                String sourceLine = trimToEmpty(sourceLines[i]);
                String translatedLine = trimToEmpty(responseLines[i]);
                if (!StringFunctions.isEmpty(sourceLine) && !StringFunctions.isEmpty(translatedLine)) {
                    translations.put(sourceLine, translatedLine);
                }
            }
        }

        // Runs once after all chunks, with the map gathered across every chunk.
        setTranslations(values, translations);
    }

    @Nonnull
    private static String trimToEmpty(String text) {
        // Null or whitespace-only text becomes "", and other text is passed to
        // ExternalTranslationsProvider.trim.
        return text == null || text.trim().isEmpty() ? "" : ExternalTranslationsProvider.trim(text);
    }

    /**
     * The prompt has three parts in order: fixed rules, an optional extra-instructions block, and
     * the text after the "Text to translate:" marker, which tells the model where its input
     * starts.
     */
    private String buildPrompt(String text, String fromLangId, String toLangId, String extraInstructions) {
        StringBuilder sb = new StringBuilder();

        sb.append("Translate the following text (after 'Text to translate:') from ").append(fromLangId).append(" to ").append(toLangId).append(".\n");
        sb.append("Do NOT add any explanations or additional text.\n");
        // Line-by-line pairing in doTranslation depends on the model keeping the line count that
        // this rule asks for.
        sb.append("ONLY return the translated text, preserving line breaks and returning the exact same amount of lines as was given.\n");
        sb.append("In case the text contains a Java properties style choice format, then maintain the format syntax so that it is still correct afterwards...if the translation requires modifying the choices, feel free to do so as long as you do not end up with incorrect syntax.\n");
        sb.append("Each line should be translated separately.\n\n");

        // Blank extra instructions leave out the whole "Additional Instructions" block; non-blank
        // ones are trimmed before they are added.
        if (extraInstructions != null && !extraInstructions.trim().isEmpty()) {
            sb.append("Additional Instructions:\n");
            sb.append(extraInstructions.trim()).append("\n\n");
        }

        sb.append("Text to translate:\n");
        sb.append(text);
        return sb.toString();
    }

    @Override
    public List<String> getSupportedLanguages() {
        // A new mutable list is built on each call, so callers may change it without affecting
        // later results.
        List<String> list = new ArrayList<>();
        list.add("af");
        list.add("sq");
        list.add("am");
        list.add("ar");
        list.add("hy");
        list.add("az");
        list.add("eu");
        list.add("be");
        list.add("bn");
        list.add("bs");
        list.add("bg");
        list.add("ca");
        list.add("ceb");
        list.add("zh");
        list.add("zh-TW");
        list.add("co");
        list.add("hr");
        list.add("cs");
        list.add("da");
        list.add("nl");
        list.add("en");
        list.add("eo");
        list.add("et");
        list.add("fi");
        list.add("fr");
        list.add("fy");
        list.add("gl");
        list.add("ka");
        list.add("de");
        list.add("el");
        list.add("gu");
        list.add("ht");
        list.add("ha");
        list.add("haw");
        list.add("he");
        list.add("iw");
        list.add("hi");
        list.add("hmn");
        list.add("hu");
        list.add("is");
        list.add("ig");
        list.add("id");
        list.add("ga");
        list.add("it");
        list.add("ja");
        list.add("jv");
        list.add("kn");
        list.add("kk");
        list.add("km");
        list.add("ko");
        list.add("ku");
        list.add("ky");
        list.add("lo");
        list.add("la");
        list.add("lv");
        list.add("lt");
        list.add("lb");
        list.add("mk");
        list.add("mg");
        list.add("ms");
        list.add("ml");
        list.add("mt");
        list.add("mi");
        list.add("mr");
        list.add("mn");
        list.add("my");
        list.add("ne");
        list.add("no");
        list.add("ny");
        list.add("ps");
        list.add("fa");
        list.add("pl");
        list.add("pt");
        list.add("pa");
        list.add("ro");
        list.add("ru");
        list.add("sm");
        list.add("gd");
        list.add("sr");
        list.add("st");
        list.add("sn");
        list.add("sd");
        list.add("si");
        list.add("sk");
        list.add("sl");
        list.add("so");
        list.add("es");
        list.add("su");
        list.add("sw");
        list.add("sv");
        list.add("tl");
        list.add("tg");
        list.add("ta");
        list.add("te");
        list.add("th");
        list.add("tr");
        list.add("uk");
        list.add("ur");
        list.add("uz");
        list.add("vi");
        list.add("cy");
        list.add("xh");
        list.add("yi");
        list.add("yo");
        list.add("zu");
        return list;
    }
}
