package com.inet.plugin.deepl.communicator;

/**
 * Container object for a translation.
 */
public class TranslationResult
{

    /**
     * This is null when the translation failed.
     */
    private final String text;

    /**
     * This is null on success. Callers should test it before reading the text.
     */
    private final String error;

    /**
     * @param text the translation or null in case of an error
     * @param error the error message or null on success
     */
    public TranslationResult( String text, String error )
    {
        this.text = text;
        this.error = error;
    }

    /**
     * @return the error if an error is occurred.
     */
    public String getError()
    {
        return error;
    }

    /**
     * @return the translation or null in case of an error (see {@link #getError()})
     */
    public String getText()
    {
        return text;
    }

}
