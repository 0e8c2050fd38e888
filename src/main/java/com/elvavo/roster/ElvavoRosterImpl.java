/*
 * Keeps the local contact roster in step with the server over a channel. disconnect sends a
 * versioned native roster query and connectTo sends a social one; each marks a sync as started,
 * and its ConnectionCallback ends the sync on errors or on replies that are not rosters. Roster
 * packets reaching PacketListener are handed to ServiceExecutor as a StoreItemsTask, which
 * compares versions, rewrites the user or social contact tables and reports the resulting version,
 * while block packets update the blocked-user table. Progress goes to weakly held RosterListeners,
 * and the syncing flag that the notify helpers set and clear is what isAuthenticated returns.
 */
package com.elvavo.roster;

import android.text.TextUtils;

import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.elvavo.ElvavoLog;
import com.elvavo.channel.ChannelListener;
import com.elvavo.channel.ElvavoChannel;
import com.elvavo.channel.ElvavoJid;
import com.elvavo.channel.packet.ElvavoBaseIQ;
import com.elvavo.channel.packet.ElvavoBlockIQ;
import com.elvavo.channel.packet.ElvavoPacketError;
import com.elvavo.channel.packet.ElvavoPacketType;
import com.elvavo.channel.packet.ElvavoPresence;
import com.elvavo.connect.ConnectionHandler;
import com.elvavo.connect.ElvavoConnection;
import com.elvavo.connect.callback.RosterListener;
import com.elvavo.database.BlockedUserTable;
import com.elvavo.database.DatabaseFactory;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.database.RecordManager;
import com.elvavo.management.messages.enums.SocialNetworkType;
import com.elvavo.management.messages.enums.SocialUserType;
import com.elvavo.type.ElvavoError;
import com.elvavo.type.UserProfile;
import com.elvavo.utils.ServiceExecutor;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ElvavoRosterImpl implements ConnectionHandler {

	/**
	 * Tag for the sync's log lines, built as "ContactSync - " followed by the class's simple name.
	 */
	private static final String LOG_TAG = "ContactSync - "
			+ ElvavoRosterImpl.class.getSimpleName();

	/**
	 * Listeners notified about roster sync progress, held weakly.
	 */
	private final Set<WeakReference<RosterListener>> listeners = Sets.newCopyOnWriteArraySet();

	/**
	 * Holds the roster entries for one stored packet between reset and applyBatch in
	 * StoreItemsTask; it is created once in the constructor and reused for every packet.
	 */
	private RosterSync rosterStore = null;

	/**
	 * Supplies the channel for both kinds of sync, and the roster manager that receives the
	 * replayed unavailable presences.
	 */
	private final ElvavoConnection connection;

	/**
	 * Starts as accept_all and is read through the synchronized getSubscriptionMode.
	 */
	@Nonnull
	private SubscriptionMode subscriptionMode = defaultSubscriptionMode;

	/**
	 * The single instance returned by getPacketListener; it routes roster packets to
	 * StoreItemsTask and handles block packets itself.
	 */
	@Nonnull
	private final ElvavoRosterImpl.PacketListener packetListener;

	/**
	 * Presences keyed by bare JID and then by resource; sendUnavailablePresences walks both
	 * levels. As a concurrent map, it can change while being iterated without throwing
	 * ConcurrentModificationException.
	 */
	@Nonnull
	private final Map<String, Map<String, ElvavoPresence>> presenceMap;

	/**
	 * The mode subscription will be used. The default mode is accept_all.
	 * 
	 */
	public enum SubscriptionMode {
		accept_all, reject_all, manual;
	}

	private static final SubscriptionMode defaultSubscriptionMode = SubscriptionMode.accept_all;

	/**
	 * Added to the channel each time a native or social sync passes its checks; it replays
	 * unavailable presences on connect and on channel exceptions.
	 */
	private ChannelListener connectionListener = null;

	/**
	 * Flag to indicate if a roster sync is in progress.
	 */
	private boolean syncing = false;

	/**
	 * Social roster gate: when false, StoreItemsTask drops social packets after notifying
	 * listeners, and isOnline returns false.
	 */
	private volatile boolean socialRosterEnabled = true;

	/**
	 * Only builds the listeners and the roster store; no query is sent until disconnect or
	 * connectTo is called.
	 */
	public ElvavoRosterImpl(ElvavoConnection connection) {
		this.presenceMap = Maps.newConcurrentMap();
		this.connection = connection;
		this.connectionListener = new ElvavoRosterImpl.ConnectionListener();
		this.packetListener = new ElvavoRosterImpl.PacketListener();
		this.rosterStore = new RosterSync(false);

		// Initialize version to zero
		if (ElvavoDatabase.ContactSyncSettings.rosterVersion.get() == null) {
			// Seeds "0" when nothing is stored, so a first native query sends "0" rather than
			// null, and StoreItemsTask has a saved version to compare against.
			ElvavoDatabase.ContactSyncSettings.rosterVersion.set("0");
		}
	}

	@Override
	public boolean isAuthenticated() {
		// True from notifyStarted until the next notifyFailureCode or notifyFailureMessage, which
		// means while a roster sync is in progress.
		return syncing;
	}

	@Nonnull
	public ElvavoRosterImpl.PacketListener getPacketListener() {
		return packetListener;
	}

	@Nonnull
	public synchronized SubscriptionMode getSubscriptionMode() {
		return subscriptionMode;
	}

	public Collection<RosterListener> getListeners() {
		// A snapshot of the listeners that are still reachable. Cleared weak references are
		// skipped but stay in the set, and listeners added or removed later do not affect the
		// returned copy.
		Set<RosterListener> listeners = Sets.newHashSet();
		for (WeakReference<RosterListener> listenerReference : this.listeners) {
			RosterListener listener = listenerReference.get();
			if (listener != null) {
				listeners.add(listener);
			}
		}
		return listeners;
	}

	/**
	 * On connect and on a channel exception, every stored presence is replayed as unavailable;
	 * disconnects, error codes and connection exceptions do nothing.
	 */
	private class ConnectionListener implements ChannelListener {

		@Override
		public void onConnected() {
			sendUnavailablePresences();
		}

		@Override
		public void onDisconnected() {
		}

		@Override
		public void onErrorCode(int code) {
		}

		@Override
		public void onException(Exception e) {
			sendUnavailablePresences();
		}

		@Override
		public void onConnectionException(Exception e) {
		}

	}

	/**
	 * Builds one unavailable presence and reuses it for each bare JID and resource pair in
	 * presenceMap, setting its from to that full JID before passing it to the roster manager. For
	 * example, a JID with the resources "phone" and "web" gives two calls.
	 */
	private void sendUnavailablePresences() {

		ElvavoPresence presence = new ElvavoPresence();
		presence.setType(ElvavoPresence.Type.unavailable);

		for (String bareJid : presenceMap.keySet()) {
			Map<String, ElvavoPresence> presences = presenceMap.get(bareJid);
			if (presences != null) {
				for (String resource : presences.keySet()) {
					// The JID is parsed again for each resource, so the resource set here never
					// carries over to the next iteration.
					ElvavoJid elvavoJid = ElvavoJid.parse(bareJid);
					elvavoJid.setResource(resource);
					presence.setFrom(elvavoJid.toString());

					// Each replayed presence goes through the roster manager's error-packet path,
					// under the presence's own packet id.
					connection.getRosterManager().onErrorPacket(presence.getPacketId(), presence);
				}
			}
		}
	}

	@Override
	public boolean isOnline() {
		// Online here means the social roster is enabled and a non-empty Facebook id is stored; a
		// null or empty id gives false.
		boolean result = socialRosterEnabled && !TextUtils.isEmpty(ElvavoDatabase.FacebookSettings.facebookId.get());

		return result;
	}

	@Override
	public void addRosterListener(RosterListener listener) {
		// A null listener is ignored, and a listener equal to one already held is not added twice;
		// cleared references are not pruned here.
		if (listener == null) {
			return;
		}
		// Now just make sure we don't have a dup
		for (WeakReference<RosterListener> listenerReference : listeners) {
			if (listener.equals(listenerReference.get())) {
				return;
			}
		}

		listeners.add(new WeakReference<RosterListener>(listener));
	}

	@Override
	public void removeRosterListener(RosterListener listener) {
		if (listener == null) {
			return;
		}

		// Collects every cleared reference met before the match, plus the first live reference
		// equal to the listener. The loop stops at that match, and the references are removed only
		// after iterating.
		Set<WeakReference<RosterListener>> weekReferencesToBeRemoved = Sets.newHashSet();
		for (WeakReference<RosterListener> listenerReference : listeners) {
			if (listenerReference.get() == null) {
				weekReferencesToBeRemoved.add(listenerReference);
				continue;
			}
			if (listener.equals(listenerReference.get())) {
				weekReferencesToBeRemoved.add(listenerReference);
				break;
			}
		}

		for (WeakReference<RosterListener> listenerReference : weekReferencesToBeRemoved) {
			listeners.remove(listenerReference);
		}
	}

	@Override
	public void disconnect() {
		// Starts a native roster sync on the connection's current channel; the resulting code is
		// not returned.
		final ElvavoChannel channel = connection.getChannel();

		syncNativeRoster(channel);
	}

	/**
	 * Returns NO_ERROR once the query is sent, and otherwise an error code that listeners have
	 * already received. Being synchronized with syncSocialRoster on this instance, a native sync
	 * and a social sync never prepare their queries at the same time.
	 */
	private synchronized int syncNativeRoster(@Nullable final ElvavoChannel channel) {

		int ret = ElvavoError.UNKNOWN.code();
		// A null or disconnected channel fails fast with NOT_CONNECTED_SERVER. This happens
		// outside the try, so listeners are told only once.
		if (channel == null || !channel.isConnected()) {
			ElvavoLog.error(LOG_TAG, "Connection is not valid! Roster abort!");
			ret = ElvavoError.NOT_CONNECTED_SERVER.code();
			notifyFailureCode(ElvavoRosterSource.NATIVE, ret);
			return ret;
		}

		ElvavoChannel channelMonitor = channel;
		// The connection listener is added on every attempt, before the query goes out.
		channelMonitor.addChannelListener(connectionListener);
		ElvavoLog.info(LOG_TAG, "connection listener is ready");

		ElvavoLog.info(LOG_TAG, "roster packet listener is ready");

		// ret starts as UNKNOWN, so if sendIQ throws, finally reports UNKNOWN before the exception
		// leaves the method.
		try {
			// Sets syncing before sending, so a failure code reported by finally clears it again.
			notifyStarted(ElvavoRosterSource.NATIVE);

			RosterQuery roster = new RosterQuery();
			// rosterVersion is default to zero (String "0")
			roster.setVersion(ElvavoDatabase.ContactSyncSettings.rosterVersion.get());

			// Replies go to a ConnectionCallback tagged NATIVE; ret is the code that sendIQ
			// returns.
			ret = channel.sendIQ(roster, new ConnectionCallback(
					ElvavoRosterSource.NATIVE, roster));
		} finally {
			// Any code other than NO_ERROR is reported as a failure, whether or not an exception
			// occurred.
			if (ret != ElvavoError.NO_ERROR.code()) {
				notifyFailureCode(ElvavoRosterSource.NATIVE, ret);
			}
		}

		return ret;
	}

	@Override
	public void connectTo(String source) {
		// Starts a social roster sync for the named source; any exception is logged, and the
		// result code is dropped.
		try {
			ElvavoLog.debug(LOG_TAG, "start social roster " + source);
			syncSocialRoster(connection.getChannel(), source);
		} catch (Exception e) {
			ElvavoLog.error("ElvavoConnect", e.getMessage(), e);
		}
	}

	/**
	 * Same flow as syncNativeRoster, but it also requires a stored Facebook id and builds a
	 * SocialRosterIQ.
	 */
	private synchronized int syncSocialRoster(@Nullable final ElvavoChannel channel, String source) {

		int ret = ElvavoError.UNKNOWN.code();
		if (channel == null || !channel.isConnected()) {
			ElvavoLog.error(LOG_TAG, "Connection is not valid! Social roster abort!");
			ret = ElvavoError.NOT_CONNECTED_SERVER.code();
			notifyFailureCode(ElvavoRosterSource.SOCIAL, ret);
			return ret;
		}

		// With no stored Facebook id there is no social id to query, so the sync fails with
		// ILLEGAL_STATE before anything is sent.
		if (Strings.isNullOrEmpty(ElvavoDatabase.FacebookSettings.facebookId.get())) {
			ElvavoLog.error("No social id to start social roster");
			ret = ElvavoError.ILLEGAL_STATE.code();
			notifyFailureCode(ElvavoRosterSource.SOCIAL, ret);
			return ret;
		}

		try {
			notifyStarted(ElvavoRosterSource.SOCIAL);

			ElvavoChannel channelMonitor = channel;
			channelMonitor.addChannelListener(connectionListener);
			ElvavoLog.info(LOG_TAG, "connection listener is ready");

			ElvavoLog.info(LOG_TAG, "roster packet listener is ready");

			// A null source throws NullPointerException here; finally reports UNKNOWN and
			// connectTo logs it. Matching ignores case, so "Facebook" selects the branch below.
			source = source.toLowerCase();
			RosterQuery roster = new SocialRosterIQ();
			// Only "facebook" sets the network, social id, offset, limit and user type; any other
			// source sends the SocialRosterIQ with those fields as constructed.
			if ("facebook".equals(source)) {
				roster.socialNetworkType = SocialNetworkType.FACEBOOK;
				roster.socialId = ElvavoDatabase.FacebookSettings.facebookId.get();
				roster.setOffset(1000);
				roster.setLimit(1);
				roster.socialUserType = SocialUserType.APPLICATION_USER;
			}

			// Replies go to a ConnectionCallback tagged SOCIAL.
			ret = channel.sendIQ(roster, new ConnectionCallback(
					ElvavoRosterSource.SOCIAL, roster));
		} finally {
			if (ret != ElvavoError.NO_ERROR.code()) {
				notifyFailureCode(ElvavoRosterSource.SOCIAL, ret);
			}
		}

		return ret;
	}

	/**
	 * Clears syncing and hands listeners a version string through onRosterSourceUpdated.
	 * StoreItemsTask uses it both when it skips a packet and after it stores one, and
	 * ConnectionCallback uses it for replies that are not rosters.
	 */
	private void notifyFailureMessage(final ElvavoRosterSource source, final String errorMessage) {

		syncing = false;

		for (RosterListener listener : getListeners()) {
			listener.onRosterSourceUpdated(source, errorMessage);
		}
	}

	/**
	 * Clears syncing and passes the code to onRosterSourceCountChanged. It is used for failed
	 * sends and for every reply reaching ConnectionCallback.onPacketReceived.
	 */
	private void notifyFailureCode(final ElvavoRosterSource source, final int errorCode) {

		syncing = false;

		for (RosterListener listener : getListeners()) {
			listener.onRosterSourceCountChanged(source, errorCode);
		}
	}

	/**
	 * Marks a sync as running and tells each live listener which source started.
	 */
	private void notifyStarted(final ElvavoRosterSource source) {

		syncing = true;

		for (RosterListener listener : getListeners()) {
			listener.onRosterSourceChanged(source);
		}
	}

	/**
	 * Stores one roster packet; PacketListener submits it to ServiceExecutor.
	 */
	private class StoreItemsTask implements Runnable {

		private final RosterQuery packet;

		public StoreItemsTask(RosterQuery roster) {
			this.packet = roster;
		}

		@Override
		public void run() {
			ElvavoLog.debug(LOG_TAG, "StoreItemsTask");

			ElvavoPacketType type = packet.getPacketType();

			String errorMessage;
			String newVersionCode;
			final ElvavoRosterSource source;
			// Read once before anything changes, so the version comparison and the reported
			// fallback both use the version from before this packet.
			String rosterVersionSaved = ElvavoDatabase.ContactSyncSettings.rosterVersion.get();

			// The packet's source string decides the branch: "social" in any case selects SOCIAL,
			// and anything else, null included, selects NATIVE.
			if ("social".equalsIgnoreCase(packet.getSource())) {

				source = ElvavoRosterSource.SOCIAL;

				// Social packets carry no version; newVersionCode stays null, so later steps fall
				// back to the saved native version.
				errorMessage = rosterVersionSaved;
				newVersionCode = null;

				// Ignore this packet if social roster is forbidden
				if (!socialRosterEnabled) {
					ElvavoLog.info(LOG_TAG,
							"Social Roster is disabled. Ignore this packet");
					notifyFailureMessage(source, errorMessage);
					return;
				}
			}
			else {
				source = ElvavoRosterSource.NATIVE;
				// Record the new roster version if provided
				newVersionCode = packet.getVersion();
				// Native versions are checked against the saved one. With "5" saved, a packet at
				// "5" is skipped and one at "6" goes on; an empty version goes on only for a SET
				// packet, which keeps its null or empty value.
				if (TextUtils.isEmpty(newVersionCode)) {
					ElvavoLog.info(LOG_TAG, "Roster Version is null");

					// A packet with both null version and user contact items
					// could be an add friend packet which also needs to be
					// saved
					if (ElvavoPacketType.SET.equals(type)) {
						ElvavoLog.info(LOG_TAG,
								"Add friend packet or profile update.");
						errorMessage = rosterVersionSaved;
					} else {
						ElvavoLog.info(LOG_TAG, "Ignore this packet");
						errorMessage = rosterVersionSaved;
						// Just don't process the packet
						notifyFailureMessage(source, errorMessage);
						return;
					}
				}
				// Ignore this packet if server version and client is the same
				else if (newVersionCode.equals(rosterVersionSaved)) {
					ElvavoLog.info(LOG_TAG,
							"Roster Version is the same:" + newVersionCode);
					// Just don't process the packet
					errorMessage = rosterVersionSaved;
					notifyFailureMessage(source, errorMessage);
					return;
				}
			}
			// Only a RESULT packet clears a table first. A native one with a version deletes all
			// users, and a social one deletes all social contacts, so the items below replace
			// them, while SET packets add to what is stored.
			if (ElvavoPacketType.RESULT.equals(type)) {
				if ("native".equalsIgnoreCase(packet.source)
						&& newVersionCode != null) {
					DatabaseFactory.ElvavoUserQueries.deleteUsers();
				} else if ("social".equalsIgnoreCase(packet.source)) {
					DatabaseFactory.SocialContactQueries.deleteSocialContacts();
				}
			}

			ElvavoLog.debug(LOG_TAG, "Roster Version:" + newVersionCode);
			ElvavoLog.debug(LOG_TAG, "Roster Saved Version:" + rosterVersionSaved);

			// The current user's JID, used to pick out their own item.
			String jid = ElvavoDatabase.UserSettings.currentUser.get();
			// Collects the records written during the loop; saveAll(true) stores them after
			// applyBatch.
			RecordManager recordManager = new RecordManager();

			// reset before the loop and applyBatch after it bracket the roster entries made for
			// this packet.
			rosterStore.reset();
			for (ElvavoRosterItem item : packet.getItems()) {

				// For the current user's own item, statusText is written to the status setting.
				if (item.jid != null && item.jid.equals(jid)) {
					ElvavoLog.debug(LOG_TAG, "Restored user status from ElvavoRosterImpl -- " + item.statusText);
					ElvavoDatabase.UserSettings.status.set(item.statusText);
				}

				if (item.subscriptionType != null) {
					// Items carrying a subscription skip the profile extension below
					switch (item.subscriptionType) {
						// none, from and remove drop the entry; both and to add or update it; any
						// other subscription value skips the item entirely.
						case none:
						case from:
						case remove:
							rosterStore.removeEntry(item, recordManager);
							continue;
						case both:
						case to:
							String version;
							// A versionless packet stores items under the saved version; for
							// example, a SET with no version while "5" is saved stores its items
							// under "5".
							if (newVersionCode == null) {
								version = ElvavoDatabase.ContactSyncSettings.rosterVersion.get();
							} else {
								version = newVersionCode;
							}

							// Routing uses each item's own source, not the packet's.
							if (ElvavoRosterSource.SOCIAL.equals(item.source)) {
								rosterStore.addSocialEntry(item, version, recordManager);
							}
							else {
								rosterStore.addEntry(item, version, recordManager);
							}
							continue;
						default:
							continue;
					}
				}
				// Only items without a subscription reach here; their profile is written under the
				// packet's sender, in the item's order.
				if (item.elvavoProfile != null) {
					UserProfile userProfile = item.elvavoProfile.getProfile();
					if (userProfile != null) {
						DatabaseFactory.UserProfileQueries.updateUserProfile(packet.getFrom(), userProfile, recordManager, item.order);
					}
				}

			}
			// Roster entries are applied before the collected records are saved.
			rosterStore.applyBatch();
			recordManager.saveAll(true);

			// Native packets save their new version, and social ones record the sync time in
			// milliseconds. An IllegalArgumentException from either setter is logged, and
			// listeners are still notified.
			try {
				if (source == ElvavoRosterSource.NATIVE) {
					// A versionless native SET leaves the saved version unchanged.
					if (newVersionCode != null) {
						ElvavoDatabase.ContactSyncSettings.rosterVersion.set(newVersionCode);
					} else {
						ElvavoLog.error("Native roster without newVersionCode!!!");
					}
				}
				else {
					ElvavoDatabase.FacebookSettings.facebookSyncTime.set(System.currentTimeMillis());
				}

			} catch (IllegalArgumentException e) {
				ElvavoLog.error("ElvavoConnect", e.getMessage(), e);
			}

			// Listeners get the new version, or the saved one when the packet had none; for
			// example, after storing version "6" they receive "6".
			notifyFailureMessage(source, newVersionCode == null ? rosterVersionSaved : newVersionCode);
		}
	}

	public class PacketListener implements org.jivesoftware.smack.PacketListener {

		private PacketListener() {
		}

		/**
		 * Roster packets are submitted to ServiceExecutor rather than stored here; block packets
		 * are written directly, and other packet types are ignored.
		 */
		@Override
		public void processPacket(org.jivesoftware.smack.packet.Packet packet) {
			if (packet instanceof RosterQuery) {
				RosterQuery roster = (RosterQuery) packet;
				ServiceExecutor.submit(new StoreItemsTask(roster));
			} else if (packet instanceof ElvavoBlockIQ) {
				ElvavoBlockIQ blockIQ = (ElvavoBlockIQ) packet;
				switch (blockIQ.getBlockType()) {
					// blocklist marks the list as synced and falls through to block, so both kinds
					// store every listed JID as a blocked user in one saveAll.
					case blocklist:
						ElvavoDatabase.UserSettings.blockedSynced.set(true);
					case block:
		
						RecordManager recordManager = new RecordManager();
						for (String blockedJid : blockIQ.getBlockedJids()) {
							BlockedUserTable blockedUser = DatabaseFactory.createBlockedUser();
							blockedUser.setJid(blockedJid);
							recordManager.track(blockedUser);
						}
						recordManager.saveAll();
						break;
					// unblock removes each listed JID one at a time, then falls into default.
					case unblock:
						for (String unblockedJid : blockIQ.getBlockedJids())
							DatabaseFactory.BlockedUserQueries.unblockUser(unblockedJid);
					default:
						break;
				}
			}
		}
	}

	/**
	 * A per-query callback that ties a reply to the source and query that produced it.
	 */
	private class ConnectionCallback implements com.elvavo.connect.object.PacketListener {

		private final ElvavoRosterSource source;
		private final RosterQuery query;

		public ConnectionCallback(ElvavoRosterSource source, RosterQuery query) {
			this.source = source;
			this.query = query;
		}

		@Override
		public void onPacketFrom(String from, ElvavoBaseIQ packet) {
			// A reply that is not a roster ends the sync and reports the query's own version; a
			// roster reply does nothing here.
			if (!(packet instanceof RosterQuery)) {
				notifyFailureMessage(source, query.version);
			}
		}

		@Override
		public void onPacketReceived(final ElvavoBaseIQ packet) {
			// The code is UNKNOWN unless the packet carries an error, in which case that error's
			// code is used.
			int errorCode = ElvavoError.UNKNOWN.code();
			ElvavoPacketError error = packet.getPacketError();
			if (error != null) {
				errorCode = error.getCode();

				// A denied Facebook application or an unknown social identity deletes the stored
				// social contacts and clears the Facebook settings.
				if (ElvavoError.FACEBOOK_APPLICATION_DENIED.code() == errorCode
						|| ElvavoError.UNKNOWN_SOCIAL_IDENTITY.code() == errorCode) {
					DatabaseFactory.SocialContactQueries.deleteSocialContacts();

					ElvavoDatabase.FacebookSettings.clearFacebookSettings();
				}
			}

			// Every reply reaching here ends the sync and is reported to listeners as a code, with
			// or without an error.
			notifyFailureCode(source, errorCode);
		}
	}

}
