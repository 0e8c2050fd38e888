/*
 * Lets code read an applying, possibly null, from any type that can hold one.
 */
package com.elvavo.channel.packet.store;

import com.elvavo.channel.packet.store.dto.ServerApplying;

import javax.annotation.Nullable;

public interface ApplyingHolder {

    @Nullable
    ServerApplying getApplying();
}
