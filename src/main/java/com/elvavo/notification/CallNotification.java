/*
 * Call push notification whose fields and parsing come from PushNotification; it declares the
 * callId, caller, badge and callerName key strings.
 */
package com.elvavo.notification;

public class CallNotification extends PushNotification {

	private static String callId = "callId";
	private static String caller = "caller";
	private static String badge = "badge";
	private static String callerName = "callerName";

	public CallNotification() {
	}

}
