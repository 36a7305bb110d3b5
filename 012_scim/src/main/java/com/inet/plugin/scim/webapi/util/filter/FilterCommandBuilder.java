package com.inet.plugin.scim.webapi.util.filter;

import com.inet.annotations.InternalApi;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * FilterCommandBuilder.
 * This class is used to build a filter command for lists of nested map objects based on a search phrase
 */
@InternalApi
public class FilterCommandBuilder {
    /**
     * The raw phrase, used again in the message when a parse error is wrapped in build().
     */
    private final String filterText;
    private FilterExpression filter;
    @Nonnull
    private FilterTokenizer tokenizer;

    /**
     * Constructor for FilterCommandBuilder.
     *
     * @param searchPhrase search phrase to build the filter
     */
    public FilterCommandBuilder( String searchPhrase) {
        // Null becomes an empty phrase, which the tokenizer accepts; build() then rejects it
        // because no condition is found.
        this.filterText =  searchPhrase == null ? "" : searchPhrase;
        tokenizer = new FilterTokenizer( filterText );
    }

    /**
     * Build the filter expression from the search phrase.
     *
     * @return the filter expression
     */
    public @Nonnull FilterCommandBuilder build(){
        // A FilterException passes through unchanged; any other exception is wrapped together with
        // the full phrase.
        try {
            filter = parseExpression();
            if(filter == null || filter.isEmpty() ) {
                throw new FilterException("Empty or invalid filter expression");
            }
            // Returns this so that calls chain, as in new
            // FilterCommandBuilder(p).build().applyFilters(list).
            return this;
        } catch (FilterException e) {
            throw e;
        } catch (Exception e) {
            throw new FilterException("Error parsing filter expression: " + filterText, e);
        }
    }

    /**
     * Parse the filter expression from the tokenizer.
     *
     * @return the filter expression
     */
    private FilterExpression parseExpression() {
        // Each call parses one parenthesis level and returns at its ')' or at END; the shared
        // tokenizer carries the position across calls. A condition is stored only when the next
        // field, logical word, ')' or END arrives.
        FilterExpression result = new FilterExpression();
        String field = null;
        FilterTokenizer.FilterOperator operator = null;
        String value = null;
        // A group that comes before any logical word is joined with OR. This leaves it unchanged,
        // because with no conditions the result starts as false.
        FilterTokenizer.LogicalOperator currentConnector = FilterTokenizer.LogicalOperator.OR;
        StringBuilder fieldPath = null;
        // Non-zero while inside [...]. Tokens are then copied as text into nestedValue instead of
        // being parsed, and resolveValue parses that text later with a new builder.
        int nestingDepth = 0;
        // For [type eq "work"] this collects the text type eq "work".
        @Nonnull StringBuilder nestedValue = new StringBuilder();

        while (true) {
            FilterTokenizer.TokenType tokenType = tokenizer.nextToken();

            switch (tokenType) {
                case END:
                    addCondition(result, field, operator, value, currentConnector);
                    if(result.isEmpty()) {
                        throw new FilterException("No valid filter expressions found");
                    }
                    return result;

                // Inside brackets the parenthesis is kept as text; outside, a nested group is
                // parsed recursively up to its ')'.
                case OPEN_PAREN:
                    if(nestingDepth != 0) {
                        nestedValue.append("(");
                        break;
                    }
                    FilterExpression group = parseExpression();
                    if(group.isEmpty()) {
                        throw new FilterException("Empty parentheses in filter expression");
                    }
                    result.addGroup(group, currentConnector);
                    // Reset so that a following group with no logical word again joins with OR.
                    currentConnector = FilterTokenizer.LogicalOperator.OR;
                    break;

                // Ends the group opened by the caller's '(' or NOT: the pending condition is
                // stored and control returns to that caller.
                case CLOSE_PAREN:
                    if(nestingDepth != 0) {
                        nestedValue.append(")");
                        break;
                    }
                    addCondition(result, field, operator, value, currentConnector);
                    return result;

                case FIELDNAME:
                    if(nestingDepth != 0) {
                        if(nestedValue.length() > 0) {
                            nestedValue.append(" ");
                        }
                        nestedValue.append(tokenizer.getValue());
                        break;
                    }
                    // A second field name with no operator is a further path segment. For
                    // emails[type eq "work"] followed by .value, the field becomes emails[type eq
                    // "work"].value.
                    if (field != null && operator == null && fieldPath == null) {
                        fieldPath = new StringBuilder(field);
                        fieldPath.append( ".");
                        fieldPath.append(tokenizer.getValue());
                        break;
                    } else if (fieldPath != null && nestingDepth == 0) {
                        fieldPath.append( ".");
                        fieldPath.append(tokenizer.getValue());
                        break;
                    }
                    addCondition(result, field, operator, value, currentConnector);
                    field = tokenizer.getValue();
                    break;

                case LOGICAL:
                    if(nestingDepth != 0) {
                        nestedValue.append(" ").append(tokenizer.getValue()).append(" ");
                        break;
                    }
                    // A pending path built from brackets or segments becomes the field before the
                    // condition is stored.
                    if (fieldPath != null) {
                        field = fieldPath.toString();
                        fieldPath = null;
                    }
                    addCondition(result, field, operator, value, currentConnector);
                    // Any logical word other than "and" (in any case) counts as OR; here the
                    // tokenizer only returns "and" or "or".
                    currentConnector = "and".equalsIgnoreCase(tokenizer.getValue()) ?
                            FilterTokenizer.LogicalOperator.AND : FilterTokenizer.LogicalOperator.OR;
                    // Cleared so that the next condition starts empty.
                    field = null;
                    operator = null;
                    value = null;
                    break;

                case TOKENS:
                    if(nestingDepth != 0) {
                        // Quotes are put back because the tokenizer removed them, so the collected
                        // text can be tokenized again.
                        nestedValue.append("\"").append(tokenizer.getValue()).append("\"");
                        break;
                    }
                    if(operator == null) {
                        throw new FilterException("Missing operator before value");
                    }
                    // Removes one leading and one trailing double quote; quoted values already
                    // arrive without quotes, so this only affects unquoted words.
                    value = tokenizer.getValue().replaceAll("^\"|\"$", "");
                    break;

                case OPERATOR:
                    if(nestingDepth != 0) {
                        nestedValue.append(" ").append(tokenizer.getValue()).append(" ");
                        break;
                    }
                    if(field == null && fieldPath == null) {
                        throw new FilterException("Missing field name before operator");
                    }
                    if (fieldPath != null) {
                        field = fieldPath.toString();
                        fieldPath = null;
                    }
                    // Case-insensitive, so "Eq" maps to EQ; the tokenizer has already checked that
                    // the name exists.
                    operator = FilterTokenizer.FilterOperator.valueOf(tokenizer.getValue().toUpperCase());
                    break;

                case NOT:
                    if(nestingDepth != 0) {
                        nestedValue.append("not ");
                        break;
                    }
                    // NOT consumes its own '(' here, so the recursive call returns at the matching
                    // ')'.
                    if (tokenizer.nextToken() != FilterTokenizer.TokenType.OPEN_PAREN) {
                        throw new FilterException("NOT operator must be followed by parentheses");
                    }
                    FilterExpression notExpr = parseExpression();
                    if(notExpr.isEmpty()) {
                        throw new FilterException("Empty NOT expression");
                    }
                    // The group is stored with connector NOT inside its own expression, which is
                    // then joined with the current connector.
                    FilterExpression negated = new FilterExpression();
                    negated.addGroup(notExpr, FilterTokenizer.LogicalOperator.NOT);
                    result.addGroup(negated, currentConnector);
                    currentConnector = FilterTokenizer.LogicalOperator.OR;
                    break;
                case OPEN_BRACKET:
                    // A '[' directly after a field starts the path with that field, e.g. emails
                    // becomes "emails[".
                    if (fieldPath == null && field != null) {
                        fieldPath = new StringBuilder(field);
                    }
                    if (fieldPath != null) {
                        fieldPath.append("[");
                        // Only 0 and 1 are used, so the depth works as a flag.
                        nestingDepth = 1;
                        nestedValue = new StringBuilder();
                        break;
                    }
                    throw new FilterException("Unexpected opening bracket");
                case CLOSE_BRACKET:
                    if(fieldPath == null) {
                        throw new FilterException("Unexpected closing bracket");
                    }
                    // Closes the path with the collected text, e.g. "emails[" + type eq "work" +
                    // "]".
                    fieldPath.append(nestedValue).append("]");
                    nestingDepth = 0;
                    nestedValue = new StringBuilder();
                    break;
            }
        }
    }

    /**
     * Add a condition to the filter expression.
     *
     * @param result the filter expression
     * @param field the field to filter
     * @param operator the operator to use
     * @param value the value to filter
     * @param connector the logical connector to use
     */
    private void addCondition(FilterExpression result, String field, FilterTokenizer.FilterOperator operator,
                             String value, FilterTokenizer.LogicalOperator connector) {
        // All three parts set stores a condition; none set (nothing pending) does nothing; any
        // partial set throws.
        if (field != null && operator != null && value != null) {
            FilterCondition condition = new FilterCondition(field, operator, value);
            // The first condition takes no connector, which keeps connectors one shorter than
            // conditions.
            if (!result.getConditions().isEmpty()) {
                result.addCondition(condition, connector);
            } else {
                // Groups evaluate after the conditions, so groups that came before this first
                // condition are joined to it, as one group, by its connector.
                if (!result.getGroups().isEmpty()) {
                    FilterExpression leading = new FilterExpression();
                    leading.getGroups().addAll(result.getGroups());
                    result.getGroups().clear();
                    result.addGroup(leading, connector);
                }
                result.addCondition(condition);
            }
        }else if( field != null || operator != null || value != null) {
            throw new FilterException("Incomplete filter expression");
        }
    }

    /**
     * Apply the filters to the input data.
     *
     * @param data the input data
     * @return the filtered data
     */
    public List<Map<String, Object>> applyFilters(List<Map<String, Object>> data) {
        // filter stays null until build() has succeeded.
        if (filter == null) {
            throw new FilterException("Filter not built. Call build() first.");
        }
        // Returns a new list; the input list is left as it is.
        return data.stream()
                .filter(this::matches)
                .collect(Collectors.toList());
    }

    /**
     * Apply the filters to the input data. If the data does not match the filters it will be cleared.
     *
     * @param data the input data
     */
    public void applyFilter(Map<String, Object> data) {
        if (filter == null) {
            throw new FilterException("Filter not built. Call build() first.");
        }
        if(!matches(data)) {
            // Clears the caller's map in place, so the map must be mutable.
            data.clear();
        }
    }

    /**
     * Check if a single item matches the filter.
     *
     * @param map the input data
     * @return true if the item matches the filter, false otherwise
     */
    private boolean matches(Map<String, Object> map) {
        return matchesGroup(filter, map);
    }

    /**
     * Check if a group of conditions matches the filter.
     *
     * @param expr the filter expression
     * @param map the input data
     * @return true if the group matches the filter, false otherwise
     */
    private boolean matchesGroup(FilterExpression expr, Map<String, Object> map) {
        // An empty expression matches everything; build() never produces one at the top level.
        if (expr.getConditions().isEmpty() && expr.getGroups().isEmpty()) {
            return true;
        }

        // Conditions are combined strictly left to right without precedence: a or b and c is
        // evaluated as (a or b) and c.
        boolean result = expr.getConditions().isEmpty() ?
                false : matchesCondition(expr.getConditions().get(0), map);

        // Process conditions
        List<FilterTokenizer.LogicalOperator> connectors = expr.getConnectors();
        for (int i = 1; i < expr.getConditions().size(); i++) {
            boolean condMatch = matchesCondition(expr.getConditions().get(i), map);
            // connectors[i-1] joins condition i to the result so far.
            result = connectors.get(i - 1) == FilterTokenizer.LogicalOperator.AND ?
                    result && condMatch : result || condMatch;
        }

        // Process nested groups
        for (FilterExpression.ConnectedGroup group : expr.getGroups()) {
            // Groups are combined after all plain conditions, wherever they stood in the text: for
            // (a) or b, b is evaluated first and then OR-ed with group a.
            boolean groupMatch = matchesGroup(group.getExpression(), map);
            FilterTokenizer.LogicalOperator connector = group.getConnector();
            if (connector == FilterTokenizer.LogicalOperator.NOT) {
                result = !groupMatch;
            } else {
                result = connector == FilterTokenizer.LogicalOperator.AND ?
                        result && groupMatch : result || groupMatch;
            }
        }

        return result;
    }

    /**
     * Resolve a value from the input data based on the field path.
     *
     * @param map the input data
     * @param path the field path
     * @return the resolved value
     */
    private Object resolveValue(Map<String, Object> map, String path) {
        // Check for array filter notation (e.g., "emails[type eq \"work\"]")
        if (path.contains("[") && path.contains("]")) {
            // Only the first [...] is handled. For emails[type eq "work"].value, arrayPath is
            // "emails", the filter is type eq "work" and the remaining path is "value".
            int bracketStart = path.indexOf("[");
            int bracketEnd = path.indexOf("]");
            String arrayPath = path.substring(0, bracketStart);
            String arrayFilterExpr = path.substring(bracketStart + 1, bracketEnd);
            // Text after ']' that does not start with '.' is dropped, and the filtered elements
            // themselves are returned.
            String remainingPath = (bracketEnd + 1 < path.length() && path.charAt(bracketEnd + 1) == '.')
                    ? path.substring(bracketEnd + 2) : "";

            Object arrayObj = resolveValue(map, arrayPath);
            if (!(arrayObj instanceof List)) {
                // Null makes the condition fail in matchesCondition.
                return null;
            }

            List<?> arrayList = (List<?>) arrayObj;
            List<Map<String, Object>> filteredList = new ArrayList<>();

            for (Object obj : arrayList) {
                if (obj instanceof Map) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> objMap = (Map<String, Object>) obj;
                    // Check the map against a nested filter built from the bracket expression
                    List<Map<String, Object>> matchResult = new FilterCommandBuilder(arrayFilterExpr).build().applyFilters(List.of(objMap));
                    if (!matchResult.isEmpty()) {
                        filteredList.add(objMap);
                    }
                }
            }

            // If there's a remaining path, apply it to the filtered list
            if (!remainingPath.isEmpty()) {
                List<Object> results = new ArrayList<>();
                for (Map<String, Object> item : filteredList) {
                    Object value = resolveValue(item, remainingPath);
                    if (value != null) {
                        if (value instanceof List) {
                            // Lists from the remaining path are flattened, so two matching
                            // elements give one list of both values.
                            results.addAll((List<?>) value);
                        } else {
                            results.add(value);
                        }
                    }
                }
                // An empty list is returned rather than null; it matches nothing in matchesValue.
                return results;
            }
            return filteredList;
        }

        // Standard path traversal
        String[] parts = path.split("\\.");
        Object current = map;
        for (String part : parts) {
            if (current == null) {
                return null;
            }
            if (current instanceof Map) {
                current = ((Map<?, ?>) current).get(part);
            } else if (current instanceof List) {
                List<?> list = (List<?>) current;
                if (list.isEmpty()) {
                    return null;
                }
                // If the list contains maps, extract the field from each map
                if (list.get(0) instanceof Map) {
                    List<Object> results = new ArrayList<>();
                    for (Object item : list) {
                        if (item instanceof Map) {
                            Object value = ((Map<?, ?>) item).get(part);
                            if (value != null) {
                                results.add(value);
                            }
                        }
                    }
                    current = results.isEmpty() ? null : results;
                } else {
                    // For non-map lists, continue with the list itself
                    current = list;
                }
            } else {
                // A scalar was reached before the path ended, so there is no match.
                return null;
            }
        }
        return current;
    }

    /**
     * Check if a value matches the filter condition.
     *
     * @param value the value to check
     * @param conditionValue the value from the filter expression
     * @param predicate the predicate to use
     * @return true if the value matches the filter condition, false otherwise
     */
    private boolean matchesValue(Object value, String conditionValue, BiPredicate<String, String> predicate) {
        if (value == null) {
            return false;
        }
        // A list matches when any element's string form matches.
        if (value instanceof List) {
            List<?> list = (List<?>) value;
            return list.stream()
                    .map(Object::toString)
                    .anyMatch(v -> predicate.test(v, conditionValue));
        }
        // Values are compared by toString(), so the number 5 equals "5" under EQ.
        return predicate.test(value.toString(), conditionValue);
    }

    /**
     * Check if a condition matches the input data.
     *
     * @param condition the filter condition
     * @param map the input data
     * @return true if the condition matches the input data, false otherwise
     */
    private boolean matchesCondition(FilterCondition condition, Map<String, Object> map) {
        Object value = resolveValue(map, condition.getField());
        if (value == null) {
            return false;
        }
        BiPredicate<String, String> predicate = operatorPredicate(condition.getOperator());
        if(predicate == null) {
            throw new FilterException("Unsupported operator: " + condition.getOperator());
        }
        return matchesValue(value, condition.getValue(), predicate);
    }

    /**
     * Get the predicate for the given operator.
     *
     * @param op the operator
     * @return the predicate for the operator
     */
    private BiPredicate<String, String> operatorPredicate(FilterTokenizer.FilterOperator op) {
        // All comparisons are case-sensitive string comparisons. GT, LT, GE and LE use
        // lexicographic order, so "10" is less than "9".
        return switch (op) {
            case EQ -> String::equals;
            case NE -> (a, b) -> !a.equals(b);
            case CO -> String::contains;
            case SW -> String::startsWith;
            case GT -> (a, b) -> a.compareTo(b) > 0;
            case LT -> (a, b) -> a.compareTo(b) < 0;
            case GE -> (a, b) -> a.compareTo(b) >= 0;
            case LE -> (a, b) -> a.compareTo(b) <= 0;
            default -> null;
        };
    }
}
