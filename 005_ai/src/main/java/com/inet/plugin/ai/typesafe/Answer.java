package com.inet.plugin.ai.typesafe;

import com.inet.annotations.PublicApi;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * Read-only answer objects returned by SYSTEM-ONE responses.
 */
@PublicApi
public abstract class Answer {

    /**
     * @return answer type
     */
    public abstract String type();

    /**
     * Numeric SYSTEM-ONE answer.
     */
    public static final class NumberAnswer extends Answer {
        private final double value;

        /**
         * A new instance.
         *
         * @param value numeric answer
         */
        public NumberAnswer(double value) {
            this.value = value;
        }

        /**
         * @return numeric answer
         */
        public double getValue() {
            return value;
        }

        @Override
        public String type() {
            // This exact string is what numeric answers report as their type.
            return "noul";
        }
    }

    /**
     * Single-choice SYSTEM-ONE answer.
     */
    public static final class ChoiceAnswer extends Answer {
        private final String choice;
        private final Map<String, Double> scores;
        private final double weight;

        /**
         * A new instance.
         *
         * @param choice selected answer key
         * @param scores scores for all answer choices
         * @param weight answer weight
         */
        public ChoiceAnswer(String choice, Map<String, Double> scores, double weight) {
            // A null choice throws NullPointerException; a blank choice is accepted.
            this.choice = Objects.requireNonNull(choice, "choice");
            // Copied in insertion order and wrapped unmodifiable, so later changes to the caller's
            // map are not seen. A null map throws NullPointerException.
            this.scores = Collections.unmodifiableMap(new LinkedHashMap<>(scores));
            this.weight = weight;
        }

        /**
         * @return selected answer key
         */
        public String getChoice() {
            return choice;
        }

        /**
         * @return answer weight
         */
        public double getWeight() {
            return weight;
        }

        @Override
        public String type() {
            return "choice";
        }
    }

    /**
     * Scored SYSTEM-ONE answer.
     */
    public static final class ScoreAnswer extends Answer {
        private final double baseScore;
        private final Map<Integer, Object> values;
        private final Map<Integer, Double> weights;
        private final double threshold;

        /**
         * A new instance.
         *
         * @param baseScore base score
         * @param values scored values
         * @param weights value weights
         * @param threshold score threshold
         */
        public ScoreAnswer(double baseScore, Map<Integer, Object> values, Map<Integer, Double> weights, double threshold) {
            this.baseScore = baseScore;
            // TreeMap copies sort by integer key. A null map or a null key throws
            // NullPointerException.
            this.values = Collections.unmodifiableMap(new TreeMap<>(values));
            this.weights = Collections.unmodifiableMap(new TreeMap<>(weights));
            this.threshold = threshold;
        }

        /**
         * @return base score
         */
        public double getBaseScore() {
            return baseScore;
        }

        /**
         * @return score threshold
         */
        public double getThreshold() {
            return threshold;
        }

        @Override
        public String type() {
            return "score";
        }
    }

    /**
     * Answer of a custom type with arbitrary fields.
     */
    public static final class CustomAnswer extends Answer {
        private final String type;
        private final Map<String, Object> fields;

        /**
         * A new instance.
         *
         * @param type answer type
         * @param fields answer fields
         */
        public CustomAnswer(String type, Map<String, Object> fields) {
            // Only null is rejected; any other type string, including blank, is reported as is by
            // type().
            this.type = Objects.requireNonNull(type, "type");
            this.fields = Collections.unmodifiableMap(new LinkedHashMap<>(fields));
        }

        @Override
        public String type() {
            return type;
        }
    }
}
