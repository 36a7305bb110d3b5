package com.inet.plugin.chatgpt.communicator;

/**
 * Result of one completion request. On failure only the error is set. On success the error is
 * null, but the answer can still be null if the response had no content.
 */
public class ChatReply {

    private String answer;
    private String error;

    /**
     * Constructor that sets the answer and/or error fields.
     * @param answer the generated answer if available
     * @param error the error message if available
     */
    public ChatReply(String answer, String error) {
        this.answer = answer;
        this.error = error;
    }
    
    /**
     * Returns the generated answer of the chat completion request.
     * @return the answer
     */
    public String getAnswer() {
        return answer;
    }

    /**
     * Returns the error message if an exception occurred.
     * @return the error message or null if no error occurred
     */
    public String getError() {
        return error;
    }

}
