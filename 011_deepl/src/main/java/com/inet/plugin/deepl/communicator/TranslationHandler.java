package com.inet.plugin.deepl.communicator;

/**
 * Callback to receive the result of an asynchronous translation.
 */
public interface TranslationHandler
{

    /**
     * Handler for the response of the translation result.
     *
     * @param translationResult containing the response or the error message.
     */
    public void handle( TranslationResult translationResult );

}
