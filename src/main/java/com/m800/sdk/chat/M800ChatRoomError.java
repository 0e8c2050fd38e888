package com.m800.sdk.chat;

import org.jivesoftware.smack.packet.XMPPError;

/**
 * M800ChatRoomError defines error code that returned by sendXXX APIs of IM800ChatMessageManager.
 *
 * @see IM800ChatMessageManager#sendTextMessage(String, String, M800MessageLocation)
 * @see IM800ChatMessageManager#sendMapLocationMessage(String, M800MessageLocation)
 * @see IM800ChatMessageManager#sendImage(String, File, Bitmap, M800MessageLocation, IM800FileTransferListener)
 * @see IM800ChatMessageManager#sendAudio(String, File, float, M800MessageLocation, IM800FileTransferListener)
 * @see IM800ChatMessageManager#sendVideo(String, File, float, Bitmap, M800MessageLocation, IM800FileTransferListener)
 * @see IM800ChatMessageManager#sendEphemeral(String, Bitmap, int, M800MessageLocation)
 */
public enum M800ChatRoomError {

    /**
     * successful
     */
    NO_ERROR(0, "No Error"),

    /**
     * Non-specific error
     */
    UNDEFINED(10, "Error Undefined"),

    /**
     * Indicate method receives an invalid/unsupported parameter.
     */
    INVALID_PARAMETER(20, "Please check if the provided parameters is correct."),

    /**
     * Network is not available
     */
    NETWORK_NOT_AVAILABLE(30, "Please check if the connection is stable."),

    /**
     * Invalid Request
     */
    INVALID_REQUEST(40, "The request is invalid"),

    /**
     * SDK Timeout.
     */
    SDK_TIMEOUT(50, "SDK Operation timeout"),

    /**
     * Unauthorized User
     */
    UNAUTHORIZED_USER(60, "Please check if the user is already sign up."),

    /**
     * XMPP Error, bad request
     */
    BAD_REQUEST(70, "The request is not correct", "bad-request", null),

    /**
     * XMPP Error, forbidden request
     */
    FORBIDDEN_REQUEST(70, "The request is forbidden", "forbidden", null),

    /**
     * Server Error. Please try again later.
     */
    INTERNAL_SERVER_ERROR(80, "Internal server error", "internal-server-error", null),

    /**
     * Server is disconnected
     */
    NOT_CONNECTED_SERVER(90, "Server is disconnected."),

    /**
     * Chat room item not found
     */
    ITEM_NOT_FOUND(100, "item not found", "item-not-found", null),

    /**
     * Image file is too large.
     */
    IMAGE_FILE_TOO_LARGE(110, "image file too large"),

    /**
     * Media file uploads failed.
     */
    FILE_UPLOAD_FAILURE(120, "upload failure"),

    // Group Chat

    /**
     * Bad request for kicking users who are not members
     */
    MUC_INVALID_KICK_REQUEST(2000, "The kicked users are not members.", "bad-request", XMPPError.Type.MODIFY),

    /**
     * Group chat state is not current.
     */
    MUC_STATE_NOT_CURRENT(2010, "Group state not current"),

    /**
     * User has no permission to modify group
     */
    MUC_NOT_PERMITTED_MODIFY_GROUP(2020, "Not permitted to modify the group"),

    /**
     * User has no permission to modify admin
     */
    MUC_NOT_PERMITTED_CHANGE_ADMIN(2030, "Not permitted to change member permissions"),

    /**
     * Empty group subject
     */
    MUC_SUBJECT_EMPTY(2040, "The group subject should not be empty"),

    /**
     * Lengthy group subject
     */
    MUC_SUBJECT_LONG(2050, "The subject is too long."),

    /**
     * No group found
     */
    MUC_ITEM_NOT_FOUND(2060, "The group 'the-group' does not exist"),

    /**
     * No member in the provided group
     */
    MUC_NO_MEMBER(2070, "No any members in chat room"),

    /**
     * Too few members in the provided group
     */
    MUC_TOO_FEW_MEMBERS(2090, "Please invite more members to join this chat room."),

    /**
     * Group theme should not be empty
     */
    MUC_THEME_EMPTY(2110, "The group theme should not be empty"),

    /**
     * Group theme is invalid
     */
    MUC_THEME_INVALID(2120, "Length of theme id should be between 1-100, only allow english charater, number and underscore."),

    // SMS

    SMS_NO_RATE(3000, "There is not SMS rate found in the rate table for the input number.");

    /**
     * General errors use codes 0 to 120, group chat errors use the 2000 range, and SMS errors use
     * 3000.
     */
    private int code;

    /**
     * Constants built with the two-argument constructor leave condition and xmppErrorType null.
     */
    private String description = null;
    private String condition = null;
    private XMPPError.Type xmppErrorType = null;

    M800ChatRoomError(int code, String description) {
        this.code = code;
        this.description = description;
    }

    /**
     * For errors tied to an XMPP condition name such as "bad-request". Only
     * MUC_INVALID_KICK_REQUEST also passes a non-null type.
     */
    M800ChatRoomError(int code, String description, String condition, XMPPError.Type xmppErrorType) {
        this.code = code;
        this.description = description;
        this.condition = condition;
        this.xmppErrorType = xmppErrorType;
    }

    /**
     * Null for every constant except MUC_INVALID_KICK_REQUEST, which returns MODIFY.
     */
    public XMPPError.Type getXmppErrorType() {
        return xmppErrorType;
    }

    /**
     * The XMPP condition name, or null for constants built without one.
     */
    public String getCondition() {
        return condition;
    }

    /**
     * Text meant for display, and never null for any defined constant.
     */
    public String getDescription() {
        return description;
    }

    /**
     * Codes are not unique: BAD_REQUEST and FORBIDDEN_REQUEST both return 70. A code alone may
     * therefore not identify one constant, so compare constants instead.
     */
    public int code() {
        return this.code;
    }
}
