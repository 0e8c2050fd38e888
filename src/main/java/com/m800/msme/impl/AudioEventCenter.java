/*
 * Keeps one shared registry of audio delegates and passes audio focus changes on to them. Entries
 * are keyed by the string form of each delegate's hashCode and held through weak references.
 * addDelegate and removeDelegate edit a concurrent map, and notifyAudioFocusChange walks its
 * values, skipping delegates that have been garbage collected.
 */
package com.m800.msme.impl;

import com.m800.msme.api.Log;
import com.m800.msme.api.M800AudioDelegate;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AudioEventCenter {

    private static AudioEventCenter instance = new AudioEventCenter();

    /**
     * Gets singleton instance for the AudioEventCenter
     *
     * @return The event center singleton instance
     */
    public static AudioEventCenter getInstance() {
        return instance;
    }

    private Map<String, WeakReference<M800AudioDelegate>> delegates = new ConcurrentHashMap<>();

    private AudioEventCenter() {
    }

    public void addDelegate(M800AudioDelegate delegate) {
        if (delegate == null) {
            Log.e("M800AudioEventCenter", "Error: cannot add null delegate.");
            return;
        }

        // Delegates are keyed by hash code, so two distinct delegates with equal hash codes
        // collide. The second one is only warned about and never stored.
        String dKey = String.valueOf(delegate.hashCode());
        if (delegates.containsKey(dKey)) {
            Log.w("M800AudioEventCenter", "Warning: already had this delegate:" + delegate);
        } else {
            delegates.put(dKey, new WeakReference<M800AudioDelegate>(delegate));
        }
    }

    public void removeDelegate(M800AudioDelegate delegate) {
        if (delegate == null) {
            Log.w("M800AudioEventCenter", "Warning: cannot remove null delegate");
            return;
        }
        // Removal goes by hash key, so it drops whichever delegate holds that key, even if it is
        // another object with the same hash code.
        String dKey = String.valueOf(delegate.hashCode());
        delegates.remove(dKey);
    }

    public void notifyAudioFocusChange(int focusChange) {
        for (WeakReference<M800AudioDelegate> value : delegates.values()) {
            // A collected referent returns null and is skipped, but its entry stays in the map
            // until removeDelegate is called with an object of the same hash.
            M800AudioDelegate delegate = value.get();
            if (delegate != null) {
                delegate.onAudioFocusChange(focusChange);
            }
        }
    }
}
