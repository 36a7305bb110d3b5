package com.inet.plugin.ai.typesafe;

import com.inet.annotations.PublicApi;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * A SYSTEM-ONE state/question request.
 */
@PublicApi
public final class SystemOneRequest {

    private final Object state;
    private final Map<String, Question> questions;
    private final String model;

    /**
     * Rejects a null state or questions map with NullPointerException. An empty map, a blank name
     * or a null question throws TypeSafeException. Names are stored untrimmed, so " a" and "a"
     * stay distinct keys.
     */
    public SystemOneRequest(Object state, Map<String, ? extends Question> questions, String model) {
        this.state = Objects.requireNonNull(state, "state must not be null");
        Objects.requireNonNull(questions, "questions");
        if (questions.isEmpty()) {
            throw new TypeSafeException("At least one question is required.");
        }
        // Copied in insertion order so that the payload keeps the caller's question order.
        Map<String, Question> copy = new LinkedHashMap<>();
        for (Map.Entry<String, ? extends Question> entry : questions.entrySet()) {
            if (entry.getKey() == null || entry.getKey().trim().isEmpty()) {
                throw new TypeSafeException("Question names must be non-blank strings.");
            }
            if (entry.getValue() == null) {
                throw new TypeSafeException("Question \"" + entry.getKey() + "\" is null.");
            }
            copy.put(entry.getKey(), entry.getValue());
        }
        this.questions = Collections.unmodifiableMap(copy);
        // Trimmed, with blank meaning unset. For example, " m1 " becomes "m1", while "  " or null
        // becomes null.
        this.model = model != null && !model.trim().isEmpty() ? model.trim() : null;
    }

    /**
     * Creates a new request builder.
     *
     * @return request builder
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Creates a request without an explicit model.
     *
     * @param state arbitrary SYSTEM-ONE state
     * @param questions question names mapped to SYSTEM-ONE question objects
     * @return immutable request
     */
    public static SystemOneRequest of(Object state, Map<String, ? extends Question> questions) {
        return new SystemOneRequest(state, questions, null);
    }

    /**
     * @return arbitrary SYSTEM-ONE state
     */
    public Object getState() {
        return state;
    }

    /**
     * Alias for {@link #getState()}.
     *
     * @return arbitrary SYSTEM-ONE state
     */
    public Object state() {
        return state;
    }

    /**
     * @return question objects keyed by name
     */
    public Map<String, Question> getQuestions() {
        return questions;
    }

    /**
     * Alias for {@link #getQuestions()}.
     *
     * @return question objects keyed by name
     */
    public Map<String, Question> questions() {
        return questions;
    }

    /**
     * @return request-specific model, or {@code null} when the client default should be used
     */
    public String getModel() {
        return model;
    }

    /**
     * Alias for {@link #getModel()}.
     *
     * @return request-specific model, or {@code null} when the client default should be used
     */
    public String model() {
        return model;
    }

    /**
     * A request-specific model wins over defaultModel. If both are null, "model" is put with a
     * null value. Keys are ordered state, model, questions.
     */
    Map<String, Object> buildPayload(String defaultModel) {
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("state", state);
        payload.put("model", model == null ? defaultModel : model);
        Map<String, Object> questionPayload = new LinkedHashMap<>();
        for (Map.Entry<String, Question> entry : questions.entrySet()) {
            // toPayload is called anew on each buildPayload call.
            questionPayload.put(entry.getKey(), entry.getValue().toPayload());
        }
        payload.put("questions", questionPayload);
        return payload;
    }

    /**
     * Builder for {@link SystemOneRequest}.
     */
    public static final class Builder {
        private final Map<String, Question> questions = new LinkedHashMap<>();

        /**
         * Private, so instances come only from builder().
         */
        private Builder() {
        }
    }
}
