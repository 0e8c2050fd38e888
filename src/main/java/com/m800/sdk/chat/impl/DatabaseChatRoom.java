/*
 * Copies a database ChatRoom's ID, creation and last-update dates and draft text into fields once,
 * at construction, and maps its chat type to a ChatRoomType. The getters return these stored
 * values and never reread the ChatRoom, so later changes to the row are not reflected.
 */
package com.m800.sdk.chat.impl;

import com.m800.sdk.chat.IM800ChatRoom;
import com.elvavo.chat.ElvavoChatType;
import com.elvavo.database.ChatRoom;

import java.util.Date;

/**
 * Built from a ChatRoom, and its setters are package-private, so outside this package the object
 * is read-only.
 */
public class DatabaseChatRoom implements IM800ChatRoom {
    private String roomID;

    private ChatRoomType chatRoomType;

    private Date creationDate;

    private Date lastUpdateDate;

    private String draftMessage;

    DatabaseChatRoom(ChatRoom chatRoom) {
        // Room ID
        setRoomID(chatRoom.getRoomId());
        // The type is mapped before it is stored, so the constructor never stores a null type even
        // when the row's chat type is null.
        setChatRoomType(toChatRoomType(chatRoom.getChatType()));
        setCreationDate(chatRoom.getCreationDate());
        setLastUpdateDate(chatRoom.getLastUpdateDate());
        setDraftMessage(chatRoom.getDraftMessage());
    }

    void setRoomID(String roomID) {
        this.roomID = roomID;
    }

    void setChatRoomType(ChatRoomType chatRoomType) {
        this.chatRoomType = chatRoomType;
    }

    void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    void setLastUpdateDate(Date lastUpdateDate) {
        this.lastUpdateDate = lastUpdateDate;
    }

    void setDraftMessage(String draftMessage) {
        this.draftMessage = draftMessage;
    }

    @Override
    public String getRoomID() {
        return roomID;
    }

    @Override
    public ChatRoomType getChatRoomType() {
        return chatRoomType;
    }

    @Override
    public Date getCreationDate() {
        return creationDate;
    }

    @Override
    public Date getLastUpdateDate() {
        return lastUpdateDate;
    }

    @Override
    public String getDraftMessage() {
        return draftMessage;
    }

    /**
     * Maps NATIVE to SUC, GROUP to MUC, SMS to SMS and SYSTEM_TEAM to SYSTEM. Null and any other
     * constant, such as INVALID or BROADCAST_INVISIBLE, become INVALID. Unlike the participant
     * mapping, unlisted types fall to INVALID rather than a user type, so a newly added chat type
     * yields INVALID rooms until it is listed here.
     */
    private ChatRoomType toChatRoomType(ElvavoChatType chatType) {
        final ChatRoomType chatRoomType;

        if (chatType == null) {
            chatRoomType = ChatRoomType.INVALID;
        } else {
            switch (chatType) {
                case NATIVE:
                    chatRoomType = ChatRoomType.SUC;
                    break;
                case GROUP:
                    chatRoomType = ChatRoomType.MUC;
                    break;
                case SMS:
                    chatRoomType = ChatRoomType.SMS;
                    break;
                case SYSTEM_TEAM:
                    chatRoomType = ChatRoomType.SYSTEM;
                    break;
                default:
                    chatRoomType = ChatRoomType.INVALID;
                    break;
            }
        }

        return chatRoomType;
    }

}
