package com.m800.sdk.contact;

import android.support.annotation.NonNull;

import com.m800.sdk.M800Error;

import java.util.Date;
import java.util.List;

import javax.annotation.Nonnegative;

public interface IM800ContactManager {
    /**
     * Presence as reported for another user; Hidden is a separate state from Offline.
     */
    enum UserPresence {
        Online, Offline, Hidden
    }

    /**
     * Passed to {@link Listener#onContactSyncError(Error)} to describe the error.
     */
    enum Error {
        /**
         * Contact Roster request cannot be sent to the server since the request has been sent recently.
         */
        RequestTooFrequent,

        /**
         * Contact Roster request cannot be sent to the server because some of the other Contact Roster request is running.
         */
        OtherTaskRunning,

        /**
         * Contact Roster request cannot be sent to the server due to lost connection to the server.
         */
        NoConnection,

        /**
         * No response from the server before timeout.
         */
        NoResponse,

        /**
         * The contact roster request failed.
         */
        RosterFailed,

        /**
         * Unknown error.
         */
        Unknown
    }

    /**
     * Use in {@link #addContactChangeListener(Listener)} for listening to the Contact server roster changes.
     */
    interface Listener {

        /**
         * The changes to contact list are updated from server. User can get the up-to-date list by calling {@link #getM800Contacts()}.
         */
        void onContactChanged();

        /**
         * Called when the contact roster started by {@link #startContactRoster()} is running.
         */
        void onContactRosterStarted();

        /**
         * Called when an error happens to the current contact sync operation.
         *
         * @param error
         * The error happened to the current operation.
         *
         * @see Error
         */
        void onContactSyncError(Error error);

    }

    /**
     * Receives the JID of the user whose presence changed, together with the new state. Register
     * it with addUserPresenceListener.
     */
    interface UserPresenceListener {
        void onPresenceChanged(String jid, IM800ContactManager.UserPresence presence);
    }

    /**
     * Starts downloading the user's contact roster from the server.
     * Once the process is completed, {@link Listener#onContactChanged()} is called.
     */
    void startContactRoster();

    /**
     * Returns the contact list.
     *
     * @return the contacts
     * @see IM800Contact
     */
    @NonNull
    List<IM800Contact> getM800Contacts();

    /**
     * Returns the native contact list of the device.
     *
     * @return Native contact list of the device.
     * @see IM800NativeContact
     */
    @NonNull
    List<IM800NativeContact> getM800NativeContacts();

    IM800Contact findM800ContactByPhoneNumber(String phoneNumber);

    IM800Contact findM800ContactByJID(String jid);

    /**
     * Starts syncing the native address book with the server.
     * Once the results are available, {@link Listener#onContactChanged()} is called. The list can be fetched by calling {@link #getM800Contacts()}.
     *
     * @param forceUpload set to true to force upload to server even if addressbook hasn't changed.
     */
    void startSyncNativeAddressBook(boolean forceUpload);

    /**
     * Indicates if native address book sync in progress
     *
     * @return true when syncing in progress
     * @see #startSyncNativeAddressBook(boolean)
     */
    boolean isNativeAddressBookSyncInProgress();

	/**
	 * Changes the minimum time interval for calling {@link #startContactRoster()} and {@link #startSyncNativeAddressBook(boolean)}.
	 *
	 * @param timeInterval The minimum time interval between each time the application could call the APIs.
	 */
	void setMinimumContactSyncTimeInterval(@Nonnegative long timeInterval);

    /**
     * Both outcomes carry the jid that was passed to addM800Contact or removeM800Contact, so one
     * callback instance can serve several requests at once.
     */
    interface AddOrRemoveContactCallback {
        /**
         * The add or remove succeeded for this jid.
         */
        void onComplete(String jid);

        /**
         * The request for this jid failed; the error gives the cause.
         */
        void onError(String jid, M800Error error);
    }

    /**
     * Adds a user as a contact.
     */
    void addM800Contact(String jid, AddOrRemoveContactCallback callback);

    /**
     * Removes a contact.
     */
    void removeM800Contact(String jid, AddOrRemoveContactCallback callback);

    /**
     * Adds a listener that listens to contact list changes resulted from server roster
     * or native addressbook search
     *
     * @param listener The listener to be added
     * @see Listener
     * @see #removeContactChangeListener(Listener)
     * @see #clearContactChangeListeners()
     */
    void addContactChangeListener(Listener listener);

    /**
     * Removes a listener that listens to contact list changes resulted from server roster
     * or native addressbook search
     *
     * @param listener The listener to be removed
     * @see Listener
     * @see #addContactChangeListener(Listener)
     */
    void removeContactChangeListener(Listener listener);

    /**
     * Removes all listeners added in {@link #addContactChangeListener(Listener)}.
     *
     * @see Listener
     * @see #addContactChangeListener(Listener)
     */
    void clearContactChangeListeners();

    /**
     * Both outcomes carry the queried jid, so one callback can serve several queries at once.
     */
    interface QueryLastSeenCallback {
        /**
         * The presence and last-seen time come back together from a single server query.
         */
        void onComplete(String jid, IM800ContactManager.UserPresence presence, Date lastSeen);

        void onError(String jid, M800Error error);
    }

    /**
     * Query presence status and last seen time for a user on server.
     * @param jid Contact to query
     * @param showToOthers whether this user is shown to others
     * @param callback Callback to return query result
     *
     * @see QueryLastSeenCallback
     */
    void queryLastSeen(String jid, boolean showToOthers, QueryLastSeenCallback callback);

    /**
     * These listeners are kept apart from the contact change listeners, and
     * clearContactChangeListeners does not remove them.
     */
    void addUserPresenceListener(UserPresenceListener listener);

    void removeUserPresenceListener(UserPresenceListener listener);

    /**
     * Removes every presence listener that was added with addUserPresenceListener.
     */
    void clearUserPresenceListener();
}
