/*
 * Pairs a packet listener with an optional filter. For each accepted packet, it converts the Smack
 * packet to a PacketErrorSource before calling the listener. Presences, messages, IQs and packets
 * that already implement PacketErrorSource are converted. SSO and SASL packets are accepted
 * without calling the listener. Any other type is logged as an error.
 */
package com.elvavo.channel;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.elvavo.ElvavoLog;
import com.elvavo.channel.packet.ElvavoBaseIQ;
import com.elvavo.channel.packet.ElvavoPresence;
import com.elvavo.channel.packet.filter.PacketFilter;
import com.elvavo.chat.ElvavoMessage;
import com.elvavo.connect.object.ErrorPacketListener;
import com.elvavo.connect.object.PacketErrorSource;

import java.util.Set;

import org.jivesoftware.smack.packet.SSOPacket;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.sasl.SASLMechanism;

public class ListenerWrapper {
    /**
     * Packet types that have no conversion but are expected; they are dropped without the error
     * log.
     */
    private static Set<Class<? extends org.jivesoftware.smack.packet.Packet>> supportedPacketTypes = Sets.newHashSet();

    static {
        supportedPacketTypes.add(SSOPacket.class);
        supportedPacketTypes.add(SASLMechanism.Success.class);
        supportedPacketTypes.add(SASLMechanism.SASLFailure.class);
        supportedPacketTypes.add(SASLMechanism.Challenge.class);
        supportedPacketTypes.add(SASLMechanism.Response.class);
    }

    public ErrorPacketListener listener;
    public PacketFilter filter;

    public ListenerWrapper(ErrorPacketListener listener, PacketFilter filter) {
        this.listener = listener;
        this.filter = filter;
    }

    public void deliver(String id, org.jivesoftware.smack.packet.Packet packet) {

        // A null filter accepts every packet.
        if (filter == null || filter.accept(packet)) {
            
            PacketErrorSource packetError = null;
            if (packet instanceof Presence) {
                packetError = new ElvavoPresence((Presence) packet);
            } else if (packet instanceof Message) {
                packetError = ElvavoMessage.fromPacket((Message) packet);
            } else if (packet instanceof PacketErrorSource) {
                // The checks run in order, so a Presence or Message is wrapped even if it also
                // implements PacketErrorSource. An IQ that implements it is passed on as is,
                // without being wrapped in a new ElvavoBaseIQ.
                packetError = (PacketErrorSource) packet;
            } else if (packet instanceof org.jivesoftware.smack.packet.IQ) {
                packetError = new ElvavoBaseIQ((org.jivesoftware.smack.packet.IQ)packet);
            }else{

                boolean isSupported = false;
                for (Class clazz : supportedPacketTypes) {
                    if (clazz.isInstance(packet)) {
                        isSupported = true;
                        break;
                    }
                }

                if (!isSupported) {
                    ElvavoLog.error("ListenerWrapper", "THE PACKET IS NOT IElvavoPacket, NEED TO IMPLEMENT:" + packet.getClass().getName() + " listener:" + listener);

                    // When logging is enabled, an unknown type throws IllegalStateException here
                    // after the log entry; when it is disabled, the packet is only dropped.
                    Preconditions.checkState(!ElvavoLog.isEnabled(), "THE PACKET IS NOT IElvavoPacket, NEED TO IMPLEMENT:" + packet.getClass().getName());
                }
            }
            
            // Nothing is delivered when no conversion produced a packet.
            if (packetError != null) {
                listener.onErrorPacket(id, packetError);
            }
        }
    }
}
