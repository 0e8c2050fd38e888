/*
 * Declares server requests for recommendations and their removal, user search by location or by a
 * single attribute, preference updates and user reports. Each method takes a PacketListener and
 * returns an int.
 */
package com.elvavo.connect;

import com.elvavo.connect.object.PacketListener;
import com.elvavo.management.messages.MUSSFindSingleUserRequest;
import com.elvavo.management.messages.dto.MUMSPreferenceAttribute;

import java.util.Collection;

public interface RequestSender {
    int requestRecommendations(PacketListener listener);
    int findUsersByLocation(double lat, double lon, float radius, PacketListener packetListener);
    int findSingleUser(MUSSFindSingleUserRequest.SearchAttributeType searchType, String value, PacketListener packetListener);
    int removeRecommendation(String jid, String value, PacketListener packetListener);
    int updatePreferences(Collection<MUMSPreferenceAttribute> preferences, PacketListener packetListener);
    int reportUser(String jid, String value, PacketListener packetListener);
}
