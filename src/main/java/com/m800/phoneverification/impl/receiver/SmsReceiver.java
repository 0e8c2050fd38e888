/*
 * Collects the parts of one SMS broadcast into a single string and forwards it, once per
 * broadcast, to the PhoneStateMonitor given at construction.
 */
package com.m800.phoneverification.impl.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

/**
 * Passes the text of each received SMS (its parts joined) to the monitor.
 */
public class SmsReceiver extends BroadcastReceiver {

    private final PhoneStateMonitor monitor;

    public SmsReceiver(PhoneStateMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A long SMS arrives as several messages in one broadcast, which is why their bodies are
        // joined.
        SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        // A broadcast with no messages never reaches the monitor.
        if (messages == null || messages.length == 0) {
            return;
        }
        StringBuilder text = new StringBuilder();
        for (SmsMessage message : messages) {
            // Parts without a body are skipped, so the monitor receives an empty string when no
            // part has one.
            if (message != null && message.getMessageBody() != null) {
                text.append(message.getMessageBody());
            }
        }
        monitor.onSMSReceived(text.toString());
    }
}
