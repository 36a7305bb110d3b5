/*
 * Holds one configured AI provider connection as read from and written to the stored JSON list.
 * Only the fields of its own type are set: the API key, model and system prompt for GPT; URL and
 * model for Ollama; URL and token count for Llama.cpp. The form and save logic in
 * AIProviderStructure fill these fields, and the registry hands instances to callers.
 */
package com.inet.plugin.ai.structure;

import com.inet.annotations.JsonData;
import com.inet.lib.util.Encryption;
import com.inet.plugin.ai.AIServerPlugin;

@JsonData
public class AIProvider {
    String displayname;
    String key;
    // GPT specific
    String apikey;
    String gptmodel;
    String openaisystemprompt; // optional
    // Ollama specific
    String ollamaURL;
    String ollamaModel;
    // true for a provider that was added in the form and is not saved yet
    boolean newlyCreated;
    // LlamaCpp
    String llamaCppURL;
    Integer nPredict;

    public String getDisplayName() {
        return displayname;
    }

    /**
     * Only a provider whose key is "GPT" can fail, when its decrypted API key is blank; every
     * other provider returns null, meaning valid.
     */
    public String validate() {
        if ("GPT".equals(key) && Encryption.decrypt(apikey).isBlank()) {
            return AIServerPlugin.MSG.getMsg("apikeymissing");
        }
        return null;
    }

    public String getKey() {
        return key;
    }

    public String getOllamaURL() {
        return ollamaURL;
    }

    public String getGptmodel() {
        return gptmodel;
    }

    public String getOpenaisystemprompt() {
        return openaisystemprompt;
    }

    public String getApiKey() {
        return apikey;
    }

    public String getOllamaModel() {
        return ollamaModel;
    }

    public String getLlamaCppURL() {
        return llamaCppURL;
    }

    public void setLlamaCppURL(String llamaCppURL) {
        this.llamaCppURL = llamaCppURL;
    }

    /**
     * An entry stored without nPredict falls back to 256, the same default the provider form
     * offers.
     */
    public int getNPredict() {
        return (nPredict == null) ? 256 : nPredict;
    }

    /**
     * Passing null stores 256, so the getter reads 256 whether nPredict was never set or was
     * cleared.
     */
    public void setNPredict(Integer nPredict) {
        this.nPredict = (nPredict == null) ? 256 : nPredict;
    }
}
