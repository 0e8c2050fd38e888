/*
 * Connects the SDK's public contact API to the chat connection and the local database. Contact
 * lists and lookups are read from database cursors, and address-book syncs run on the
 * ServiceExecutor background thread. Add, remove and last-seen requests go over the connection. As
 * presence, roster and record listener, it relays those events to two concurrent listener queues,
 * and each notification is posted to the main thread. A content observer registered in the
 * constructor starts a non-forced sync when device contact data changes. chatConnection and
 * rosterSource stay null until setConnection receives a non-null connection, so roster events and
 * last-seen queries depend on that call.
 */
package com.m800.sdk.contact.impl;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.m800.sdk.M800Error;
import com.m800.sdk.common.PhoneNumberHelper;
import com.m800.sdk.common.SdkLogger;
import com.m800.sdk.contact.IM800Contact;
import com.m800.sdk.contact.IM800ContactManager;
import com.m800.sdk.contact.IM800NativeContact;
import com.elvavo.account.ContactSyncAdapter;
import com.elvavo.account.ContactSyncTask;
import com.elvavo.channel.packet.ElvavoPresence;
import com.elvavo.connect.ConnectionHandler;
import com.elvavo.connect.ElvavoPresenceManager;
import com.elvavo.connect.impl.ElvavoConnectImpl;
import com.elvavo.connect.impl.ElvavoConnectMassMarketImpl;
import com.elvavo.connect.callback.PresenceListener;
import com.elvavo.connect.callback.RosterListener;
import com.elvavo.connect.object.ErrorPacketListener;
import com.elvavo.connect.object.PacketErrorSource;
import com.elvavo.database.BlockedUserTable;
import com.elvavo.database.ContactQueries;
import com.elvavo.database.DatabaseFactory;
import com.elvavo.database.DbRecord;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.database.ElvavoTable;
import com.elvavo.database.ElvavoUserViewTable;
import com.elvavo.database.NativeContactDb;
import com.elvavo.database.RecordManager;
import com.elvavo.roster.ElvavoRosterSource;
import com.elvavo.roster.RosterPresenceManager;
import com.elvavo.type.ElvavoError;
import com.elvavo.utils.ElvavoStringUtils;
import com.elvavo.utils.ServiceExecutor;

import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * {@link com.m800.sdk.contact.IM800ContactManager} implementation
 */
public class ContactManagerImpl implements IM800ContactManager,
                                           PresenceListener,
                                           RosterListener,
                                           RecordManager.RecordListener {
    private static final String LOG_TAG = ContactManagerImpl.class.getSimpleName();
    /**
     * Created lazily by getInstance; the content observer reaches the manager through this field,
     * so its syncs do nothing until the first getInstance call.
     */
    private static ContactManagerImpl instance;

    /**
     * Null until setConnection is given a non-null connection.
     */
    private ConnectionHandler chatConnection;
    /**
     * Also null until setConnection; queryLastSeen treats null as having no connection.
     */
    private RosterPresenceManager rosterSource;
    /**
     * A ConcurrentLinkedQueue lets listeners be added or removed while a posted notification
     * iterates, without ConcurrentModificationException; iteration is weakly consistent.
     */
    private Queue<Listener> contactListeners = new ConcurrentLinkedQueue<>();
    private Queue<UserPresenceListener> presenceListeners = new ConcurrentLinkedQueue<>();

    /**
     * Only the first call uses the context, to build the instance and register its observers;
     * later calls ignore the context and return the same object.
     */
    public static IM800ContactManager getInstance(Context context) throws IllegalStateException {
        if (instance == null) {
            instance = new ContactManagerImpl(context);
        }

        return instance;
    }

    private ContactManagerImpl(Context context) {
        // The main handler makes onChange run on the main thread.
        ContactContentObserver contactContentObserver = new ContactContentObserver(ServiceExecutor.getMainHandler());
        // With notifyForDescendants false, only notifications for this exact URI or its ancestors
        // reach the observer, not those for child URIs.
        context.getContentResolver().registerContentObserver(ContactsContract.Data.CONTENT_URI,
                                                             false,
                                                             contactContentObserver);
        // Blocked-user changes come back through onRecordChanged, which tells contact listeners to
        // reload.
        RecordManager.addListener(BlockedUserTable.TABLE, this);
    }

    /**
     * A null connection is ignored and leaves any earlier handler and roster source in place.
     * Otherwise this object registers as roster listener on the handler and as presence listener
     * on the presence storage.
     */
    public void setConnection(ElvavoConnectImpl connection) {
        if (connection != null) {
            this.chatConnection = connection.getConnectionHandler();
            this.chatConnection.addRosterListener(this);
            this.rosterSource = connection.getPresenceStorage();
            rosterSource.addListener(this);
            // The address-book sync adapter (SyncService) syncs over this connection too.
            ContactSyncAdapter.bindConnect(connection);
        }
    }

    @Override
    public void startSyncNativeAddressBook(boolean forceFullSync) {
        syncNativeAddressBook(forceFullSync, false);
    }

    @Override
    public boolean isNativeAddressBookSyncInProgress() {
        // Reads a static state of ContactSyncTask, so it also reports syncs started by the content
        // observer.
        return ContactSyncTask.isRunning();
    }

    /**
     * performSync runs on the background executor. A result other than Success goes through
     * toSyncError, and any thrown exception becomes Error.Unknown. Both cases reach every contact
     * listener on the main thread. Success triggers no callback here.
     */
    private void syncNativeAddressBook(boolean forceFullSync, boolean delayed) {
        ServiceExecutor.submit(new Runnable() {
            @Override
            public void run() {
                ContactSyncTask task = new ContactSyncTask(forceFullSync, delayed);
                try {
                    final ContactSyncTask.ContactSyncResult result = task.performSync();
                    // For example, a result of Error_RequestTooFrequent reaches listeners as
                    // onContactSyncError(Error.RequestTooFrequent).
                    if (result != ContactSyncTask.ContactSyncResult.Success) {
                        ServiceExecutor.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                for (Listener l : contactListeners) {
                                    l.onContactSyncError(toSyncError(result));
                                }
                            }
                        });
                    }
                } catch (Exception err) {
                    SdkLogger.errorThrowable(LOG_TAG, "Error on starting native address book!", err);
                    ServiceExecutor.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            for (Listener l : contactListeners) {
                                l.onContactSyncError(Error.Unknown);
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    public void addContactChangeListener(Listener listener) {
        // Null is refused with an explicit message; a ConcurrentLinkedQueue does not accept null
        // elements anyway.
        if (listener == null) {
            throw new NullPointerException("Listener is null!");
        }
        contactListeners.add(listener);
    }

    @Override
    public void removeContactChangeListener(Listener listener) {
        if (listener == null) {
            throw new NullPointerException("Listener is null!");
        }
        // Removes a single occurrence, so a listener added twice is still notified once after one
        // removal.
        contactListeners.remove(listener);
    }

    @Override
    public void clearContactChangeListeners() {
        contactListeners.clear();
    }

    @Override
    public void setMinimumContactSyncTimeInterval(long milliseconds) {
        // Stored statically on ContactSyncTask, so it applies to every later sync task, including
        // observer-triggered ones.
        ContactSyncTask.setMinIntervalMs(milliseconds);
    }

    @Override
    public void startContactRoster() {
        // Does nothing until setConnection has stored a handler.
        if (chatConnection != null) {
            chatConnection.disconnect();
        }
    }

    @Override
    @NonNull
    public List<IM800Contact> getM800Contacts() {
        List<IM800Contact> m800Contacts = new ArrayList<>();
        // All arguments are null: no filter and no ordering, so every row of the user view becomes
        // a contact.
        Cursor c = ContactQueries.queryUserViewFiltered(null, null, null, null, null, null);
        if (c != null) {
            // Read once per call and passed to every contact built from this cursor.
            URI fileServerUri = DatabaseFactory.UserProfileQueries.getFileServerUri();
            // An empty or null cursor yields an empty list; the method never returns null.
            if (c.moveToFirst()) {
                do {
                    // A fresh record for each row, because each contact object keeps the record it
                    // was built from.
                    ElvavoUserViewTable userView = DatabaseFactory.createElvavoUserView();
                    userView.loadFromCursor(c);
                    IM800Contact m800Contact = new M800ContactImpl(userView, fileServerUri);
                    m800Contacts.add(m800Contact);
                } while (c.moveToNext());
            }
            c.close();
        }

        return m800Contacts;
    }

    @Override
    @NonNull
    public List<IM800NativeContact> getM800NativeContacts() {
        List<IM800NativeContact> m800Contacts = new ArrayList<>();
        // Rows come ordered by pinYinName ascending; the remaining arguments are null.
        Cursor c = ContactQueries.queryNativeContactsExcluding("pinYinName ASC ", (String) null, null, (String) null);
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    NativeContactDb nativeContactDb = DatabaseFactory.createNativeContact();
                    nativeContactDb.loadFromCursor(c);
                    m800Contacts.add(new M800NativeContactImpl(nativeContactDb));
                } while (c.moveToNext());
            }
            c.close();
        }

        return m800Contacts;
    }

    @Override
    public IM800Contact findM800ContactByPhoneNumber(String phoneNumber) {
        M800ContactImpl m800Contact = null;
        if (!TextUtils.isEmpty(phoneNumber)) {
            // A number without a leading plus is treated as national and gets the default country
            // code. For example, with code 852, the input 91234567 is looked up as +85291234567.
            if (!phoneNumber.startsWith("+")) {
                String defaultCountryCode = PhoneNumberHelper.getDefaultCountryCode();
                phoneNumber = "+" + defaultCountryCode + phoneNumber;
            }
            String selectionArgs[] = {phoneNumber};
            // The phone column must equal the built text exactly, so the same number stored in
            // another format finds nothing. Only the first matching row is used.
            Cursor c = ContactQueries.queryTable(ElvavoTable.ElvavoUserView,
                                                 null,
                                                 "phone=?",
                                                 selectionArgs,
                                                 null,
                                                 null,
                                                 null,
                                                 null);

            if (c != null) {
                if (c.moveToFirst()) {
                    ElvavoUserViewTable userProfile = DatabaseFactory.createElvavoUserView();
                    userProfile.loadFromCursor(c);
                    URI fileServerUri = DatabaseFactory.UserProfileQueries.getFileServerUri();
                    m800Contact = new M800ContactImpl(userProfile, fileServerUri);
                }
                c.close();
            }
        }
        // Null for empty input, a null cursor, or no matching row.
        return m800Contact;
    }

    @Override
    public IM800Contact findM800ContactByJID(String jid) {
        M800ContactImpl m800Contact = null;
        // Same lookup as the phone search, matched on the jid column; an empty jid returns null
        // without a query.
        if (!TextUtils.isEmpty(jid)) {
            String selectionArgs[] = {jid};
            Cursor c = ContactQueries.queryTable(ElvavoTable.ElvavoUserView,
                                                 null,
                                                 "jid=?",
                                                 selectionArgs,
                                                 null,
                                                 null,
                                                 null,
                                                 null);

            if (c != null) {
                if (c.moveToFirst()) {
                    ElvavoUserViewTable userProfile = DatabaseFactory.createElvavoUserView();
                    userProfile.loadFromCursor(c);
                    URI fileServerUri = DatabaseFactory.UserProfileQueries.getFileServerUri();
                    m800Contact = new M800ContactImpl(userProfile, fileServerUri);
                }
                c.close();
            }
        }
        return m800Contact;
    }

    @Override
    public void addM800Contact(final String jid,
                               @Nullable final AddOrRemoveContactCallback callback) {
        // A null mass-market connection is reported to the callback as having no connection.
        ElvavoConnectMassMarketImpl elvavoConnect = ElvavoConnectImpl.getInstance().asMassMarket();

        if (elvavoConnect == null) {
            if (callback != null) {
                ServiceExecutor.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(jid, new M800Error(M800Error.M800ErrorCode.IllegalState, "No M800 connection!"));
                    }
                });
            }
            return;
        }

        // subscribePresence returns an immediate status code, while the listener later receives
        // the server's reply packet. Success is inferred only when that reply is a presence whose
        // type is not error.
        int result = elvavoConnect.subscribePresence(jid, new ErrorPacketListener() {
            @Override
            public void onErrorPacket(String largeMsgId, PacketErrorSource response) {
                // Stays null on success, which selects onComplete below.
                M800Error m800Error = null;

                if (response == null) {
                    SdkLogger.error(LOG_TAG, "<addM800Contact> response packet is null!");
                    // The numeric error code is the enum ordinal, and the domain is the XMPP name.
                    m800Error = new M800Error(M800Error.M800ErrorCode.IllegalState.ordinal(),
                            M800Error.M800ErrorDomain.XMPP.name(),
                            "Response is null!");
                } else if (!(response instanceof ElvavoPresence)) {
                    SdkLogger.error(LOG_TAG, "<addM800Contact> response is not 'presence': " + response.getClass().getName());
                    m800Error = new M800Error(M800Error.M800ErrorCode.IllegalState.ordinal(),
                            M800Error.M800ErrorDomain.XMPP.name(),
                            "Response is not PRESENCE!");
                } else {
                    ElvavoPresence presence = (ElvavoPresence) response;
                    if (ElvavoPresence.Type.error.equals(presence.getType())) {
                        // With no packet error attached, the message becomes "Error: null".
                        String errMsg = presence.getPacketError() == null ? null : presence.getPacketError().getMessage();
                        SdkLogger.error(LOG_TAG, "<addM800Contact> response is error: " + errMsg);
                        m800Error = new M800Error(M800Error.M800ErrorCode.IllegalState.ordinal(),
                                M800Error.M800ErrorDomain.XMPP.name(),
                                "Error: " + errMsg);
                    } else {
                        SdkLogger.debug(LOG_TAG, "<addM800Contact> success!");
                    }
                }

                final M800Error finalM800Error = m800Error;
                if (callback != null) {
                    ServiceExecutor.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            if (finalM800Error == null) {
                                callback.onComplete(jid);
                            } else {
                                callback.onError(jid, finalM800Error);
                            }
                        }
                    });
                }
            }
        });

        // Any status other than NO_ERROR is reported as no connection, whatever the returned code
        // was.
        if (result != ElvavoError.NO_ERROR.code()) {
            if (callback != null) {
                ServiceExecutor.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(jid, new M800Error(M800Error.M800ErrorCode.IllegalState, "No M800 connection!"));
                    }
                });
            }
        }
    }

    @Override
    public void removeM800Contact(final String jid,
                                  final AddOrRemoveContactCallback callback) {
        ElvavoConnectMassMarketImpl elvavoConnect = ElvavoConnectImpl.getInstance().asMassMarket();

        // With a null callback, nothing is reported and the call simply returns.
        if (elvavoConnect == null) {
            if (callback != null) {
                ServiceExecutor.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        ServiceExecutor.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                callback.onError(jid, new M800Error(M800Error.M800ErrorCode.IllegalState, "No M800 connection!"));
                            }
                        });
                    }
                });
            }
            return;
        }

        // Same reply handling as addM800Contact: only a non-error presence reply counts as
        // success. Every other outcome becomes an IllegalState error in the XMPP domain.
        int result = elvavoConnect.unsubscribePresence(jid, new ErrorPacketListener() {
            @Override
            public void onErrorPacket(String largeMsgId, PacketErrorSource response) {
                M800Error m800Error = null;

                if (response == null) {
                    SdkLogger.error(LOG_TAG, "<addM800Contact> response packet is null!");
                    m800Error = new M800Error(M800Error.M800ErrorCode.IllegalState.ordinal(),
                            M800Error.M800ErrorDomain.XMPP.name(),
                            "Response is null!");
                } else if (!(response instanceof ElvavoPresence)) {
                    SdkLogger.error(LOG_TAG, "<addM800Contact> response is not 'presence': " + response.getClass().getName());
                    m800Error = new M800Error(M800Error.M800ErrorCode.IllegalState.ordinal(),
                            M800Error.M800ErrorDomain.XMPP.name(),
                            "Response is not PRESENCE!");
                } else {
                    ElvavoPresence presence = (ElvavoPresence) response;
                    if (ElvavoPresence.Type.error.equals(presence.getType())) {
                        String errMsg = presence.getPacketError() == null ? null : presence.getPacketError().getMessage();
                        SdkLogger.error(LOG_TAG, "<addM800Contact> response is error: " + errMsg);
                        m800Error = new M800Error(M800Error.M800ErrorCode.IllegalState.ordinal(),
                                M800Error.M800ErrorDomain.XMPP.name(),
                                "Error: " + errMsg);
                    } else {
                        SdkLogger.debug(LOG_TAG, "<addM800Contact> success!");
                    }
                }

                final M800Error finalM800Error = m800Error;
                if (callback != null) {
                    ServiceExecutor.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            if (finalM800Error == null) {
                                callback.onComplete(jid);
                            } else {
                                callback.onError(jid, finalM800Error);
                            }
                        }
                    });
                }
            }
        });

        // As when adding, any status other than NO_ERROR is reported as no connection.
        if (result != ElvavoError.NO_ERROR.code()) {
            if (callback != null) {
                ServiceExecutor.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(jid, new M800Error(M800Error.M800ErrorCode.IllegalState, "No M800 connection!"));
                    }
                });
            }
        }
    }

    @Override
    public void addUserPresenceListener(UserPresenceListener listener) {
        if (listener == null) {
            throw new NullPointerException("UserPresenceListener is null!");
        }
        presenceListeners.add(listener);
    }

    @Override
    public void removeUserPresenceListener(UserPresenceListener listener) {
        if (listener == null) {
            throw new NullPointerException("UserPresenceListener is null!");
        }
        presenceListeners.remove(listener);
    }

    @Override
    public void clearUserPresenceListener() {
        presenceListeners.clear();
    }

    @Override
    public void queryLastSeen(final String jid,
                              boolean forceQuery,
                              final QueryLastSeenCallback callback) {
        // Three checks run in order: a roster source exists, the jid is a known M800 contact in
        // the local view, and the roster source accepts the request. The first failure ends the
        // call with one onError.
        if (this.rosterSource == null) {
            ServiceExecutor.postToMain(new Runnable() {
                @Override
                public void run() {
                    callback.onError(jid, new M800Error(M800Error.M800ErrorCode.IllegalState, "No M800 connection!"));
                }
            });
            return;
        }

        // A synchronous database lookup on the caller's thread.
        IM800Contact m800Contact = findM800ContactByJID(jid);
        if (m800Contact == null) {
            ServiceExecutor.postToMain(new Runnable() {
                @Override
                public void run() {
                    callback.onError(jid, new M800Error(M800Error.M800ErrorCode.IllegalArgument, jid + " is not your M800 contact!"));
                }
            });
            return;
        }

        // forceQuery is passed to the roster source unchanged; its result arrives later through
        // onLastSeen.
        int result = rosterSource.getLastSeen(jid, new ElvavoPresenceManager.LastSeenCallback() {
            @Override
            public void onLastSeen(final Date lastSeen,
                                   final ElvavoPresenceManager.LastSeenCallback.LastSeenState lastSeenState) {
                if (callback != null) {
                    ServiceExecutor.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            // LAST_SEEN maps to Offline with the date. NEVER_SEEN maps to Hidden
                            // with a null date, and ONLINE maps to Online with a null date.
                            switch (lastSeenState) {
                                case LAST_SEEN:
                                    callback.onComplete(jid, UserPresence.Offline, lastSeen);
                                    break;
                                case NEVER_SEEN:
                                    callback.onComplete(jid, UserPresence.Hidden, null);
                                    break;
                                case ONLINE:
                                    callback.onComplete(jid, UserPresence.Online, null);
                                    break;
                            }
                        }
                    });
                }
            }
        }, forceQuery);

        if (result != ElvavoError.NO_ERROR.code()) {
            ServiceExecutor.postToMain(new Runnable() {
                @Override
                public void run() {
                    callback.onError(jid, new M800Error(M800Error.M800ErrorCode.IllegalState, "No M800 connection!"));
                }
            });
        }
    }

    /**
     * Null, and any result not listed, including Success, maps to Error.Unknown.
     */
    private Error toSyncError(ContactSyncTask.ContactSyncResult result) {
        Error error;
        if (result == null) {
            error = Error.Unknown;
        } else {
            switch (result){
                case Error_RequestTooFrequent:
                    error = Error.RequestTooFrequent;
                    break;
                case Error_OtherTaskRunning:
                    error = Error.OtherTaskRunning;
                    break;
                case Error_NoConnection:
                    error = Error.NoConnection;
                    break;
                case Error_NoResponse:
                    error = Error.NoResponse;
                    break;
                default:
                    error = Error.Unknown;
                    break;
            }
        }

        return error;
    }

    @Override
    public void onPresenceChanged(ElvavoPresence presence) {
        // The resource part is stripped, so listeners get the bare jid; for example, a@host/phone
        // becomes a@host.
        String jid = ElvavoStringUtils.toBareJid(presence.getFrom());
        ElvavoPresence.Type type = presence.getType();
        switch (type) {
            case available:
                notifyPresenceChanged(jid, UserPresence.Online);
                break;
            case unavailable:
                notifyPresenceChanged(jid, UserPresence.Offline);
                break;
            // An error presence maps to Hidden. It falls through to default, whose break ends the
            // switch. Types not listed notify nobody.
            case error:
                notifyPresenceChanged(jid, UserPresence.Hidden);
            default:
                break;
        }
    }

    private void notifyPresenceChanged(final String jid, final UserPresence presence) {
        ServiceExecutor.postToMain(new Runnable() {
            @Override
            public void run() {
                for (UserPresenceListener listener : presenceListeners) {
                    listener.onPresenceChanged(jid, presence);
                }
            }
        });
    }

    @Override
    public void onRecordChanged(DbRecord record) {
        // Only blocked-user records lead to a contact-changed notice; other record types are
        // ignored.
        if (record instanceof BlockedUserTable) {
            ServiceExecutor.postToMain(new Runnable() {
                @Override
                public void run() {
                    for (Listener l : contactListeners) {
                        l.onContactChanged();
                    }
                }
            });
        }
    }

    /**
     * A change of roster source reaches contact listeners as onContactRosterStarted.
     */
    @Override
    public void onRosterSourceChanged(ElvavoRosterSource source) {
        SdkLogger.info(LOG_TAG, "onRosterStart, source = " + source);
        ServiceExecutor.postToMain(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : contactListeners) {
                    listener.onContactRosterStarted();
                }
            }
        });
    }

    /**
     * A roster update reaches contact listeners as onContactChanged. The version appears only in
     * the log.
     */
    @Override
    public void onRosterSourceUpdated(ElvavoRosterSource source, String version) {
        SdkLogger.debug(LOG_TAG, "onRosterCompleted, source = " + source + ", version = " + version);
        ServiceExecutor.postToMain(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : contactListeners) {
                    listener.onContactChanged();
                }
            }
        });
    }

    /**
     * A count change is logged at error level and reaches listeners as Error.RosterFailed; the
     * code is used only in the log.
     */
    @Override
    public void onRosterSourceCountChanged(ElvavoRosterSource source, int code) {
        SdkLogger.error(LOG_TAG, "onRosterFailed, source = " + source + ", code = " + code);
        ServiceExecutor.postToMain(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : contactListeners) {
                    listener.onContactSyncError(Error.RosterFailed);
                }
            }
        });
    }

    private class ContactContentObserver extends ContentObserver {

        public ContactContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            SdkLogger.info(LOG_TAG, "ContactContentObserver.onChange, selfChange = " + selfChange);
            // Self-changes are skipped. A sync starts only when the current user has a token and
            // the singleton exists, and it is neither forced nor delayed.
            if (!selfChange && !TextUtils.isEmpty(ElvavoDatabase.userSettings.currentUser.getCurrentUserToken()) && instance != null) {
                instance.syncNativeAddressBook(false, false);
            }
        }
    }
}
