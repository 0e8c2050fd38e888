/*
 * Store response for a bulk apply, holding a set of ServerApplying values bound under the Jackson
 * type name BulkApplyResponse; toString shows the inherited request id with the set.
 */
package com.elvavo.channel.packet.store;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.common.base.MoreObjects;
import com.elvavo.channel.packet.store.dto.ServerApplying;

import java.util.Set;

@JsonTypeName("BulkApplyResponse")
public class BulkApplyResponse extends StoreResponse {

    private static final long serialVersionUID = 8200148931274071687L;

    /**
     * Null until Jackson or setApplyings fills it; the getter returns the stored set itself.
     */
    protected Set<ServerApplying> applyings;

    public Set<ServerApplying> getApplyings() {
        return applyings;
    }

    public void setApplyings(Set<ServerApplying> applyings) {
        this.applyings = applyings;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("requestId", requestId)
                .add("applyings", applyings)
                .toString();
    }
}
