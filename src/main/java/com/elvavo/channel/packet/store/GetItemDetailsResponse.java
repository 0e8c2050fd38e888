/*
 * Store response holding the details of one ServerItem, bound under the Jackson type name
 * GetItemDetailsResponse; toString prints the inherited request id and the item.
 */
package com.elvavo.channel.packet.store;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.common.base.MoreObjects;
import com.elvavo.channel.packet.store.dto.ServerItem;

@JsonTypeName("GetItemDetailsResponse")
public class GetItemDetailsResponse extends StoreResponse {

    private static final long serialVersionUID = -3029384272480487126L;

    /**
     * Stays null when the response JSON has no item property.
     */
    protected ServerItem item;

    public ServerItem getItem() {
        return item;
    }

    public void setItem(ServerItem item) {
        this.item = item;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("requestId", requestId)
                .add("item", item)
                .toString();
    }
}
