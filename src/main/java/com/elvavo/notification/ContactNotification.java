/*
 * Contact push notification whose content matches its PushNotification base.
 */
package com.elvavo.notification;

public class ContactNotification extends PushNotification {
}
