/*
 * Response to a push token update, echoing one MUMSPushToken on top of the MUMSResponse fields;
 * Jackson binds it as UpdatePushTokenResponse.
 */
package com.elvavo.management.messages;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.common.base.MoreObjects;
import com.elvavo.management.messages.dto.MUMSPushToken;

/**
 * MUMS MUMSUpdatePushTokenResponse
 */
@JsonTypeName("UpdatePushTokenResponse")
public class MUMSUpdatePushTokenResponse extends MUMSResponse {
    
    /**
     * Serial Version UUID
     */
    private static final long serialVersionUID = -7378910936360428929L;
    
    private MUMSPushToken pushTokens;
    
    public MUMSPushToken getPushTokens() {
        return pushTokens;
    }
    
    public void setPushTokens(MUMSPushToken pushTokens) {
        this.pushTokens = pushTokens;
    }

    /**
     * Prints the token and the inherited requestId.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("pushTokens", pushTokens)
                .add("requestId", requestId)
                .toString();
    }
}
