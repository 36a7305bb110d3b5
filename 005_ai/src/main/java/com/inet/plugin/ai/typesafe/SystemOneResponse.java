package com.inet.plugin.ai.typesafe;

import com.inet.annotations.PublicApi;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The answers of a System One call, by question name.
 */
@PublicApi
public final class SystemOneResponse {

    private final String model;
    private final Map<String, Answer> answers;
    private final Usage usage;
    private final int statusCode;
    private final String requestId;
    private final String rawBody;

    /**
     * @param model the model that answered
     * @param answers the answers by question name
     * @param usage the token usage
     * @param statusCode the HTTP status
     * @param requestId the request id of the service, may be null
     * @param rawBody the body as received
     */
    public SystemOneResponse(String model, Map<String, Answer> answers, Usage usage, int statusCode, String requestId, String rawBody) {
        this.model = model;
        this.answers = Collections.unmodifiableMap(new LinkedHashMap<>(answers));
        this.usage = usage;
        this.statusCode = statusCode;
        this.requestId = requestId;
        this.rawBody = rawBody;
    }

    /**
     * @param name the question name
     * @return the answer
     * @throws TypeSafeException if there is no answer of that name
     */
    public Answer answer(String name) {
        Answer answer = answers.get(name);
        if (answer == null) {
            throw new TypeSafeException("No answer for question \"" + name + "\".");
        }
        return answer;
    }

    /**
     * @param name the question name
     * @return the number answer
     * @throws TypeSafeException if there is no number answer of that name
     */
    public Answer.NumberAnswer noul(String name) {
        return typed(name, Answer.NumberAnswer.class);
    }

    /**
     * @param name the question name
     * @return the choice answer
     * @throws TypeSafeException if there is no choice answer of that name
     */
    public Answer.ChoiceAnswer choice(String name) {
        return typed(name, Answer.ChoiceAnswer.class);
    }

    /**
     * @param name the question name
     * @return the score answer
     * @throws TypeSafeException if there is no score answer of that name
     */
    public Answer.ScoreAnswer score(String name) {
        return typed(name, Answer.ScoreAnswer.class);
    }

    private <T extends Answer> T typed(String name, Class<T> type) {
        Answer answer = answer(name);
        if (!type.isInstance(answer)) {
            throw new TypeSafeException("Answer \"" + name + "\" has type " + answer.type() + ".");
        }
        return type.cast(answer);
    }
}
