/*
 * Adds two listener collections to the packet-listener registry: a static set of event listeners
 * shared by every channel and a per-instance list of connection listeners. Both are copy-on-write,
 * so iteration works on a snapshot while other threads add or remove. Subclasses supply the
 * configuration.
 */
package com.elvavo.channel;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

abstract class ChannelMonitor extends ListenerRegistry{

    private final static Set<ChannelEventListener> globalListeners = new CopyOnWriteArraySet<ChannelEventListener>();

    private final Collection<ChannelListener> channelListeners = new CopyOnWriteArrayList<ChannelListener>();

    public static Collection<ChannelEventListener> getGlobalListeners(){
        // Callers get a read-only view; adding and removing go through the static methods.
        return Collections.unmodifiableCollection(globalListeners);
    }

    public static void addGlobalListener(ChannelEventListener listener){
        if(!globalListeners.contains(listener)){
            globalListeners.add(listener);
        }
    }

    public static void removeGlobalListener(ChannelEventListener listener){
        globalListeners.remove(listener);
    }

    public void addChannelListener(ChannelListener listener){
        // Null and repeated listeners are ignored.
        if(listener != null && !channelListeners.contains(listener)){
            channelListeners.add(listener);
        }
    }

    public Collection<ChannelListener> getChannelListeners(){
        // Returns the live list, not a copy, so callers can change it directly.
        return channelListeners;
    }

    public abstract ChannelConfiguration getConfiguration();



}
