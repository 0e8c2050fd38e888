/*
 * Callbacks for message updates: a chat message with the kind of event, an SMS record with its
 * media item, and chat-state elements added to a message.
 */
package com.elvavo.connect.object;

import com.elvavo.chat.MessageElementFactory;
import com.elvavo.database.ChatMessageTable;
import com.elvavo.database.DBSmsMessage;
import com.elvavo.database.MediaItemDb;

public interface IMessageViewListener {

    /**
     * Tags why a message callback fired: an ordinary message, a status change or a chat-state
     * change.
     */
    public enum MessageEvent {
        Normal, StatusChanged, ChatStateChanged
    };

    void onMessageEvent(ChatMessageTable message, MessageEvent event);

    void onSmsMessageUpdated(MediaItemDb mediaItem, DBSmsMessage smsMessage);

    void onElementAdded(String msgId, String from, MessageElementFactory.ChatStateElement element);
    
    void onMessageStateEvent(ChatMessageTable message, MessageEvent event);
}
