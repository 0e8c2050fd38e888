package org.jivesoftware.smack.e;

import org.jivesoftware.smack.packet.e;
import org.xmlpull.v1.XmlPullParser;

/**
 * Parses packet extensions.
 */
public interface b {

    /**
     * Parse XML from the given parser and return a packet extension instance.
     *
     * @param parser an XML parser.
     * @return a new packet extension instance.
     * @throws Exception if any error occurs parsing the XML.
     */
    public e a(XmlPullParser parser)
            throws Exception;
}
