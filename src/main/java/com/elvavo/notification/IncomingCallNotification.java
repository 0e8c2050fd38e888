/*
 * Incoming-call notification holding five private string constants and adding no methods.
 */
package com.elvavo.notification;

public class IncomingCallNotification extends PushNotification {
	private final String callType = "c";
	private final String socialType = "s";
	private final String fileType = "f";
	private final String nameType = "n";
	private final String badgeKey = "badge";
}
