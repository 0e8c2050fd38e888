/*
 * Parses a management-error extension element into a ManagementErrorPacket by reading its code and
 * name attributes. register() hands one lazily created shared instance to Smack's ProviderManager
 * for that element and namespace, and must run before Smack can route such elements here.
 */
package com.elvavo.channel.provider;

import com.elvavo.channel.packet.management.ManagementErrorPacket;

import org.xmlpull.v1.XmlPullParser;

public class ManagementErrorProvider implements org.jivesoftware.smack.provider.PacketExtensionProvider {
    private static ManagementErrorProvider instance = null;

    public static void register() {
        org.jivesoftware.smack.provider.ProviderManager.addExtensionProvider("management-error", "jabber:iq:elvavo:management", getInstance());
    }

    public static ManagementErrorProvider getInstance() {
        if (instance == null) {
            instance = new ManagementErrorProvider();
        }

        return instance;
    }

    @Override
    public org.jivesoftware.smack.packet.PacketExtension parseExtension(XmlPullParser parser) throws Exception {

        ManagementErrorPacket error = new ManagementErrorPacket();
        String strCode = parser.getAttributeValue("", "code");
        // Integer.parseInt throws NumberFormatException when the code attribute is missing or not
        // a number, so a malformed element fails the parse instead of getting a default code.
        error.setCode(Integer.parseInt(strCode));
        error.setName(parser.getAttributeValue("", "name"));

        return error;
    }
}
