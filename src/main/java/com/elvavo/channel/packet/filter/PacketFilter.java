/*
 * Base for predicates that decide whether a packet is accepted.
 */
package com.elvavo.channel.packet.filter;

import org.jivesoftware.smack.packet.Packet;

public abstract class PacketFilter {
    public abstract boolean accept(Packet packet);
}
