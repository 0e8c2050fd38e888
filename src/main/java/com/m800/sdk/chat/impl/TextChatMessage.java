/*
 * Wraps a ChatMessageView as a text message. The underlying chat message's body is copied into
 * text at construction, and getText returns that copy, which changes only through the
 * package-private setter.
 */
package com.m800.sdk.chat.impl;

import com.m800.sdk.chat.IM800TextChatMessage;
import com.elvavo.database.ChatMessageView;

class TextChatMessage extends DatabaseChatMessage implements IM800TextChatMessage {

    private String text;

    TextChatMessage(ChatMessageView chatMessageView) {
        super(chatMessageView);
        setText(chatMessageView.getChatMessage().getBody());
    }

    void setText(String text) {
        this.text = text;
    }

    @Override
    public String getText() {
        return text;
    }
}
