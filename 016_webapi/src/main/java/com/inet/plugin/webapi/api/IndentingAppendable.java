package com.inet.plugin.webapi.api;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An {@link Appendable} that indents JSON structures and adds line breaks. First, all generated output is collected in an internal buffer. Upon calling
 * {@link #flush()}, the buffered content, typically a complete JSON object, is parsed character by character and forwarded to the target
 * {@link Appendable} in a formatted (indented) manner.
 *
 * <p>The indentation uses a configurable number of spaces.</p>
 */
public class IndentingAppendable implements Appendable {

    /**
     * Receives output only in flush(); append calls only fill the buffer.
     */
    private final Appendable target;

    /** Buffer collecting all JSON output before it is indented. */
    private final StringBuilder buffer = new StringBuilder();

    /** Characters per indentation level. */
    private final String indentUnit;

    /** Current nesting depth. */
    private int depth = 0;

    /**
     * Creates an indenting {@link Appendable}, wrapping an existing target {@link Appendable} and using a configurable indentation width.
     *
     * @param target       the target to write formatted output to.
     * @param indentSpaces the number of spaces used for one indentation level.
     */
    public IndentingAppendable(@Nonnull Appendable target, int indentSpaces) {
        // Zero is allowed and gives line breaks without indentation.
        if (indentSpaces < 0) {
            throw new IllegalArgumentException("Indent spaces must be non-negative");
        }
        this.target = target;
        // For example, indentSpaces 2 gives a two-space unit, repeated once for each nesting
        // level.
        this.indentUnit = " ".repeat(indentSpaces);
    }

    /**
     * Appends the CharSequence to the internal buffer.
     *
     * @param csq the character sequence to append.
     * @return this instance.
     */
    @Override
    public @Nonnull Appendable append(@Nullable CharSequence csq) {
        // Null is ignored rather than appended as the text "null".
        if (csq != null) {
            buffer.append(csq);
        }
        return this;
    }

    /**
     * Appends the CharSequence to the internal buffer.
     *
     * @param csq   the character sequence to append.
     * @param start the index of the first character to append.
     * @param end   the index after the last character to append.
     * @return this instance.
     */
    @Override
    public @Nonnull Appendable append(@Nullable CharSequence csq, int start, int end) {
        if (csq != null) {
            buffer.append(csq, start, end);
        }
        return this;
    }

    /**
     * Appends the character to the internal buffer.
     *
     * @param c the character to append.
     * @return this instance.
     */
    @Override
    public @Nonnull Appendable append(char c) {
        buffer.append(c);
        return this;
    }

    /**
     * Finalizes the content and writes indented JSON to the target.
     */
    public void flush() throws IOException {
        // The buffer is cleared before formatting, so the next flush only writes text appended
        // after this one.
        String json = buffer.toString();
        buffer.setLength(0);
        indentJson(json);
    }

    /**
     * Parses the buffered JSON character by character and writes it to the target formatted as indented JSON.
     *
     * @param json the JSON input string to be formatted.
     */
    private void indentJson(String json) throws IOException {
        boolean inString = false;
        boolean escaped = false;

        // Example with indent 2: {"a":[1,2]} becomes {, then   "a": [, then     1, and     2 on
        // their own lines, then   ], then }.
        for (int i = 0; i < json.length(); i++) {
            char c = json.charAt(i);

            // track whether we are inside a string literal
            if (c == '"' && !escaped) {
                // The opening quote sets inString before the check below, and the closing quote
                // clears it, so both quotes are written unchanged.
                inString = !inString;
            }

            if (!inString) {
                switch (c) {
                    // An empty {} becomes three lines, with an indented empty line in the middle.
                    case '{', '[' -> {
                        target.append(c).append('\n');
                        depth++;
                        writeIndent();
                    }
                    case '}', ']' -> {
                        target.append('\n');
                        depth--;
                        writeIndent();
                        target.append(c);
                    }
                    case ',' -> {
                        target.append(c).append('\n');
                        writeIndent();
                    }
                    // Only colons outside strings get a space after them; colons inside string
                    // values stay as they are.
                    case ':' -> target.append(": ");
                    default -> target.append(c);
                }
            } else {
                // Strings are written as-is, including whitespace
                target.append(c);
            }
            // a backslash escapes the next character only if it is not escaped itself
            escaped = inString && c == '\\' && !escaped;
        }
    }

    /**
     * Writes indentation according to the current nesting depth.
     */
    private void writeIndent() throws IOException {
        target.append(indentUnit.repeat(depth));
    }

}
