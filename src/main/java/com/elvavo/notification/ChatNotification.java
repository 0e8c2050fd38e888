package com.elvavo.notification;

import java.util.ArrayList;
import java.util.Map;

/**
 * All fields and parsing come from PushNotification; the alerts are its attribute entries.
 */
public class ChatNotification extends PushNotification {

	/**
	 * The name/value entries of the notification's attributes, null when it carried none.
	 */
	public ArrayList<Map<String, String>> getAlerts() {
		return getAttributes();
	}
}
