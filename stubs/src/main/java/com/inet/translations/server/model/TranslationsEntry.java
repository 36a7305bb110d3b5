package com.inet.translations.server.model;

/**
 * Stand-in for the host's translations entry: the original text of one key and its translation.
 */
public class TranslationsEntry
{
    private final String original;

    private String translation;

    /**
     * @param original the text to translate, may hold several lines
     */
    public TranslationsEntry( String original )
    {
        this.original = original;
    }

    public String getOriginal()
    {
        return original;
    }

    public String getTranslation()
    {
        return translation;
    }

    public void setTranslation( String translation )
    {
        this.translation = translation;
    }
}
