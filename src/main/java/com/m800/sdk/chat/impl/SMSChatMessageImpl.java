/*
 * Exposes a stored SMS chat message through the SDK interface. It builds on the text message and
 * adds cost, part counts, an SMS error and the recipient's phone number. The constructor turns the
 * recipient JID into a phone number and clears the JID. When the view has an SMS record, it then
 * copies the billing and delivery figures from it. updateData refreshes these and the shared
 * fields from a Bundle.
 */
package com.m800.sdk.chat.impl;

import android.os.Bundle;
import android.text.TextUtils;

import com.m800.sdk.IM800Message;
import com.m800.sdk.chat.IM800SMSChatMessage;
import com.elvavo.ElvavoLog;
import com.elvavo.database.ChatMessageView;
import com.elvavo.database.DBSmsMessage;

import java.util.Date;
import java.util.Set;

class SMSChatMessageImpl extends TextChatMessage implements IM800SMSChatMessage {

    private static final String logTag = SMSChatMessageImpl.class.getSimpleName();

    private double cost;
    private int messageCount;
    private int sentCount;
    private SMSError error;
    private String recipientPhoneNumber;

    SMSChatMessageImpl(ChatMessageView chatMessageView) {
        super(chatMessageView);

        // The phone number is the part before the first "@": "12345@sms" gives "12345", and a JID
        // without "@" is used whole. Clearing the JID afterwards leaves getRecipientJID null for
        // SMS messages unless updateData sets it again.
        String JID = getRecipientJID();
        if (JID != null) {
            setRecipientPhoneNumber(JID.split("@")[0]);
            setRecipientJID(null);
        }

        // With no SMS record, cost and counts stay 0 and the error stays null.
        DBSmsMessage message = chatMessageView.getSmsMessage();
        if (message != null) {
            setCost(message.getSmsCost());
            setMessageCount(message.getSmsCount());
            setSentCount(message.getSmsSuccessCount());
            setError(toSMSError(message.getSmsErrorCode()));
        }
    }

    void setCost(double cost) {
        this.cost = cost;
    }

    void setMessageCount(int messageCount) {
        this.messageCount = messageCount;
    }

    void setSentCount(int sentCount) {
        this.sentCount = sentCount;
    }

    void setError(SMSError error) {
        this.error = error;
    }

    void setRecipientPhoneNumber(String recipientPhoneNumber) {
        this.recipientPhoneNumber = recipientPhoneNumber;
    }

    @Override
    public double getCost() {
        return cost;
    }

    @Override
    public int getMessageCount() {
        return messageCount;
    }

    @Override
    public int getSentCount() {
        return sentCount;
    }

    @Override
    public SMSError getError() {
        return error;
    }

    @Override
    public String getRecipientPhoneNumber() {
        return recipientPhoneNumber;
    }

    @Override
    public void updateData(Bundle data) {
        // Keys are matched by ChatMessageValue name, and each is applied in its own try, so one
        // unparsable value is logged without blocking the rest. A RecipientJID key sets the JID
        // directly; it is not converted to a phone number as in the constructor.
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
                        case SMSCost:
                            setCost(Double.valueOf(value));
                            break;
                        case SMSCount:
                            setMessageCount(Integer.valueOf(value));
                            break;
                        case SMSSentCount:
                            setSentCount(Integer.valueOf(value));
                            break;
                        case SMSErrorCode:
                            // An error code with no matching SMSError sets the error to null.
                            setError(toSMSError(Integer.valueOf(value)));
                            break;
                    }
                } catch (Exception e) {
                    ElvavoLog.error(logTag, "Failed to update data", e);
                }
            }
        }
    }

    /**
     * Linear search over the SMSError constants by code, returning null when none matches.
     * getError is therefore null both when there is no record and when the code is unrecognised.
     */
    private SMSError toSMSError(int errorCode) {
        for (SMSError smsError : SMSError.values()) {
            if (smsError.code == errorCode) {
                return smsError;
            }
        }
        return null;
    }
}
