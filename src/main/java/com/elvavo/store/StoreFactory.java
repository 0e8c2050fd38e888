/*
 * Maps a StoreType to a StoreService; GooglePlay gets a service built with that constant's public
 * key, and any other case returns null.
 */
package com.elvavo.store;

import android.content.Context;

import com.elvavo.store.utils.StoreService;
import com.elvavo.store.utils.googleplay.GooglePlayStoreService;

class StoreFactory {

    public static StoreService createStore(StoreType type, Context context) {
        StoreService store = null;

        switch (type) {
            case GooglePlay:
                store = new GooglePlayStoreService(context, StoreType.GooglePlay.getPublicKey());
                break;
            default:
                break;
        }

        return store;
    }
}
