/*
 * Social incoming-call notification; inherits everything from IncomingCallNotification unchanged.
 */
package com.elvavo.notification;

public class IncomingCallSocialNotification extends IncomingCallNotification {
	
}
