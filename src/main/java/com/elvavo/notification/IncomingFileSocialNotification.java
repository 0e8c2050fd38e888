/*
 * Social incoming-file notification extending PushNotification directly, not
 * IncomingFileNotification.
 */
package com.elvavo.notification;

public class IncomingFileSocialNotification extends PushNotification {

}
