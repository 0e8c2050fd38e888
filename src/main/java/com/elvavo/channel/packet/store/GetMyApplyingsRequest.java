/*
 * Adds no fields, so what it asks for is fixed only by its type name and the fields it inherits.
 */
package com.elvavo.channel.packet.store;

import com.fasterxml.jackson.annotation.JsonTypeName;

/**
 * Lists the items the user has bought (his applyings). It carries only the common request fields.
 */
@JsonTypeName("GetMyApplyingsRequest")
public class GetMyApplyingsRequest extends StoreRequest {

    private static final long serialVersionUID = -140889314896956931L;
}
