/*
 * Exposes the packet error an object carries, as passed to ErrorPacketListener.
 */
package com.elvavo.connect.object;

import com.elvavo.channel.packet.ElvavoPacketError;

public interface PacketErrorSource {
    ElvavoPacketError getPacketError();
}
