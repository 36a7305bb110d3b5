/*
 * Runs a task-planner job that sends the PROMPT property to the single registered JevProvider as
 * one question keyed "response", then returns the answer text as a plain-text result along with
 * parameters. The TYPE property (noul, choice or score, default noul) picks both how the question
 * is built and how the answer is read back. Choice and score questions are built from JSON tables
 * in CRITERIA and SCORE_LEVELS. run stores the answer and a success flag in fields, and
 * evaluateCondition reads them afterward, so conditions depend on run having set them.
 */
package com.inet.plugin.ai.server.taskplanner.job.jevjob;

import com.inet.lib.json.Json;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.ai.api.JevProvider;
import com.inet.plugin.ai.typesafe.Answer;
import com.inet.plugin.ai.typesafe.Question;
import com.inet.plugin.ai.typesafe.SystemOneRequest;
import com.inet.plugin.ai.typesafe.SystemOneResponse;
import com.inet.plugin.ai.typesafe.TypeSafeException;
import com.inet.taskplanner.server.api.error.TaskExecutionException;
import com.inet.taskplanner.server.api.job.ConditionDefinition;
import com.inet.taskplanner.server.api.job.Job;
import com.inet.taskplanner.server.api.job.JobDefinition;
import com.inet.taskplanner.server.api.job.JobResultContainer;
import com.inet.taskplanner.server.api.job.ResultContainer;
import com.inet.taskplanner.server.api.result.StringTextResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Executes a Jev query inside a task.
 */
public class JevQueryJob extends Job {

    /**
     * A copy of the definition's property map, from which PROMPT, TYPE, CRITERIA and SCORE_LEVELS
     * are read.
     */
    private final Map<String, String> properties;

    /**
     * True only when run produced non-null response text; the default condition branch compares it
     * with SuccessCondition.
     */
    private boolean resultSuccessful;

    /**
     * Last answer from the provider, null before run or when run failed before assigning it.
     */
    private Answer answer;

    public JevQueryJob(JobDefinition jobDef) {
        super(jobDef.getCondition());
        this.properties = new HashMap<>(jobDef.getProperties());
    }

    @Override
    protected JobResultContainer run() throws TaskExecutionException {
        // A missing prompt becomes the empty string and is still sent.
        String promptText = this.properties.getOrDefault("PROMPT", "");
        // Both fields are reset first so a failing run leaves no stale answer or success flag from
        // an earlier run for evaluateCondition.
        this.answer = null;
        this.resultSuccessful = false;
        try {
            // The question is built before the provider is looked up, so an unknown TYPE or a
            // malformed table fails without contacting the provider.
            Question question = createQuestion(promptText, this.properties);
            JevProvider provider =
                    ServerPluginManager.getInstance().getSingleInstance(JevProvider.class);
            // The key "response" must match the key used by extractAnswerText and
            // answer("response") to read the result back.
            SystemOneResponse response = provider.systemOne(SystemOneRequest.of(promptText, Map.of("response", question)));
            // The default "noul" must equal createQuestion's default so the answer accessor
            // matches the kind of question asked.
            String responseText = extractAnswerText(response, this.properties.getOrDefault("TYPE", "noul"));
            this.answer = response.answer("response");
            this.resultSuccessful = responseText != null;
            Map<String, String> parameter = new HashMap<>();
            parameter.put("jevquery.response", responseText);
            // Choice answers report their weight and score answers their threshold as confidence;
            // noul answers get no confidence parameter.
            if (this.answer instanceof Answer.ChoiceAnswer choiceAnswer) {
                parameter.put("jevquery.confidence", Double.toString(choiceAnswer.getWeight()));
            } else if (this.answer instanceof Answer.ScoreAnswer scoreAnswer) {
                parameter.put("jevquery.confidence", Double.toString(scoreAnswer.getThreshold()));
            }
            List results = new ArrayList<>();
            results.add(new StringTextResult(responseText, "text/plain; charset=utf-8"));
            return new ResultContainer(results, parameter);
        } catch (RuntimeException t) {
            // Cleared again so any later condition check sees a failed run.
            this.resultSuccessful = false;
            throw new TaskExecutionException(t);
        }
    }

    @Override
    protected boolean evaluateCondition(@Nonnull ConditionDefinition condition) {
        return checkCondition(condition, this.answer, this.resultSuccessful);
    }

    /**
     * A null or blank ConditionType becomes "successful", which, like any unrecognised type, falls
     * into the default branch. For example, SuccessCondition "true" matches only a successful run,
     * while a missing SuccessCondition parses as false and matches only a failed one.
     */
    static boolean checkCondition(ConditionDefinition condition, Answer answer, boolean resultSuccessful) {
        String type = condition.getProperty("ConditionType");
        if (type == null || type.trim().isEmpty()) {
            type = "successful";
        }
        return switch (type) {
            case "minimumConfidence" -> checkConfidence(answer, condition.getProperty("MinimumConfidence"), true);
            case "maximumConfidence" -> checkConfidence(answer, condition.getProperty("MaximumConfidence"), false);
            // Compares the exact, case-sensitive text of the trimmed Choice property; any answer
            // that is not a choice yields false.
            case "choice" -> answer instanceof Answer.ChoiceAnswer choiceAnswer
                    && choiceAnswer.getChoice().equals(trimOrEmpty(condition.getProperty("Choice")));
            case "minimumValue" -> checkValue(answer, condition.getProperty("MinimumValue"), true);
            case "maximumValue" -> checkValue(answer, condition.getProperty("MaximumValue"), false);
            default -> Boolean.parseBoolean(condition.getProperty("SuccessCondition")) == resultSuccessful;
        };
    }

    /**
     * Choice answers are measured by weight and score answers by threshold; every other answer,
     * including null, fails. For example, MinimumConfidence "0.7" against a weight of 0.8 gives
     * true.
     */
    private static boolean checkConfidence(Answer answer, String threshold, boolean minimum) {
        if (!(answer instanceof Answer.ChoiceAnswer || answer instanceof Answer.ScoreAnswer)) {
            return false;
        }
        double weight = answer instanceof Answer.ChoiceAnswer choiceAnswer
                ? choiceAnswer.getWeight()
                : ((Answer.ScoreAnswer)answer).getThreshold();
        return compareThreshold(weight, threshold, minimum);
    }

    /**
     * Number answers are measured by value and score answers by base score; other answers,
     * including null, fail.
     */
    private static boolean checkValue(Answer answer, String threshold, boolean minimum) {
        if (!(answer instanceof Answer.NumberAnswer || answer instanceof Answer.ScoreAnswer)) {
            return false;
        }
        double value = answer instanceof Answer.NumberAnswer numberAnswer
                ? numberAnswer.getValue()
                : ((Answer.ScoreAnswer)answer).getBaseScore();
        return compareThreshold(value, threshold, minimum);
    }

    /**
     * A null, blank, unparseable, NaN or infinite threshold makes the check fail. Both bounds are
     * inclusive: a value of 5 passes both "5" as a minimum and "5" as a maximum.
     */
    private static boolean compareThreshold(double value, String threshold, boolean minimum) {
        double expected;
        try {
            expected = Double.parseDouble(threshold == null ? "" : threshold.trim());
            if (Double.isNaN(expected) || Double.isInfinite(expected)) {
                return false;
            }
        } catch (NumberFormatException exception) {
            return false;
        }
        return minimum ? value >= expected : value <= expected;
    }

    /**
     * For choice questions, the insertion-ordered map keeps the criteria order. A duplicate key
     * keeps its first position but takes the later description.
     */
    static Question createQuestion(String promptText, Map<String, String> properties) {
        String type = properties.getOrDefault("TYPE", "noul");
        if ("noul".equals(type)) {
            return Question.noul(promptText);
        }
        if ("choice".equals(type)) {
            List<Criterion> criteria = parseCriteria(properties.get("CRITERIA"));
            LinkedHashMap<String, String> choices = new LinkedHashMap<>();
            for (Criterion criterion : criteria) {
                choices.put(criterion.key(), criterion.description());
            }
            return Question.choice(promptText, choices);
        }
        if ("score".equals(type)) {
            return Question.score(promptText, parseScoreLevels(properties));
        }
        throw new TypeSafeException("Unknown Jev question type: " + type);
    }

    /**
     * Reads the answer with the accessor matching type; noul and score values are returned as
     * decimal strings.
     */
    static String extractAnswerText(SystemOneResponse response, String type) {
        if ("noul".equals(type)) {
            return Double.toString(response.noul("response").getValue());
        }
        if ("choice".equals(type)) {
            return response.choice("response").getChoice();
        }
        if ("score".equals(type)) {
            return Double.toString(response.score("response").getBaseScore());
        }
        throw new TypeSafeException("Unknown Jev question type: " + type);
    }

    /**
     * CRITERIA is a JSON array of rows such as [["yes","Positive"],["no","Negative"]]. Columns
     * after the second are ignored, and only rows where both cells are blank are skipped. A row
     * with just a key or just a description is kept.
     */
    static List<Criterion> parseCriteria(String criteria) {
        if (criteria == null || criteria.trim().isEmpty()) {
            return Collections.emptyList();
        }
        String[][] rows;
        try {
            rows = new Json().fromJson(criteria, String[][].class);
        } catch (RuntimeException ex) {
            throw new IllegalArgumentException("Invalid Jev criteria table", ex);
        }
        if (rows == null) {
            throw new IllegalArgumentException("Invalid Jev criteria table");
        }
        List<Criterion> parsed = new ArrayList<>();
        for (String[] row : rows) {
            if (row == null || row.length < 2) {
                throw new IllegalArgumentException("Every Jev criterion needs a key and description");
            }
            String key = trimOrEmpty(row[0]);
            String description = trimOrEmpty(row[1]);
            if (key.isEmpty() && description.isEmpty()) {
                continue;
            }
            parsed.add(new Criterion(key, description));
        }
        return parsed;
    }

    static List<String> parseScoreLevels(Map<String, String> properties) {
        String levels = properties.get("SCORE_LEVELS");
        // When SCORE_LEVELS is absent, the descriptions from CRITERIA serve as levels, in their
        // order.
        if (levels == null) {
            List<String> descriptions = new ArrayList<>();
            for (Criterion criterion : parseCriteria(properties.get("CRITERIA"))) {
                descriptions.add(criterion.description());
            }
            return descriptions;
        }
        if (levels.trim().isEmpty()) {
            return Collections.emptyList();
        }
        String[][] rows;
        try {
            rows = new Json().fromJson(levels, String[][].class);
        } catch (RuntimeException ex) {
            throw new IllegalArgumentException("Invalid Jev Score levels table", ex);
        }
        if (rows == null) {
            throw new IllegalArgumentException("Invalid Jev Score levels table");
        }
        List<String> parsed = new ArrayList<>();
        for (int i = 0; i < rows.length; i++) {
            String[] row = rows[i];
            // Each level row must have exactly one column; two-column criteria rows are rejected
            // here.
            if (row == null || row.length != 1) {
                throw new IllegalArgumentException("Every Jev Score level needs one description");
            }
            String description = trimOrEmpty(row[0]);
            // Only a blank final row is dropped, while blank rows in the middle are kept as empty
            // strings so later positions stay in place. For example, [["Low"],[""],["High"],[""]]
            // yields ["Low","","High"].
            if (!description.isEmpty() || i != rows.length - 1) {
                parsed.add(description);
            }
        }
        return parsed;
    }

    private static String trimOrEmpty(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * One parsed criteria row: the choice key and the description sent with it.
     */
    record Criterion(String key, String description) {
    }

}
