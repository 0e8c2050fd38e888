/*
 * Checks that NotificationParser picks a notification class from the JSON type string and fills it
 * from the list of name and value attributes.
 */
package com.elvavo.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elvavo.channel.packet.store.enums.SocialType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationParserTest {

    @Test
    public void pushIsParsedIntoItsTypedNotification() {
        // The test expects this short type string to give a SocialUserNotification, with
        // socialType turned into the SocialType enum and socialId kept as text.
        PushNotification gift = NotificationParser.parse("{\"type\":\"c.m.n.s.g.s.s\",\"body\":\"A gift for you\","
                + "\"attributes\":[{\"name\":\"socialType\",\"value\":\"FACEBOOK\"},{\"name\":\"socialId\",\"value\":\"1001\"}]}");
        assertTrue(gift instanceof SocialUserNotification);
        assertEquals(ElvavoPushNotificationType.SocialGiftSent, gift.getPushType());
        assertEquals("A gift for you", gift.getMessage());
        assertEquals(SocialType.FACEBOOK, ((SocialUserNotification) gift).getSocialType());
        assertEquals("1001", ((SocialUserNotification) gift).getSocialId());

        PushNotification update = NotificationParser.parse("{\"type\":\"com.elvavo.notification.profile.update\","
                + "\"attributes\":[{\"name\":\"com.elvavo.a\",\"value\":\"1\"},{\"name\":\"com.elvavo.b\",\"value\":\"2\"}]}");
        assertTrue(update instanceof ProfileUpdateNotification);
        // Attribute order is kept: the key set lists a before b, as they came in.
        assertEquals("[com.elvavo.a, com.elvavo.b]", ((ProfileUpdateNotification) update).getAttributeMap().keySet().toString());
        assertEquals("2", ((ProfileUpdateNotification) update).getAttributeValue("com.elvavo.b"));

        PushNotification alert = NotificationParser.parse("{\"type\":\"c.m.n.e.p.a\","
                + "\"attributes\":[{\"name\":\"page\",\"value\":\"p1\"}]}");
        // Alert attributes come back as maps; the first one's value is under the key value.
        assertEquals("p1", ((ChatNotification) alert).getAlerts().get(0).get("value"));
    }
}
