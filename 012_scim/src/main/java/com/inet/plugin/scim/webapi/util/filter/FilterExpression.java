package com.inet.plugin.scim.webapi.util.filter;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper class for FilterCommandBuilder which represents a filter expression of FilterCondition objects.
 */
public class FilterExpression {
    /**
     * Parallel lists: connectors[i-1] joins conditions[i] to the ones before it, so
     * FilterCommandBuilder keeps connectors one shorter.
     */
    private List<FilterCondition> conditions = new ArrayList<>();
    private List<FilterTokenizer.LogicalOperator> connectors = new ArrayList<>();
    /**
     * Evaluated after all conditions, each with its own connector.
     */
    private List<ConnectedGroup> groups = new ArrayList<>();

    /**
     * Represents a group of conditions or groups in a filter expression connected to another group or condition.
     */
    public static class ConnectedGroup {
        private FilterExpression expression;
        private FilterTokenizer.LogicalOperator connector;

        /**
         * Creates a new ConnectedGroup with the specified expression and connector.
         */
        public ConnectedGroup(FilterExpression expression, FilterTokenizer.LogicalOperator connector) {
            this.expression = expression;
            this.connector = connector;
        }

        /**
         * Returns the FilterExpression of this group.
         */
        public FilterExpression getExpression() {
            return expression;
        }

        /**
         * Returns the LogicalOperator of this group, which can be AND, OR or NOT.
         */
        public FilterTokenizer.LogicalOperator getConnector() {
            return connector;
        }
    }

    /**
     * Adds a new condition to this filter expression.
     */
    public void addCondition(FilterCondition condition) {
        conditions.add(condition);
    }

    /**
     * Adds a new condition to this filter expression with the specified connector.
     */
    public void addCondition(FilterCondition condition, FilterTokenizer.LogicalOperator connector) {
        conditions.add(condition);
        connectors.add(connector);
    }

    /**
     * Adds a new group of conditions or groups to this filter expression with the specified connector.
     */
    public void addGroup(FilterExpression expression, FilterTokenizer.LogicalOperator connector) {
        groups.add(new ConnectedGroup(expression, connector));
    }

    /**
     * Returns the list of conditions in this filter expression.
     */
    public List<FilterCondition> getConditions() {
        // Returns the live list, so changes to it change this expression.
        return conditions;
    }

    /**
     * Returns the list of connectors for this filter expression.
     */
    public List<FilterTokenizer.LogicalOperator> getConnectors() {
        return connectors;
    }

    /**
     * Returns the list of connected groups in this filter expression.
     */
    public List<ConnectedGroup> getGroups() {
        return groups;
    }

    /**
     * Returns true if this filter expression is empty, otherwise false.
     */
    public boolean isEmpty() {
        // Connectors alone do not make an expression non-empty.
        return conditions.isEmpty() && groups.isEmpty();
    }
}
