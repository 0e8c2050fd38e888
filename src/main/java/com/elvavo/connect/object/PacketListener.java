/*
 * Callbacks that deliver IQ packets, either alone or together with a packet id.
 */
package com.elvavo.connect.object;

import com.elvavo.channel.packet.ElvavoBaseIQ;

/**
 * The packet listener.
 *
 */
public interface PacketListener {

    public void onPacketReceived(ElvavoBaseIQ packet);

    public void onPacketFrom(String packetId, ElvavoBaseIQ packet);
}
