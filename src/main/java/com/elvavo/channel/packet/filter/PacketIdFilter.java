/*
 * Accepts only packets whose ID equals the given one; with the no-arg constructor the ID stays
 * null and nothing matches.
 */
package com.elvavo.channel.packet.filter;

import org.jivesoftware.smack.packet.Packet;

public final class PacketIdFilter extends PacketFilter {

    private String packetId;

    public PacketIdFilter(String packetId) {
        this.packetId = packetId;
    }

    public PacketIdFilter() {
    }

    @Override
    public boolean accept(Packet packet) {
        return packetId != null && packetId.equals(packet.getPacketID());
    }

}
