/*
 * Adapts an IQ reply to a SendResultListener: onPacketFrom reports completion, and
 * onPacketReceived reports the packet's error.
 */
package com.elvavo.chat;

import com.elvavo.channel.packet.ElvavoBaseIQ;
import com.elvavo.channel.packet.ElvavoPacketError;
import com.elvavo.connect.object.PacketListener;

final class GroupChatRoomListener implements PacketListener {
    /**
     * May stay null, in which case both callbacks do nothing with the reply.
     */
    ElvavoChatRoom.SendResultListener resultListener = null;

    @Override
    public void onPacketFrom(String from, ElvavoBaseIQ iq) {
        if (resultListener != null) {
            resultListener.onComplete();
        }
    }

    @Override
    public void onPacketReceived(ElvavoBaseIQ iq) {
        // Reads the packet error and reports its ElvavoError code and description to the listener.
        ElvavoPacketError error = iq.getPacketError();
        if (resultListener != null) {
            resultListener.onError(error.getElvavoError(), error.getDescription());
        }
    }
}
