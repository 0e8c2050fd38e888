package com.m800.sdk;

import javax.annotation.Nullable;

/**
 * IM800Participant represents to-from UI used when constructing <code>IM800Message</code>
 */
public interface IM800Participant {

    /**
     *
     * @return user's full name / alias / jid prefix
     */
    public String getDisplayName();

    /**
     *
     * @return user's full name / alias / jid prefix
     */
    public String getDisplayName(@Nullable String json);

    /**
     * Retrieve JID (user identifier) of this participant.
     */
    public String getJid();
    /**
     * Date of participant joined room
     *
     * @return date
     */
    public String getJoinedOn();
    /**
     * Indicate if provided user is currently active
     */
    public boolean isActive();

    /**
     * Interface members are public even without the keyword, so implementations must declare this
     * public.
     */
    String getXmppUsername();
}
