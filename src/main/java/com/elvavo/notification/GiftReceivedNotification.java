/*
 * Gift-received notification that also supplies applying data by parsing the bundle's "applying"
 * string as JSON into a ServerApplying.
 */
package com.elvavo.notification;

import com.elvavo.ElvavoLog;
import com.elvavo.channel.packet.store.ApplyingHolder;
import com.elvavo.channel.packet.store.dto.ServerApplying;
import com.elvavo.json.JsonMapper;

import javax.annotation.Nullable;

public class GiftReceivedNotification extends GiftNotification implements ApplyingHolder {

    @Nullable
    @Override
    public ServerApplying getApplying() {
        String json = getString("applying");
        // Parses again on every call; a missing key or any parse error gives null.
        if (json != null) {
            try {
                return JsonMapper.getMapper().readValue(json, ServerApplying.class);
            } catch (Exception e) {
                ElvavoLog.error("Get notification applying failed!", e);
            }
        }
        return null;
    }
}
