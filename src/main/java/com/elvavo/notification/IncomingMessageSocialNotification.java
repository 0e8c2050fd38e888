/*
 * Social incoming-message notification extending PushNotification directly and adding nothing.
 */
package com.elvavo.notification;

public class IncomingMessageSocialNotification extends PushNotification {
	
}
