/*
 * Reads the top-up value as a double; a missing key gives 0.0.
 */
package com.elvavo.notification;

public class EarnCreditUpdateNotification extends PushNotification {

    public double getTopupValue() {
        return data.getDouble("topupValue");
    }
}
