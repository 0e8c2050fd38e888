/*
 * Predicate deciding whether a given push notification passes a filter.
 */
package com.elvavo.notification;

public interface NotificationFilter {
    boolean matches(PushNotification notification);
}
