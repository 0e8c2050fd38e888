package com.elvavo.channel.packet.filter;

import com.elvavo.channel.packet.ElvavoBaseIQ;
import com.elvavo.channel.packet.ElvavoPresence;
import com.elvavo.chat.ElvavoMessage;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;

public final class ClassFilter extends PacketFilter {

    private Class<?> filterClass;

    public ClassFilter(Class<?> filterClass) {
        this.filterClass = filterClass;
    }

    public ClassFilter() {
    }

    @Override
    public boolean accept(Packet packet) {
        // Without a filter class every packet is accepted
        boolean result = true;

        if (filterClass != null) {
            result = filterClass.isInstance(packet);

            // When the packet is not an instance of the filter class itself, fall back to the
            // matching Smack base type. For example, a filter for a ElvavoPresence subclass also
            // accepts a plain Presence. The Presence check comes first, then Message, then IQ.
            if (!result) {
                if (ElvavoPresence.class.isAssignableFrom(filterClass)) {
                    result = packet instanceof Presence;
                } else if (ElvavoMessage.class.isAssignableFrom(filterClass)) {
                    result = packet instanceof Message;
                } else if (ElvavoBaseIQ.class.isAssignableFrom(filterClass)) {
                    result = packet instanceof IQ;
                }
            }
        }

        return result;
    }

}
