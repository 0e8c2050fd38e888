/*
 * Social call notification: CallNotification plus the socialId and socialType key strings.
 */
package com.elvavo.notification;

public class SocialCallNotification extends CallNotification {

	private static String socialId = "socialId";
	private static String socialType = "socialType";

	public SocialCallNotification() {
	}

}
