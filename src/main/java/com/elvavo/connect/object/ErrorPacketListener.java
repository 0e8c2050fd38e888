package com.elvavo.connect.object;

/**
 * The error packet listener.
 *
 */
public interface ErrorPacketListener {

    /**
     * Receives the id of the failed packet together with its error source.
     */
    public void onErrorPacket(String packetId, PacketErrorSource packet);
}
