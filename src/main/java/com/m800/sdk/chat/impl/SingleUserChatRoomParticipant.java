/*
 * Adapts a stored ChatParticipant to the single-user participant interface. The participant's jid
 * is copied at construction, and getJID returns that copy, which changes later only through the
 * package-private setter.
 */
package com.m800.sdk.chat.impl;

import com.m800.sdk.chat.suc.IM800SingleUserChatRoomParticipant;
import com.elvavo.database.ChatParticipant;

class SingleUserChatRoomParticipant extends AbstractChatRoomParticipant implements IM800SingleUserChatRoomParticipant {

    private String jid;

    SingleUserChatRoomParticipant(ChatParticipant chatParticipant) {
        super(chatParticipant);
        setJid(chatParticipant.getJid());
    }

    @Override
    public String getJID() {
        return jid;
    }

    void setJid(String jid) {
        this.jid = jid;
    }
}
