/*
 * Exposes a stored chat entry's dates, chat id and type, read and deleted flags, and a settable
 * timestamp.
 */
package com.elvavo.database;

import com.elvavo.chat.ElvavoChatType;

import java.util.Date;

public interface ChatItem {
    Date getCreatedDate();
    Date getDisplayDate();
    String getChatId();
    ElvavoChatType getChatType();
    boolean isRead();
    boolean isDeleted();
    long getTimestamp();
    void setTimestamp(long timestamp);
}
