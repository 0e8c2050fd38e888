package com.m800.sdk;

/**
 * {@link IM800Broadcast} is an interface to define functionality for broadcast message.
 * This is a virtual message which cannot be sent immediately.
 * It only holds template of actual message and intended to-recipient(s).
 */
public interface IM800Broadcast {

    /**
     *
     * @return message template
     */
    public IM800Message getTemplateMessage();

    /**
     *
     * @return JID list of broadcast to-recipients
     */
    public String[] getRecipients();
}
