package com.inet.plugin.ai.typesafe;

import com.inet.annotations.PublicApi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A question of a {@link SystemOneRequest}. Its type decides the type of the {@link Answer}: "noul" gives a number,
 * "choice" one of the given keys, "score" an index into the given levels.
 */
@PublicApi
public final class Question {

    private final String type;
    private final String prompt;
    private final Map<String, String> choices;
    private final List<String> levels;

    private Question(String type, String prompt, Map<String, String> choices, List<String> levels) {
        this.type = type;
        this.prompt = Objects.requireNonNull(prompt, "prompt");
        this.choices = choices;
        this.levels = levels;
    }

    /**
     * @param prompt the question
     * @return a question answered with a number
     */
    public static Question noul(String prompt) {
        return new Question("noul", prompt, null, null);
    }

    /**
     * @param prompt the question
     * @param choices the keys to choose from, with their descriptions, in order
     * @return a question answered with one of the keys
     */
    public static Question choice(String prompt, Map<String, String> choices) {
        return new Question("choice", prompt, Collections.unmodifiableMap(new LinkedHashMap<>(choices)), null);
    }

    /**
     * @param prompt the question
     * @param levels the descriptions of the score levels, from 0 upwards
     * @return a question answered with a score
     */
    public static Question score(String prompt, List<String> levels) {
        return new Question("score", prompt, null, Collections.unmodifiableList(new ArrayList<>(levels)));
    }

    /**
     * @return the question as it is sent to the service
     */
    Object toPayload() {
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("type", type);
        payload.put("prompt", prompt);
        if (choices != null) {
            payload.put("choices", choices);
        }
        if (levels != null) {
            payload.put("levels", levels);
        }
        return payload;
    }
}
