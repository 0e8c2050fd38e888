/*
 * Converts errors from the channel layer into M800PacketError values and descriptions. An int code
 * is first resolved to an ElvavoError. A packet error whose code is UNKNOWN or BAD_REQUEST is then
 * searched against the catalogue's XMPP condition strings. Anything left unresolved goes through
 * the ElvavoError switch, which recognises five values. getErrorDescription separately picks the
 * packet's message or the UNDEFINED description.
 */
package com.m800.sdk.common;

import android.text.TextUtils;

import com.elvavo.channel.packet.ElvavoPacketError;
import com.elvavo.type.ElvavoError;

import org.jivesoftware.smack.packet.XMPPError;

public class ErrorMapper {

    /**
     * The int is resolved through ElvavoError.fromCode, then mapped like a ElvavoError.
     */
    public static M800PacketError toPacketError(final int aCode) {
        ElvavoError elvavoError = ElvavoError.fromCode(aCode);
        return toPacketError(elvavoError);
    }

    /**
     * Null input maps to UNDEFINED. Only UNKNOWN and BAD_REQUEST are refined by condition, and
     * only when description, condition and XMPP type are all present; otherwise the mapping by
     * ElvavoError applies.
     */
    public static M800PacketError toPacketError(ElvavoPacketError elvavoError) {
        M800PacketError result = null;
        if (elvavoError != null) {
            ElvavoError mError = elvavoError.getElvavoError();
            // Any other code, including null, skips the condition search and goes straight to the
            // switch at the end.
            if (mError == ElvavoError.UNKNOWN || mError == ElvavoError.BAD_REQUEST) {
                String errDescription = elvavoError.getMessage();
                String errCondition = elvavoError.getCondition();
                XMPPError.Type errXmppType = elvavoError.getType();
                // All three fields must be present; for example, a BAD_REQUEST packet with an
                // empty condition is not searched and maps to M800PacketError.BAD_REQUEST through
                // the switch.
                if (!TextUtils.isEmpty(errDescription) && !TextUtils.isEmpty(errCondition) && errXmppType != null) {
                    // Searched in declaration order. Only BAD_REQUEST, FORBIDDEN_REQUEST,
                    // INTERNAL_SERVER_ERROR and ITEM_NOT_FOUND have a condition; the other
                    // constants return null and never equal errCondition. For example, condition
                    // "item-not-found" gives ITEM_NOT_FOUND.
                    for (M800PacketError error : M800PacketError.values()) {
                        if (errCondition.equals(error.getCondition())) {
                            // first condition match is the fallback; an exact match wins
                            if (result == null) {
                                result = error;
                            }

                            if (errDescription.equals(error.getDescription())
                                    && errXmppType == error.getXmppErrorType()) {
                                result = error;
                                break;
                            }
                        }
                    }
                }
            }

            // Reached for other codes, for missing fields, or when no condition matched. For
            // example, UNKNOWN with condition "conflict" finds nothing here and ends as UNDEFINED.
            if (result == null) {
                result = ErrorMapper.toPacketError(mError);
            }
        } else {
            result = M800PacketError.UNDEFINED;
        }

        return result;
    }

    /**
     * Returns the packet's message when it is non-empty. A null packet, a null message or an empty
     * message all give UNDEFINED's description, "Error Undefined".
     */
    public static String getErrorDescription(ElvavoPacketError error) {
        String description = null;
        if (error != null) {
            description = error.getMessage();
            // Turns a null message into an empty one so that one emptiness check below covers both
            // the null-packet and null-message cases.
            if (description == null) {
                description = "";
            }
        }

        if (TextUtils.isEmpty(description)) {
            description = M800PacketError.UNDEFINED.getDescription();
        }

        return description;
    }

    /**
     * Only five ElvavoError values have a counterpart; every other value, and null, becomes
     * UNDEFINED.
     */
    public static M800PacketError toPacketError(ElvavoError elvavoError) {
        M800PacketError result;
        // A switch on a null enum reference would throw NullPointerException, so null is handled
        // outside it.
        if (elvavoError != null) {
            switch (elvavoError) {
                case BAD_REQUEST:
                    result = M800PacketError.BAD_REQUEST;
                    break;
                case NO_ERROR:
                    result = M800PacketError.NO_ERROR;
                    break;
                case NETWORK_NOT_AVAILABLE:
                    result = M800PacketError.NETWORK_NOT_AVAILABLE;
                    break;
                case SDK_TIMEOUT:
                    result = M800PacketError.SDK_TIMEOUT;
                    break;
                case NOT_CONNECTED_SERVER:
                    result = M800PacketError.NOT_CONNECTED_SERVER;
                    break;
                // This includes UNKNOWN, so an UNKNOWN that the condition search did not refine
                // ends as UNDEFINED.
                default:
                    result = M800PacketError.UNDEFINED;
                    break;
            }
        } else {
            result = M800PacketError.UNDEFINED;
        }
        return result;
    }
}
