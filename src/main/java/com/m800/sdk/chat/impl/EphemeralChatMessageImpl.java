/*
 * Exposes a stored ephemeral chat message through the SDK interface, adding its time-to-live to
 * the fields the base database message holds. The TTL is read from the message view on
 * construction. It can later be replaced, together with the shared fields, through updateData.
 */
package com.m800.sdk.chat.impl;

import android.os.Bundle;
import android.text.TextUtils;

import com.m800.sdk.IM800Message;
import com.m800.sdk.chat.IM800EphemeralChatMessage;
import com.elvavo.ElvavoLog;
import com.elvavo.database.ChatMessageView;

import java.util.Date;
import java.util.Set;

class EphemeralChatMessageImpl extends DatabaseChatMessage implements IM800EphemeralChatMessage {

    private static final String logTag = EphemeralChatMessageImpl.class.getSimpleName();

    private long ttl;

    EphemeralChatMessageImpl(ChatMessageView chatMessageView) {
        super(chatMessageView);
        setTTL(chatMessageView.getMediaEphemeralTtl());
    }

    void setTTL(long ttl) {
        this.ttl = ttl;
    }

    @Override
    public long getTTL() {
        return ttl;
    }

    @Override
    public void updateData(Bundle data) {
        // Each Bundle key is matched by enum name against ChatMessageValue, and unknown names are
        // skipped. A value that fails to parse is logged and skipped without stopping the other
        // keys. Keys this class has no case for, such as the media ones, are ignored. data must
        // not be null.
        Set<String> keys = data.keySet();
        for (String key : keys) {
            ChatMessageValue messageValue;
            try {
                messageValue = ChatMessageValue.valueOf(key);
            } catch (IllegalArgumentException e) {
                messageValue = null;
            }
            if (messageValue != null) {
                try {
                    String value = data.getString(key);
                    switch (messageValue) {
                        case Date:
                            setDate(new Date(Long.parseLong(value)));
                            break;
                        case SenderJID:
                            setSenderJID(value);
                            break;
                        case RecipientJID:
                            setRecipientJID(value);
                            break;
                        case Status:
                            setStatus(ChatMappers.toMessageStatus(IM800Message.MessageStatus.valueOf(value)));
                            break;
                        case IsDisplayed:
                            setDisplayed(TextUtils.equals(value, "1"));
                            break;
                        case EphemeralTTL:
                            // The TTL arrives as a decimal string; a null or non-numeric value
                            // throws here and is logged.
                            setTTL(Long.valueOf(value));
                            break;
                    }
                } catch (Exception e) {
                    ElvavoLog.error(logTag, "Failed to update data", e);
                }
            }
        }
    }
}
