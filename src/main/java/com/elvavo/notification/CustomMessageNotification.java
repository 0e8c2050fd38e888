/*
 * Custom-message push notification; adds nothing to PushNotification's bundle handling.
 */
package com.elvavo.notification;

public class CustomMessageNotification extends PushNotification {

}
