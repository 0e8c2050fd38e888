package com.m800.sdk.chat;

/**
 * Also the base of IM800SMSChatMessage, so SMS messages expose getText too.
 */
public interface IM800TextChatMessage extends IM800ChatMessage {

    /**
     * Get text content of the message
     * @return Text content of the message
     */
    String getText();

}
