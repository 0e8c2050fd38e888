package com.m800.sdk.chat;

/**
 * The TTL is a long here, while sendEphemeral takes an int.
 */
public interface IM800EphemeralChatMessage extends IM800ChatMessage {

    /**
     * Get Time To Live (TTL) of a ephemeral message.
     * @return Message TTL
     */
    long getTTL();
}
