/*
 * Member of a group chat room, adding a JID, an active flag, a join date and one of three roles to
 * the common participant type.
 */
package com.m800.sdk.chat.muc;

import com.m800.sdk.chat.IM800ChatRoomParticipant;

import java.util.Date;

public interface IM800MultiUserChatRoomParticipant extends IM800ChatRoomParticipant {

    String getJID();

    boolean isActive();

    Date getJoinDate();

    Role getRole();

    public enum Role {
        Member, Admin, Creator
    }

}
