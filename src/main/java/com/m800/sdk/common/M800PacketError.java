/*
 * Catalogue of SDK errors, each with a numeric code and a description. Four constants also carry
 * an XMPP condition string, which ErrorMapper compares against incoming packet errors. Codes are
 * not unique: BAD_REQUEST and FORBIDDEN_REQUEST both use 70, so code() alone cannot tell them
 * apart.
 */
package com.m800.sdk.common;

import org.jivesoftware.smack.packet.XMPPError;

public enum M800PacketError {

    NO_ERROR(0, "No Error"),
    UNDEFINED(10, "Error Undefined"),
    INVALID_PARAMETER(20, "Please check if the provided parameters is correct."),
    NETWORK_NOT_AVAILABLE(30, "Please check if the connection is stable."),
    INVALID_REQUEST(40, "The request is invalid"),
    SDK_TIMEOUT(50, "SDK Operation timeout"),
    UNAUTHORIZED_USER(60, "Please check if the user is already sign up."),
    /**
     * Constants declared with a condition are the only ones ErrorMapper's condition search can
     * return.
     */
    BAD_REQUEST(70, "The request is not correct", "bad-request", null),
    FORBIDDEN_REQUEST(70, "The request is forbidden", "forbidden", null),
    INTERNAL_SERVER_ERROR(80, "Internal server error", "internal-server-error", null),
    NOT_CONNECTED_SERVER(90, "Server is disconnected."),
    ITEM_NOT_FOUND(100, "item not found", "item-not-found", null),
    IMAGE_FILE_TOO_LARGE(110, "image file too large"),
    FILE_UPLOAD_FAILURE(120, "upload failure");

    private int code;
    private String description = null;
    private String condition = null;
    private XMPPError.Type xmppErrorType = null;

    /**
     * Leaves condition and XMPP type null, so constants built with this constructor never match in
     * ErrorMapper's condition search.
     */
    private M800PacketError(int aCode, String aDescription) {
        code = aCode;
        description = aDescription;
    }

    private M800PacketError(int aCode, String aDescription, String aCondition, XMPPError.Type aXmppErrorType) {
        code = aCode;
        description = aDescription;
        condition = aCondition;
        xmppErrorType = aXmppErrorType;
    }

    public XMPPError.Type getXmppErrorType() {
        return xmppErrorType;
    }

    public String getCondition() {
        return condition;
    }

    /**
     * ErrorMapper.getErrorDescription falls back to UNDEFINED's value here when a packet has no
     * message.
     */
    public String getDescription() {
        return description;
    }

    public int code() {
        return code;
    }
}
