/*
 * Only its JsonTypeName, BulkApplyRequest, sets its JSON apart from the other store requests that
 * add no fields.
 */
package com.elvavo.channel.packet.store;

import com.fasterxml.jackson.annotation.JsonTypeName;

/**
 * Named in StoreRequest's subtypes; this client sends none. It carries only the common request fields.
 */
@JsonTypeName("BulkApplyRequest")
public class BulkApplyRequest extends StoreRequest {

    private static final long serialVersionUID = 7040089150731204662L;
}
