/*
 * Wraps one stored outgoing message as a ResendTask: its chat room is looked up once, at
 * construction, and run hands the message to that room's resendMessage.
 */
package com.elvavo.connect.task;

import com.elvavo.chat.ElvavoChatRoom;
import com.elvavo.chat.ElvavoMessage;

import javax.annotation.Nonnull;

public class MessageResendTask implements ResendTask {

    private final ElvavoMessage message;
    private final ElvavoChatRoom chatRoom;

    public MessageResendTask(@Nonnull ElvavoMessage message) {
        this.message = message;
        this.chatRoom = ElvavoChatRoom.getRoomForMessage(message);
    }

    @Override
    public void run() {
        chatRoom.resendMessage(message, false, null, false);
    }
}
