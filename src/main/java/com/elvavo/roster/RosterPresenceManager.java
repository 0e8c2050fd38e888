/*
 * Keeps presence and last-seen state for contacts in two Guava caches and answers last-seen
 * queries from them or from the server. The presence cache is keyed by normalized jid and never
 * expires; setPresence and setPresenceFromPacket write it and isOnline reads it. The last-seen
 * cache is keyed by the jid as passed, and each entry lasts 30 minutes after it is written.
 * getLastSeen checks both caches and otherwise sends a last-activity IQ, filling the caches from
 * the reply. Every state it reports passes through FilteredLastSeenCallback.
 */
package com.elvavo.roster;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Sets;
import com.elvavo.ElvavoLog;
import com.elvavo.channel.ElvavoChannel;
import com.elvavo.channel.packet.ElvavoBaseIQ;
import com.elvavo.channel.packet.ElvavoPresence;
import com.elvavo.connect.ElvavoPresenceManager;
import com.elvavo.connect.ElvavoPresenceManager.LastSeenCallback.LastSeenState;
import com.elvavo.connect.impl.ElvavoConnectImpl;
import com.elvavo.connect.impl.ElvavoConnectMassMarketImpl;
import com.elvavo.connect.callback.PresenceListener;
import com.elvavo.connect.object.PacketListener;
import com.elvavo.lastactivity.LastActivityRequest;
import com.elvavo.lastactivity.LastActivityResponse;
import com.elvavo.type.ElvavoError;
import com.elvavo.utils.ElvavoStringUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

public class RosterPresenceManager implements ElvavoPresenceManager {

    /**
     * A mutable holder whose type is normally an ElvavoPresence.Type name, or whatever string
     * setPresence was given.
     */
    public static class CachedPresence {
        String status;
        String type;
    }

    /**
     * With LAST_SEEN_HIDDEN set, a LAST_SEEN result is passed on as NEVER_SEEN, with the date
     * unchanged. The preference is read on every call, and other states pass through as they are.
     */
    private static class FilteredLastSeenCallback implements LastSeenCallback {

        private final LastSeenCallback delegate;

        private FilteredLastSeenCallback(@Nonnull LastSeenCallback callback) {
            this.delegate = callback;
        }

        @Override
        public void onLastSeen(Date lastSeen, LastSeenState lastSeenState) {
            switch (lastSeenState) {
            case LAST_SEEN:
                if (ElvavoConnectMassMarketImpl.ClientPreference.LAST_SEEN_HIDDEN.isExcluded()) {
                	lastSeenState = LastSeenState.NEVER_SEEN;
                }
                break;
            default:
                ;
            }
            delegate.onLastSeen(lastSeen, lastSeenState);
        }
    }

    private final Set<PresenceListener> listeners = Sets.newHashSet();

    private Cache<String, CachedPresence> presenceCache = CacheBuilder.newBuilder().build();
    /**
     * A cached LAST_SEEN date is reused for at most 30 minutes after it is written, after which
     * getLastSeen asks the server again.
     */
    private Cache<String, Date> lastSeenCache = CacheBuilder.newBuilder().expireAfterWrite(30L, TimeUnit.MINUTES).build();

    private ElvavoConnectImpl connection = null;

    public RosterPresenceManager(ElvavoConnectImpl connection){
        this.connection = connection;
    }

    @Override
    public void clearCaches() {
        presenceCache.invalidateAll();
        lastSeenCache.invalidateAll();
    }


    public void setPresence(String jid, String status, String type) {

        String key = ElvavoStringUtils.normalizeJid(jid);

        // An existing entry is changed in place and put back, which refreshes it in the cache.
        CachedPresence presence = presenceCache.getIfPresent(key);
        if(presence == null){

            presence = new CachedPresence();
        }

        presence.status = status;
        presence.type = type;

        presenceCache.put(key, presence);

        // When the contact is online, its stored last-seen date is dropped so getLastSeen cannot
        // report a stale one.
        if (isOnline(key)) {
            lastSeenCache.invalidate(jid);
        }
    }

    public void setPresenceFromPacket(String jid, ElvavoPresence packet) {

        String key = ElvavoStringUtils.normalizeJid(jid);

        CachedPresence presence = presenceCache.getIfPresent(key);
        if(presence == null){

            presence = new CachedPresence();
        }

        presence.status = packet.getStatus();
        // The enum name, e.g. available, is the value that isOnline compares against.
        presence.type = packet.getType().name();

        presenceCache.put(key, presence);

        if (isOnline(key)) {
            lastSeenCache.invalidate(jid);
        }
    }

    public void invalidatePresence(String jid){

        jid = ElvavoStringUtils.normalizeJid(jid);
        presenceCache.invalidate(jid);
    }

    /**
     * @param jid jid
     * @return true if online
     */
    @Override
    public boolean isOnline(String jid) {

        jid = ElvavoStringUtils.normalizeJid(jid);

        CachedPresence presence = presenceCache.getIfPresent(jid);
        // Only a cached type of exactly available counts; a missing entry or a type such as
        // unavailable or error gives false.
        return presence != null && ElvavoPresence.Type.available.name().equals(presence.type);
    }

    /**
     * Retrieves the last seen state of specified user.
     *
     * @param jid
     *            The user's JId for querying.
     * @param callback
     *            Callback to handle the last seen date.
     * @param useCache
     *            is true : try to get from cache if presented, {@link LastSeenState} is then
     *            ONLINE or LAST_SEEN
     *            is false : get last seen from server
     * @return Error code.
     */

    @Override
    public int getLastSeen(@Nonnull final String jid, @Nonnull LastSeenCallback callback,boolean useCache) {

        // Wrapped once so that cache hits and server replies are filtered the same way.
        final FilteredLastSeenCallback filtered = new FilteredLastSeenCallback(callback);

        if (useCache) {

            // An online contact is reported with the current time as its date.
            if (isOnline(jid)) {
                filtered.onLastSeen(new Date(), LastSeenState.ONLINE);
                return ElvavoError.NO_ERROR.code();
            }

            Date lastSeenDate = lastSeenCache.getIfPresent(jid);
            if (lastSeenDate != null) {
                filtered.onLastSeen(lastSeenDate, LastSeenState.LAST_SEEN);
                return ElvavoError.NO_ERROR.code();
            }
        }

        LastActivityRequest iq = new LastActivityRequest();
        iq.setTo(jid);

        ElvavoChannel channel = connection.getChannel();
        // Without a channel the error code is returned and the callback is never called.
        if (channel == null) {
            ElvavoLog.error("ElvavoChannel is lost!");
            return ElvavoError.NOT_CONNECTED_SERVER.code();
        } else {
            // Returns the code from sendIQ; the callback runs later from the listener below.
            return channel.sendIQ(iq, new PacketListener() {

                @Override
                public void onPacketFrom(String from, ElvavoBaseIQ packet) {
                    try {
                        // A reply of any other type throws ClassCastException, which the catch
                        // logs, and the callback is then not called.
                        LastActivityResponse lastActivityResponse = (LastActivityResponse) packet;
                        LastSeenState status = LastSeenState.LAST_SEEN;

                        long currentTime = System.currentTimeMillis();
                        // Computed before the checks below: 90 seconds at time T gives T minus
                        // 90000 ms, and -1 gives T plus 1000 ms, a date that is still passed along
                        // with NEVER_SEEN.
                        Date lastSeen = new Date(currentTime - lastActivityResponse.getSeconds() * 1000L);

                        if (lastActivityResponse.getSeconds() == -1) {

                            status = LastSeenState.NEVER_SEEN;
                        } else if (lastActivityResponse.getSeconds() == 0) {

                            status = LastSeenState.ONLINE;
                            // Marks the contact available with status text ONLINE, so a later
                            // cached lookup reports ONLINE without asking the server.
                            setPresence(jid,status.name(),ElvavoPresence.Type.available.name());
                            lastSeenCache.invalidate(jid);
                        } else {

                            // Any other value, including negatives other than -1, is cached as a
                            // last-seen date.
                            lastSeenCache.put(jid, lastSeen);
                        }
                        filtered.onLastSeen(lastSeen, status);
                    } catch (Exception ex) {
                        ElvavoLog.error("ElvavoConnect", ex.getMessage(), ex);
                    }
                }

                @Override
                public void onPacketReceived(ElvavoBaseIQ packet) {
                    // Reports ERROR with a null date and caches nothing.
                    filtered.onLastSeen(null, LastSeenState.ERROR);
                }
            });

        }

    }

    public void addListener(@Nonnull PresenceListener listener) {
        listeners.add(listener);
    }

    /**
     * @return unmodifiable collection
     */
    public Collection<PresenceListener> getListeners() {
        // A read-only view of the live set, so listeners added later show through it.
        return Collections.unmodifiableCollection(listeners);
    }
}
