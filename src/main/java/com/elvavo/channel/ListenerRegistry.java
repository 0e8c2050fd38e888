/*
 * Keeps packet listeners keyed by the listener object, each wrapped together with its filter in a
 * ListenerWrapper. addListener fills the listeners map, which XmppChannel walks for every incoming
 * packet; clearListeners empties both maps. Both maps are concurrent, so they can be read while
 * other threads change them.
 */
package com.elvavo.channel;

import com.google.common.base.Preconditions;
import com.elvavo.ElvavoLog;
import com.elvavo.channel.packet.filter.PacketFilter;
import com.elvavo.connect.object.ErrorPacketListener;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

abstract class ListenerRegistry {

    protected final Map<ErrorPacketListener, ListenerWrapper> requestListeners = new ConcurrentHashMap<ErrorPacketListener, ListenerWrapper>();
    protected final Map<ErrorPacketListener, ListenerWrapper> listeners = new ConcurrentHashMap<ErrorPacketListener, ListenerWrapper>();

    private void putListener(ErrorPacketListener packetListener, PacketFilter packetFilter, Map<ErrorPacketListener, ListenerWrapper> listeners) {

        // A null listener throws NullPointerException before anything is stored.
        Preconditions.checkNotNull(packetListener, "listener cannot be null");

        if (listeners == null) {
            return;
        }

        // A listener that is already present keeps its first filter; adding it again with another
        // filter is only logged.
        if (listeners.containsKey(packetListener)) {
            ElvavoLog.debug("Channel", "listener already existed:" + packetListener.toString());
        } else {
            listeners.put(packetListener, new ListenerWrapper(packetListener, packetFilter));
        }
    }

    public void clearListeners(){
        requestListeners.clear();
        listeners.clear();
    }

    public void addListener(ErrorPacketListener packetListener, PacketFilter packetFilter) {
        putListener(packetListener, packetFilter, listeners);
    }

    public Map<ErrorPacketListener, ListenerWrapper> getListeners() {
        return listeners;
    }


 }
