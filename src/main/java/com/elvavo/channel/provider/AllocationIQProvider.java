/*
 * Parses server IQ replies whose child element is "allocations" in the
 * "jabber:iq:elvavo:management" namespace into an AllocationsIQ holding that element's text.
 * register() hands one lazily created shared instance to Smack's ProviderManager, which then calls
 * parseIQ on each such reply.
 */
package com.elvavo.channel.provider;

import com.elvavo.channel.packet.AllocationsIQ;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.xmlpull.v1.XmlPullParser;

public class AllocationIQProvider implements IQProvider {

    private static AllocationIQProvider instance = null;

    public static void register() {
        ProviderManager.addIQProvider("allocations", "jabber:iq:elvavo:management", getInstance());
    }

    public static AllocationIQProvider getInstance() {
        if (instance == null) {
            instance = new AllocationIQProvider();
        }
        return instance;
    }

    @Override
    public IQ parseIQ(XmlPullParser parser) throws Exception {
        AllocationsIQ packet = new AllocationsIQ();

        // Collect the text content until the closing tag is reached
        int eventType = parser.getEventType();
        // The first end tag of any element ends the loop, and getText() is handed to
        // setAllocationsJson for every text event seen before it.
        while (eventType != XmlPullParser.END_TAG) {
            if (eventType == XmlPullParser.TEXT) {
                packet.setAllocationsJson(parser.getText());
            }
            eventType = parser.next();
        }
        return packet;
    }

}
