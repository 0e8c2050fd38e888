/*
 * Chat room for SMS: messages prepared by the parent get the SMS content type and fixed int and
 * boolean values, and the recipient is picked from the room members. State, location, ephemeral,
 * image, video and audio sends only log a line and send nothing. The sends that return an int
 * report NO_ERROR, so callers see success.
 */
package com.elvavo.chat;

import android.graphics.Bitmap;

import com.m800.sdk.IM800Message;
import com.elvavo.ElvavoLog;
import com.elvavo.database.ChatRoom;
import com.elvavo.filetransfer.PreparedCallback;
import com.elvavo.type.ElvavoError;

import java.io.File;
import java.util.List;

import javax.annotation.Nonnull;

public class SmsChatRoom extends ElvavoChatRoom {

    protected SmsChatRoom(@Nonnull ChatRoom record) {
        super(record);
    }

    @Override
    protected void prepareMessage(ElvavoMessage message, SendType type) {
        // The parent runs first, so these SMS values take precedence over any the parent gives the
        // same fields.
        super.prepareMessage(message, type);
        message.setIntValue(0);
        message.setBooleanValue(true);
        message.setContentType(IM800Message.MessageContentType.sms);
    }

    @Override
    protected void setRecipient(ElvavoMessage message) {
        ElvavoChatMember recipient = null;
        List<ElvavoChatMember> members = getMembers();
        // The recipient is the first member that is not the current user
        for (ElvavoChatMember member : members) {
            if (member.isCurrentUser()) {
                continue;
            } else {
                recipient = member;
                break;
            }
        }
        // This fallback covers a room whose members are all the current user, which means sending
        // to one's own number.
        if (recipient == null && !members.isEmpty()) {
            ElvavoLog.debug("SMS send to self number.");
            recipient = members.get(0);
        }
        if (recipient == null) {
            ElvavoLog.wtf("CANNOT FIND a recipient in this room");
            // With no members at all, the method returns without setting a recipient on the
            // message.
            return;
        }
        message.setTo(recipient.getJid());
    }

    @Override
    public int sendWithState(final ElvavoMessage.MessageState state) {
        ElvavoLog.verbose("SMS chat room not sending state: "+state);
        // Returns the success code even though no state is sent.
        return ElvavoError.NO_ERROR.code();
    }

    @Override
    public int sendLocation(final Double latitude, final Double longitude) {
        ElvavoLog.verbose("SMS chat room not sending location");
        return ElvavoError.NO_ERROR.code();
    }

    @Override
    public int sendEphemeralImage(final String fileId, final int duration,
                                  final Double latitude, final Double longitude,
                                  final String userData) {
        ElvavoLog.verbose("SMS chat room not sending ephemeral");
        return ElvavoError.NO_ERROR.code();
    }

    @Override
    public void sendImage(final File imageFile, final String userData,
                          final PreparedCallback preparedCallback,
                          final Double latitude, final Double longitude,
                          final String chatText) {
        // The void media sends never call preparedCallback, so a caller waiting on it gets no
        // callback.
        ElvavoLog.verbose("SMS chat room not sending image");
    }

    @Override
    public void sendVideo(final File videoFile, final Bitmap videoThumbnail,
                          final float duration, final boolean isEphemeral,
                          boolean initAudioState, final PreparedCallback preparedCallback,
                          final Double latitude, final Double longitude,
                          final String userData, final String chatText) {
        ElvavoLog.verbose("SMS chat room not sending video");
    }

    @Override
    public void sendAudio(final File audioFile, final float duration, final boolean isEphemeral,
                          final PreparedCallback preparedCallback, final Double latitude,
                          final Double longitude, final String userData) {
        ElvavoLog.verbose("SMS chat room not sending audio");
    }

}
