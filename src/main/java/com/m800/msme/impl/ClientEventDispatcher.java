/*
 * Fans out native client events to registered application delegates. A single instance is created
 * eagerly and extends MSMEClientDelegate so it can receive native client callbacks. Each callback
 * walks the weakly held delegate map and skips collected entries. For every live delegate it wraps
 * the native client, and for incoming calls the native call, through
 * M800ClientImpl.getOrCreateClient and M800CallImpl.getCall, then invokes the matching delegate
 * method. An exception from one delegate is logged and does not stop delivery to the rest, and the
 * map is concurrent so registration can run alongside dispatch.
 */
package com.m800.msme.impl;

import com.m800.msme.api.Log;
import com.m800.msme.api.M800ClientDelegate;
import com.m800.msme.jni.MSMECall;
import com.m800.msme.jni.MSMECallRef;
import com.m800.msme.jni.MSMEClient;
import com.m800.msme.jni.MSMEClientDelegate;
import com.m800.msme.jni.MSMEClientRef;
import com.m800.msme.jni.StringMap;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ClientEventDispatcher extends MSMEClientDelegate {

    private static final String TAG = "M800ClientEventCenter";

    /**
     * Eager singleton with a private constructor, so getInstance is the only way in and every
     * registration shares one delegate map.
     */
    private static ClientEventDispatcher instance = new ClientEventDispatcher();
    /**
     * Delegates are held weakly and keyed by their hash code as a string, with a numbered suffix
     * when that key is held by another delegate. Callers must keep a strong reference, or events
     * stop arriving without notice. Collected entries are skipped during dispatch and are only
     * overwritten by a later registration. Registration may change while an event is being
     * dispatched, and iteration may or may not see that change.
     */
    private Map<String, WeakReference<M800ClientDelegate>> delegates = new ConcurrentHashMap<String, WeakReference<M800ClientDelegate>>();

    public static ClientEventDispatcher getInstance() {
        return instance;
    }

    private ClientEventDispatcher() {}

    /**
     * Null is rejected. Adding the same delegate again only logs a warning; a different delegate
     * with the same hash code is stored under a suffixed key. result feeds only the exit log.
     */
    public void addClientDelegate(M800ClientDelegate delegate) {
        Log.d(TAG, "addClientDeleate()");
        int result = 0;
        do {
            if (delegate == null) {
                result =- 1;
                Log.e(TAG, "Error: cannot add null delegate.");
                break;
            }
            // Keys are probed in order. Example: for a delegate whose hash code is 42, the probes
            // are "42", "42#1", "42#2" and so on.
            String dKey = String.valueOf(delegate.hashCode());
            String key = dKey;
            String freeKey = null;
            WeakReference<M800ClientDelegate> existing;
            // The loop stops at the first key that is unused or already holds this same delegate.
            // On the way it remembers the first key whose referent was collected, so that slot can
            // be reused instead of lengthening the suffix chain.
            for (int n = 1; (existing = delegates.get(key)) != null && existing.get() != delegate; n++) {
                if (freeKey == null && existing.get() == null) {
                    freeKey = key;
                }
                key = dKey + "#" + n;
            }
            // existing is non-null here only when the loop stopped on an entry whose referent is
            // this delegate, which makes this a duplicate registration.
            if (existing != null) {
                Log.w(TAG, "Warning: already had this delegate:" + delegate);
                result = 1;
                break;
            }
            // A collected slot found earlier is preferred. Otherwise the unused key where probing
            // stopped is taken.
            delegates.put(freeKey != null ? freeKey : key, new WeakReference<M800ClientDelegate>(delegate));
        } while (false);
        Log.d(TAG, "addClientDelegate()-Exit:" + result);
    }

    /**
     * Null only logs a warning. A full scan is needed because a key mixes the hash code with a
     * suffix and cannot be rebuilt from the delegate alone. Collected entries are left in place,
     * and removal through the values iterator drops the entry being visited.
     */
    public void removeClientDelegate(M800ClientDelegate delegate) {
        do {
            if (delegate == null) {
                Log.w(TAG, "Warning: cannot remove null delegate");
                break;
            }
            // Removal goes by identity, so only entries holding this very delegate are removed.
            Iterator<WeakReference<M800ClientDelegate>> it = delegates.values().iterator();
            while (it.hasNext()) {
                if (it.next().get() == delegate) {
                    it.remove();
                }
            }
        } while (false);
    }

    @Override
    public boolean isNeedToRemove() {
        return false;
    }

    @Override
    public String uniqueKey() {
        return   toString();
    }

    @Override
    public void onClientInitialized(MSMEClientRef clientRef, StringMap info) {
        Log.d(TAG, "onClientInitialized");
        Collection<WeakReference<M800ClientDelegate>> listClientDelegate = delegates.values();
        for (WeakReference<M800ClientDelegate> refDelegate : listClientDelegate) {
            M800ClientDelegate delegate = refDelegate.get();
            if (delegate != null) {
                // lock() runs once per live delegate inside the loop, so nothing is locked when
                // every referent has been collected.
                MSMEClient client = clientRef.lock();
                M800ClientImpl impl = M800ClientImpl.getOrCreateClient(client) ;
                // Catching per delegate keeps one failing delegate from blocking the rest. Only
                // Exception is caught, so an Error still propagates out of the callback.
                try {
                    delegate.onClientInitialized(impl, null);
                } catch (Exception e) {
                    Log.e(TAG, "onClientInitialized() - Cannot execute on delegate:"+delegate);
                }
            }
        }
    }

    @Override
    public void onClientReady(MSMEClientRef clientRef, StringMap info) {
        Log.d(TAG, "onClientReady");
        Collection<WeakReference<M800ClientDelegate>> listClientDelegate = delegates.values();
        for (WeakReference<M800ClientDelegate> refDelegate : listClientDelegate) {
            M800ClientDelegate delegate = refDelegate.get();
            if (delegate != null) {
                MSMEClient client = clientRef.lock();
                M800ClientImpl impl = M800ClientImpl.getOrCreateClient(client);
                try {
                    delegate.onClientReady(impl, null);
                } catch (Exception e) {
                    Log.e(TAG, "onClientReady() - Cannot execute on delegate:"+delegate);
                }
            }
        }
    }

    @Override
    public void onClientNotReady(MSMEClientRef clientRef, int errorCode, StringMap info) {
        Log.d(TAG, "onClientNotReady");
        Collection<WeakReference<M800ClientDelegate>> listClientDelegate = delegates.values();
        for (WeakReference<M800ClientDelegate> refDelegate : listClientDelegate) {
            M800ClientDelegate delegate = refDelegate.get();
            if (delegate != null) {
                MSMEClient client = clientRef.lock();
                M800ClientImpl impl = M800ClientImpl.getOrCreateClient(client);
                try {
                    delegate.onClientNotReady(impl, errorCode, null);
                } catch (Exception e) {
                    Log.e(TAG, "onClientNotReady() - Cannot execute on delegate:"+delegate);
                }
            }
        }
    }

    @Override
    public void onClientRegistered(MSMEClientRef clientRef, StringMap info) {
        Log.d(TAG, "onClientRegistered");
        Collection<WeakReference<M800ClientDelegate>> listClientDelegate = delegates.values();
        for (WeakReference<M800ClientDelegate> refDelegate : listClientDelegate) {
            M800ClientDelegate delegate = refDelegate.get();
            if (delegate != null) {
                MSMEClient client = clientRef.lock();
                M800ClientImpl impl = M800ClientImpl.getOrCreateClient(client);
                try {
                    delegate.onClientRegistered(impl, null);
                } catch (Exception e) {
                    Log.e(TAG, "onClientRegistered() - Cannot execute on delegate:"+delegate);
                }
            }
        }
    }

    @Override
    public void onIncomingCall(MSMEClientRef clientRef, MSMECallRef refCall, StringMap info) {
        Log.d(TAG, "onIncomingCall");
        Collection<WeakReference<M800ClientDelegate>> listClientDelegate = delegates.values();
        for (WeakReference<M800ClientDelegate> refDelegate : listClientDelegate) {
            M800ClientDelegate delegate = refDelegate.get();
            if (delegate != null) {
                MSMEClient client = clientRef.lock();
                MSMECall call = refCall.lock();
                M800ClientImpl cImpl = M800ClientImpl.getOrCreateClient(client);
                // If lock() yields null, getCall falls back to the single cached session or
                // returns null.
                M800CallImpl session = M800CallImpl.getCall(call);
                try {
                    delegate.onIncomingCall(cImpl, session, info);
                } catch (Exception e) {
                    Log.e(TAG, "onIncomingCall() - Cannot execute on delegate:"+delegate);
                }
            }
        }
    }

    @Override
    public void onOodResponse(MSMEClientRef clientRef, long msgId, long resCode, short resContent, boolean isSMS) {
        Log.d(TAG, "onOodResponse");
        Collection<WeakReference<M800ClientDelegate>> listClientDelegate = delegates.values();
        for (WeakReference<M800ClientDelegate> refDelegate : listClientDelegate) {
            M800ClientDelegate delegate = refDelegate.get();
            if (delegate != null) {
                MSMEClient client = clientRef.lock();
                M800ClientImpl cImpl = M800ClientImpl.getOrCreateClient(client);
                try {
                    delegate.onOodResponse(cImpl, msgId, resCode, resContent, isSMS);
                } catch (Exception e) {
                    Log.e(TAG, "onOodResponse() - Cannot execute on delegate:"+delegate);
                }
            }
        }
    }
}
