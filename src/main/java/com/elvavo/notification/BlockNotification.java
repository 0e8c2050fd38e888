/*
 * Block push notification; every field and all parsing are inherited from PushNotification.
 */
package com.elvavo.notification;

public class BlockNotification extends PushNotification {

}
