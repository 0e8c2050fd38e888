/*
 * Answers Smack's lookup for ping IQs in the urn:xmpp:ping namespace with a PingIQ that carries no
 * data. register() installs the shared instance, and parseIQ only advances the parser until the
 * closing ping tag or the document end.
 */
package com.elvavo.channel.provider;

import com.elvavo.channel.packet.PingIQ;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.xmlpull.v1.XmlPullParser;

/**
 * Parsing Ping <IQ/> notification from server.
 * NOTE: no data in <IQ/> and do nothing here.
 */
public class PingProvider implements IQProvider {
    private static PingProvider instance = null;

    public static void register() {
        ProviderManager.addIQProvider("ping", "urn:xmpp:ping", PingProvider.getInstance());
    }

    public static PingProvider getInstance() {
        if (instance == null) {
            instance = new PingProvider();
        }
        return instance;
    }

    /**
     * Package-private, so code outside this package obtains the provider through getInstance.
     */
    PingProvider() {
    }

    @Override
    public IQ parseIQ(final XmlPullParser parser) throws Exception {
        PingIQ elvavoIQ = new PingIQ();

        while (true) {
            int eventType = parser.getEventType();

            if (XmlPullParser.START_TAG == eventType) {
                if ("ping".equalsIgnoreCase(parser.getName())) {

                }
            } else if (XmlPullParser.END_TAG == eventType) {
                if ("ping".equalsIgnoreCase(parser.getName())) {
                    break;
                }
            } else if (XmlPullParser.END_DOCUMENT == eventType) {
                break;
            }

            // Advancing until the ping end tag leaves the parser on that tag, so nothing of the
            // ping element is left for the caller to read.
            parser.next();
        }
        return elvavoIQ;
    }

}
