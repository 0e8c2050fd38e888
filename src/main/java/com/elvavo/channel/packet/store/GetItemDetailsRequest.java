/*
 * Only its JsonTypeName, GetItemDetailsRequest, sets its JSON apart from the other store requests
 * that add no fields.
 */
package com.elvavo.channel.packet.store;

import com.fasterxml.jackson.annotation.JsonTypeName;

/**
 * Named in StoreRequest's subtypes; this client sends none. It carries only the common request fields.
 */
@JsonTypeName("GetItemDetailsRequest")
public class GetItemDetailsRequest extends StoreRequest {

    private static final long serialVersionUID = -4790853403373876054L;
}
