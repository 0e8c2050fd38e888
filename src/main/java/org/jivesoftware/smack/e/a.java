package org.jivesoftware.smack.e;

import org.xmlpull.v1.XmlPullParser;

/**
 * Parses IQ packets.
 */
public interface a {

    /**
     * Parse XML from the given parser and return an IQ instance.
     *
     * @param parser an XML parser.
     * @return a new IQ instance.
     * @throws Exception if any error occurs parsing the XML.
     */
    public org.jivesoftware.smack.packet.c a(XmlPullParser parser) throws Exception;
}
