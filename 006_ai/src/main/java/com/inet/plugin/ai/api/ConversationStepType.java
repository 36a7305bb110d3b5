package com.inet.plugin.ai.api;

import com.inet.annotations.InternalApi;

/**
 * The constant names are lowercase, and renaming one changes its name() text.
 */
@InternalApi
public enum ConversationStepType
{

    /**
     * Who the message is from, system information
     */
    system,
    /**
     * Who the message is from, user
     */
    user,
    /**
     * Who the message is from, AI
     */
    assistant,
    /**
     * Who the message is from, tool call
     */
    tool

}
