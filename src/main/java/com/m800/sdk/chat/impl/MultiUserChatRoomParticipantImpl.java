/*
 * Wraps a stored group chat participant for the SDK interface. It copies the JID and active flag
 * and converts the stored join date string and integer role. The conversions happen once in the
 * constructor. A join date that is empty or fails to parse is left null rather than raising an
 * error.
 */
package com.m800.sdk.chat.impl;

import android.text.TextUtils;

import com.m800.sdk.chat.muc.IM800MultiUserChatRoomParticipant;
import com.elvavo.database.ChatParticipant;
import com.elvavo.utils.ElvavoStringUtils;

import java.text.ParseException;
import java.util.Date;

class MultiUserChatRoomParticipantImpl extends AbstractChatRoomParticipant implements IM800MultiUserChatRoomParticipant {

    private String jid;
    private boolean active;
    private Date joinDate;
    private Role role;

    MultiUserChatRoomParticipantImpl(ChatParticipant participant) {
        super(participant);

        setJID(participant.getJid());
        setActive(participant.isActive());
        // getJoinDate can therefore return null for participants whose stored date is missing or
        // malformed.
        setJoinDate(parseJoinDate(participant.getJoinedOn()));
        // The stored role is an integer code and is converted by toRole.
        setRole(toRole(participant.getRole()));
    }

    void setJID(String jid) {
        this.jid = jid;
    }

    void setActive(boolean active) {
        this.active = active;
    }

    void setJoinDate(Date joinDate) {
        this.joinDate = joinDate;
    }

    void setRole(Role role) {
        this.role = role;
    }

    @Override
    public String getJID() {
        return jid;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public Date getJoinDate() {
        return joinDate;
    }

    @Override
    public Role getRole() {
        return role;
    }

    /**
     * Returns null for an empty string or one that does not parse with ElvavoStringUtils' date
     * format. Parse failures are not reported.
     */
    private Date parseJoinDate(String joinDateStr) {
        Date joinDate = null;

        try {
            if (!TextUtils.isEmpty(joinDateStr)) {
                joinDate = ElvavoStringUtils.getDateFormat().parse(joinDateStr);
            }
        } catch (ParseException e) {
            // Ignore
        }

        return joinDate;
    }

    // 1 = admin, 2 = creator, anything else = member
    private Role toRole(int role) {
        // Example: a stored 0 or 3 both give Member.
        return role == 1 ? Role.Admin
                : role == 2 ? Role.Creator
                : Role.Member;
    }
}
