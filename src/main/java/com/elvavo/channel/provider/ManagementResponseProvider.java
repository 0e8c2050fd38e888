/*
 * Parses the elvavo-response IQ in the jabber:iq:elvavo:management namespace into an
 * ElvavoResponseIQ whose body is the element's text. register() adds the shared instance to
 * Smack's ProviderManager, and parseIQ walks parser events from the current one until the first
 * end tag.
 */
package com.elvavo.channel.provider;

import com.elvavo.channel.packet.ElvavoResponseIQ;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.xmlpull.v1.XmlPullParser;

/**
 * Parsing ElvavoResponse: management-response
 */
public class ManagementResponseProvider implements IQProvider {
    private static ManagementResponseProvider instance = null;

    public static void register() {
        ProviderManager.addIQProvider("elvavo-response", "jabber:iq:elvavo:management", ManagementResponseProvider.getInstance());
    }

    public static ManagementResponseProvider getInstance() {
        if (instance == null) {
            instance = new ManagementResponseProvider();
        }
        return instance;
    }

    @Override
    public IQ parseIQ(final XmlPullParser parser) throws Exception {
        ElvavoResponseIQ response = new ElvavoResponseIQ();

        int eventType = parser.getEventType();

        // The loop stops at the first END_TAG of any element. Each TEXT event overwrites the body,
        // so an elvavo-response containing ok gives body "ok", and a later text chunk would
        // replace an earlier one.
        while (eventType != XmlPullParser.END_TAG) {

            switch (eventType) {
                case XmlPullParser.START_TAG:
                    // do nothing
                    break;
                case XmlPullParser.TEXT:
                    String payload = parser.getText();
                    response.setBody(payload);
                    break;
                case XmlPullParser.START_DOCUMENT:
                    break;
                case XmlPullParser.END_DOCUMENT:
                    break;
            }

            eventType = parser.next();
        }
        return response;
    }
}
