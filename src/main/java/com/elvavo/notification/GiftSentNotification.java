/*
 * Gift-sent notification relying wholly on GiftNotification's content building and accessors.
 */
package com.elvavo.notification;

public class GiftSentNotification extends GiftNotification {

    public GiftSentNotification() {
    }
}
