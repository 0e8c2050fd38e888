// Stand-in for what the forked Smack's Message added (can't be had): the group room id and the
// creation date of a message. Real Message has no such fields, so they travel as one child element
// <info xmlns="urn:elvavo:message"><room>..</room><created>..</created></info>, which Smack
// writes and reads back as a DefaultPacketExtension.
package org.jivesoftware.smack.packet;

public final class MessageExtras {
    static final String ELEMENT = "info";
    static final String NAMESPACE = "urn:elvavo:message";

    private MessageExtras() {
    }

    public static String getRoomId(Message message) {
        PacketExtension extension = message.getExtension(ELEMENT, NAMESPACE);
        return extension instanceof DefaultPacketExtension ? ((DefaultPacketExtension) extension).getValue("room") : null;
    }

    public static void setRoomId(Message message, String roomId) {
        extras(message).setValue("room", roomId);
    }

    public static void setCreationDate(Message message, long millis) {
        extras(message).setValue("created", String.valueOf(millis));
    }

    private static DefaultPacketExtension extras(Message message) {
        PacketExtension extension = message.getExtension(ELEMENT, NAMESPACE);
        if (extension instanceof DefaultPacketExtension) {
            return (DefaultPacketExtension) extension;
        }
        DefaultPacketExtension extras = new DefaultPacketExtension(ELEMENT, NAMESPACE);
        message.addExtension(extras);
        return extras;
    }
}
