package com.elvavo.connect;

import com.elvavo.connect.object.PacketListener;
import com.elvavo.management.messages.MUSSFindSingleUserRequest;
import com.elvavo.management.messages.dto.MUMSPreferenceAttribute;

import java.util.Collection;

/**
 * Each call pairs a request with the PacketListener given for it and returns an int.
 */
public interface RequestSender {
    int onEvent(PacketListener listener);
    int requestNearbyUsers(double lat, double lon, float radius, PacketListener packetListener);
    int searchUser(MUSSFindSingleUserRequest.SearchAttributeType searchType, String value, PacketListener packetListener);
    int requestPresence(String jid, String value, PacketListener packetListener);
    int updatePreferences(Collection<MUMSPreferenceAttribute> preferences, PacketListener packetListener);
    int requestUserInfo(String jid, String value, PacketListener packetListener);
}
