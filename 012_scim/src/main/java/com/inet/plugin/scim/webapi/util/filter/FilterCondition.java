package com.inet.plugin.scim.webapi.util.filter;

/**
 * FilterCondition represents a single filter condition in a SCIM query.
 */
public class FilterCondition{
    /**
     * May be a dotted path or hold a bracket filter, e.g. emails[type eq "work"].value, which is
     * resolved when matching.
     */
    private String field;
    private FilterTokenizer.FilterOperator operator;
    private String value;

    /**
     * FilterCondition constructor. Represents a single search filter in an SCIM query e.g. 'field op value'.
     *
     * @param field the field name
     * @param operator the filter operator to apply
     * @param value the value to compare
     */
    public FilterCondition( String field, FilterTokenizer.FilterOperator operator, String value ) {
        this.field = field;
        this.operator = operator;
        // Kept as text and compared as a string against each resolved value.
        this.value = value;
    }

    /**
     * Returns the field that is filtered.
     *
     * @return The field name.
     */
    public String getField() {
        return field;
    }

    /**
     * Returns the operator of comparison.
     *
     * @return The filter operator.
     */
    public FilterTokenizer.FilterOperator getOperator() {
        return operator;
    }

    /**
     * Returns the value to compare with.
     *
     * @return The filter value.
     */
    public String getValue() {
        return value;
    }
}
