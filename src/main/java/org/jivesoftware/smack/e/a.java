package org.jivesoftware.smack.e;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Parses IQ packets. Smack asks it through parseIQ.
 */
public interface a extends IQProvider {

    /**
     * Parse XML from the given parser and return an IQ instance.
     *
     * @param parser an XML parser.
     * @return a new IQ instance.
     * @throws Exception if any error occurs parsing the XML.
     */
    public IQ a(XmlPullParser parser) throws Exception;

    @Override
    default IQ parseIQ(XmlPullParser parser) throws Exception {
        return a(parser);
    }
}
