/*
 * Declares no fields of its own; Jackson tells it apart from other store requests only by its type
 * name.
 */
package com.elvavo.channel.packet.store;

import com.fasterxml.jackson.annotation.JsonTypeName;

/**
 * Named in StoreRequest's subtypes; this client sends none. It carries only the common request fields.
 */
@JsonTypeName("ApplyRequest")
public class ApplyRequest extends StoreRequest {

    private static final long serialVersionUID = 3450439127332514827L;
}
