package org.jivesoftware.smack.e;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Parses packet extensions. Smack asks it through parseExtension.
 */
public interface b extends PacketExtensionProvider {

    /**
     * Parse XML from the given parser and return a packet extension instance.
     *
     * @param parser an XML parser.
     * @return a new packet extension instance.
     * @throws Exception if any error occurs parsing the XML.
     */
    public PacketExtension a(XmlPullParser parser)
            throws Exception;

    @Override
    default PacketExtension parseExtension(XmlPullParser parser) throws Exception {
        return a(parser);
    }
}
