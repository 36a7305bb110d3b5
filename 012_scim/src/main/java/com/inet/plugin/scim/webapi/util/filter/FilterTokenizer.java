/*
 * Splits a SCIM-style filter string into tokens on demand, one per nextToken call, and classifies
 * each by a small state machine that records what kind of token may come next. The constructor
 * trims the input and rejects unbalanced quotes, parentheses, brackets or a trailing escape before
 * any token is read. Each call returns only the token type; its text is kept in a shared field and
 * read through getValue, which the next call overwrites. Paren and bracket depth, the bracket flag
 * and the state all persist between calls, so one instance serves one pass over one string.
 */
package com.inet.plugin.scim.webapi.util.filter;

import javax.annotation.Nonnull;

/**
 * Helper class for FilterCommandBuilder which provides tokenization of the filter string.
 */
class FilterTokenizer {
    /**
     * Held trimmed; position is the index of the next unread character and only moves forward.
     */
    private final String input;
    private int position;

    /**
     * FilterOperator represents the comparison operators that can be used in SCIM filter expressions.
     */
    public enum FilterOperator {
        PR, EQ, NE, CO, SW, EW, GT, LT, GE, LE
    }

    /**
     * TokenType represents the different types of tokens that can be identified in a SCIM filter string.
     */
    public enum TokenType {
        FIELDNAME, TOKENS, OPERATOR, LOGICAL, NOT, OPEN_PAREN, CLOSE_PAREN, OPEN_BRACKET, CLOSE_BRACKET, END
    }


    /**
     * LogicalOperator represents the logical connectors between filter conditions.
     */
    public enum LogicalOperator{
        AND, OR, NOT
    }

    /**
     * These depths track tokens actually returned, separate from the counters validate uses, so a
     * stray closer is rejected at the point it is read.
     */
    private int parenDepth = 0;
    private int bracketDepth = 0;

    @Nonnull
    private String value = "";

    @Nonnull
    private ParserState state = ParserState.EXPECT_ATTR_OR_NOT_OR_PAREN;

    /**
     * While true, a field name goes straight to EXPECT_OPERATOR, and "and", "or" and "not" are
     * accepted regardless of state.
     */
    private boolean inBracket = false;

    /**
     * Represents the parser state machine states for processing SCIM filter expressions.
     */
    private enum ParserState {
        EXPECT_ATTR_OR_NOT_OR_PAREN,
        EXPECT_OPERATOR,
        EXPECT_VALUE,
        EXPECT_LOGICAL_OR_END,
        /**
         * Reached after a field name outside brackets or after ']', where '[', an operator,
         * another path segment, ')' or a logical word may follow.
         */
        EXPECT_BRACKET_OR_OPERATOR,
        IN_VALUE_PATH,
        EXPECT_PAREN_AFTER_NOT
    }

    /**
     * Constructor for FilterTokenizer.
     *
     * @param input The input string to tokenize.
     */
    FilterTokenizer(@Nonnull String input) {
        // Trimming first means validation and all reported positions refer to the trimmed text.
        this.input = input.trim();
        validate(this.input);
    }

    /**
     * Validate the input string.
     *
     * @param input The input string to validate.
     */
    private void validate( String input ) {
        // Empty input passes; nextToken then returns END at once.
        if ( input.isEmpty() ) {
            return;
        }

        // Either quote character opens a quoted run that only the same character closes, so
        // parentheses and brackets inside quotes are not counted; e.g. title eq "a(b" leaves
        // parenDepth at 0.
        boolean isQuoted = false;
        boolean isEscaped = false;
        char quoteChar = '\0';
        int parenDepth = 0;
        int bracketDepth = 0;

        for ( int i = 0; i < input.length(); i++ ) {
            char c = input.charAt( i );

            // Handle escape sequences
            if ( isEscaped ) {
                isEscaped = false;
                continue;
            }
            // A backslash skips the following character whether or not it is inside quotes, so an
            // escaped quote never ends a quoted run.
            if ( c == '\\' ) {
                isEscaped = true;
                continue;
            }

            // Handle quotes
            if ( !isQuoted ) {
                if ( c == '"' || c == '\'') {
                    isQuoted = true;
                    quoteChar = c;
                    continue;
                }
                // Check parentheses
                if ( c == '(' ) {
                    parenDepth++;
                } else if ( c == ')' ) {
                    parenDepth--;
                    // Checked at each step, not only at the end, so ")(" fails at position 0 even
                    // though the totals balance.
                    if ( parenDepth < 0 ) {
                        throw new FilterException( "Unmatched closing parenthesis at position " + i );
                    }
                }

                // Check brackets
                if ( c == '[' ) {
                    bracketDepth++;
                } else if ( c == ']' ) {
                    bracketDepth--;
                    if ( bracketDepth < 0 ) {
                        throw new FilterException( "Unmatched closing bracket at position " + i );
                    }
                }
            } else if ( c == quoteChar ) {
                isQuoted = false;
            }
        }

        // Check for unterminated escapes, quotes, parentheses and brackets
        if ( isEscaped ) {
            throw new FilterException( "Invalid escape sequence at end of input" );
        }
        if ( isQuoted ) {
            throw new FilterException( "Unclosed quote in filter expression" );
        }
        if ( parenDepth > 0 ) {
            throw new FilterException( "Unclosed parenthesis in filter expression" );
        }
        if ( bracketDepth > 0 ) {
            throw new FilterException( "Unclosed bracket in filter expression" );
        }

    }

    /**
     * Get the next token from the input string.
     *
     * @return The token type.
     */
    TokenType nextToken() {
        skipWhitespace();
        if( position >= input.length() ) {
            // Input ending while a value is expected means an operator had nothing after it; e.g.
            // "name eq" reaches END in EXPECT_VALUE and throws.
            if( state == ParserState.EXPECT_VALUE ){
                throw new FilterException( "Missing value after operator" );
            }
            // Cleared so getValue after END returns an empty string rather than the last token.
            value = "";
            return TokenType.END;
        }
        char ch = input.charAt( position );
        switch( ch ) {
            case '(':
                // '(' may open a group only where an attribute could start or directly after
                // "not"; either way the group must begin with an attribute.
                if( state != ParserState.EXPECT_ATTR_OR_NOT_OR_PAREN && state != ParserState.EXPECT_PAREN_AFTER_NOT ) {
                    throw new FilterException( "Unexpected '(' at position " + position );
                }
                parenDepth++;
                position++;
                value = "";
                state = ParserState.EXPECT_ATTR_OR_NOT_OR_PAREN;
                return TokenType.OPEN_PAREN;
            case ')':
                // ')' is allowed after a complete condition or after a field name or ']'.
                if( state != ParserState.EXPECT_LOGICAL_OR_END && state != ParserState.EXPECT_BRACKET_OR_OPERATOR ) {
                    throw new FilterException( "Unexpected ')' at position " + position );
                }
                if( parenDepth <= 0 ) {
                    throw new FilterException( "Unmatched closing parenthesis at position " + position );
                }
                parenDepth--;
                position++;
                value = "";
                state = ParserState.EXPECT_LOGICAL_OR_END;
                return TokenType.CLOSE_PAREN;
            case '[':
                if( state != ParserState.EXPECT_BRACKET_OR_OPERATOR ) {
                    throw new FilterException( "Unexpected '[' at position " + position );
                }
                bracketDepth++;
                // Inside brackets the state resets to expect an attribute, so the bracket content
                // is tokenized as a sub-filter.
                inBracket = true;
                position++;
                value = "";
                state = ParserState.EXPECT_ATTR_OR_NOT_OR_PAREN;
                return TokenType.OPEN_BRACKET;
            case ']':
                if( state != ParserState.EXPECT_LOGICAL_OR_END) {
                    throw new FilterException( "Unexpected ']' at position " + position );
                }
                if( bracketDepth <= 0 ) {
                    throw new FilterException( "Unmatched closing bracket at position " + position );
                }
                bracketDepth--;
                // Recomputed from the depth rather than set false; the new state lets a
                // sub-attribute such as ".value" or an operator follow the bracket.
                inBracket = bracketDepth > 0;
                position++;
                value = "";
                state = ParserState.EXPECT_BRACKET_OR_OPERATOR;
                return TokenType.CLOSE_BRACKET;
            case '"', '\'':
                return readQuoted();
            default:
                return readWord();
        }

    }

    /**
     * Tokenizing a quoted string.
     *
     * @return The token type.
     */
    private TokenType readQuoted() {
        // Consumes the opening quote; inside the loop a backslash is dropped and the next
        // character is kept literally, so 'a\'b' yields a'b.
        char quote = input.charAt( position++ );
        StringBuilder sb = new StringBuilder();
        boolean escaped = false;

        while( position < input.length() ) {
            char ch = input.charAt( position++ );

            if( escaped ) {
                sb.append( ch );
                escaped = false;
                continue;
            }

            if( ch == '\\' ) {
                escaped = true;
                continue;
            }

            if( ch == quote ) {
                value = sb.toString();
                // The same quoted text becomes a field name where an attribute is expected and a
                // value where a value is expected; anywhere else it is an error.
                if( state == ParserState.EXPECT_ATTR_OR_NOT_OR_PAREN) {
                    state = ParserState.EXPECT_BRACKET_OR_OPERATOR;
                    return TokenType.FIELDNAME;
                }else if( state == ParserState.EXPECT_VALUE) {
                    state = ParserState.EXPECT_LOGICAL_OR_END;
                    return TokenType.TOKENS;
                }
                // Without escapes this points back at the opening quote: "x" starting at 0 leaves
                // position 3 and length 1, giving 3 - 1 - 2 = 0.
                throw new FilterException( "Unexpected quoted string at position " + (position - sb.length() - 2) );
            }

            sb.append( ch );
        }

        throw new FilterException( "Unterminated quoted string" );
    }

    /**
     * Tokenizing a word.
     * This method reads characters until it hits whitespace or one of the delimiters.
     *
     * @return The token type.
     */
    private TokenType readWord() {
        // Stops only at whitespace, parentheses and brackets, so dots and quote characters stay
        // inside the word and "name.givenName" is read as one token.
        StringBuilder sb = new StringBuilder();
        while( position < input.length() ) {
            char ch = input.charAt( position );
            if( Character.isWhitespace( ch ) || ch == '(' || ch == ')' ||
                    ch == '[' || ch == ']' ) {
                break;
            }
            sb.append( ch );
            position++;
        }

        String str = sb.toString().trim();
        if( str.isEmpty() ) {
            throw new FilterException( "Empty token at position " + position );
        }else if( str.equalsIgnoreCase("and") || str.equalsIgnoreCase("or") ) {
            // Matched case-insensitively but returned with its original spelling, which the
            // builder compares ignoring case.
            if( state == ParserState.EXPECT_LOGICAL_OR_END || state == ParserState.EXPECT_BRACKET_OR_OPERATOR
                    || inBracket ) {
                value = str;
                state = ParserState.EXPECT_ATTR_OR_NOT_OR_PAREN;
                return TokenType.LOGICAL;
            }
            throw new FilterException( "Unexpected logical operator '" + str + "' at position " +
                    (position - str.length()) );
        }

        // Handle 'not' token - must be followed by parentheses
        if( str.equalsIgnoreCase("not") ) {
            // After "not" the only accepted next token is '(' or, inside brackets, another logical
            // word.
            if( state != ParserState.EXPECT_ATTR_OR_NOT_OR_PAREN && !inBracket ){
                throw new FilterException( "Unexpected 'not' operator at position " +
                        (position - str.length()) );
            }
            state = ParserState.EXPECT_PAREN_AFTER_NOT;
            value = str;
            return TokenType.NOT;
        }

        if( state == ParserState.EXPECT_OPERATOR || state == ParserState.EXPECT_BRACKET_OR_OPERATOR ) {
            try {
                // The word is checked against the FilterOperator names ignoring case; "pr" takes
                // no value, so it moves straight to EXPECT_LOGICAL_OR_END while every other
                // operator moves to EXPECT_VALUE.
                FilterOperator.valueOf( str.toUpperCase() );
                value = str;
                state = str.equalsIgnoreCase("pr") ? ParserState.EXPECT_LOGICAL_OR_END : ParserState.EXPECT_VALUE;
                return TokenType.OPERATOR;
            }catch( IllegalArgumentException e ) {
                // Where an operator was optional, a non-operator word is another path segment and
                // the state stays put; e.g. after "emails[type eq work]" the word ".value" yields
                // FIELDNAME "value".
                if( state == ParserState.EXPECT_BRACKET_OR_OPERATOR ) {
                    if( str.charAt(0) == '.' ) {
                        str = str.substring( 1 );
                    }
                    value = str;
                    return TokenType.FIELDNAME;
                }
                throw new FilterException( "Invalid operator '" + str + "' at position " +
                        (position - str.length()) );
            }
        }
        else if( state == ParserState.EXPECT_ATTR_OR_NOT_OR_PAREN ){
            value = str;
            // Inside brackets a field must be followed directly by its operator; outside it may
            // still take '[' or further segments.
            state = (inBracket) ? ParserState.EXPECT_OPERATOR : ParserState.EXPECT_BRACKET_OR_OPERATOR;
            return TokenType.FIELDNAME;
        }
        else if( state == ParserState.EXPECT_VALUE ){
            // Unquoted values are returned exactly as written, such as true or 42.
            value = str;
            state = ParserState.EXPECT_LOGICAL_OR_END;
            return TokenType.TOKENS;
        }

        // Reached for any other word in EXPECT_LOGICAL_OR_END or EXPECT_PAREN_AFTER_NOT, e.g. a
        // second value after a complete condition.
        throw new FilterException( "Unexpected token '" + str + "' at position " + (position - str.length()) );
    }

    /**
     * Skip whitespace characters in the input string.
     */
    private void skipWhitespace() {
        while( position < input.length() && Character.isWhitespace( input.charAt( position ) ) ) {
            position++;
        }
    }

    /**
     * Get the current value of the token.
     *
     * @return The current value of the token.
     */
    @Nonnull String getValue() {
        // Returns the text of the most recent token, empty for parentheses, brackets and END; the
        // builder must read it before calling nextToken again.
        return value;
    }

}
