/*
 * Receives the result of a store request: the typed response, or the error packet.
 */
package com.elvavo.store;

import com.elvavo.channel.packet.ElvavoBaseIQ;
import com.elvavo.channel.packet.store.StoreResponse;

interface StoreCallback<T extends StoreResponse> {
    void onSuccess(T result);
    void onFailure(ElvavoBaseIQ errorResult);
}
