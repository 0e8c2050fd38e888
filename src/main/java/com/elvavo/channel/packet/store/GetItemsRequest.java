/*
 * Only its JsonTypeName, GetItemsRequest, sets its JSON apart from the other store requests that
 * add no fields.
 */
package com.elvavo.channel.packet.store;

import com.fasterxml.jackson.annotation.JsonTypeName;

/**
 * Named in StoreRequest's subtypes; this client sends none. It carries only the common request fields.
 */
@JsonTypeName("GetItemsRequest")
public class GetItemsRequest extends StoreRequest {

    private static final long serialVersionUID = -1626516734473210681L;
}
