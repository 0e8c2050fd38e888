/*
 * Converts between Elvavo-layer data and M800 SDK chat types. It also wraps two Elvavo operations
 * the chat managers rely on: loading chat rooms from the database, and building and sending
 * outgoing messages. The error mappers chain together. A packet error is first matched against
 * M800ChatRoomError's MUC conditions and otherwise falls to the ElvavoError switch, and an integer
 * result code reaches that same switch through ElvavoError.fromCode. The message mappers turn
 * stored status, direction and content-type values into IM800ChatMessage enums, and the message
 * classes' updateData methods call toMessageStatus. No method keeps state; the only field is the
 * log tag.
 */
package com.m800.sdk.chat.impl;

import android.database.Cursor;
import android.text.TextUtils;

import com.m800.sdk.IM800Message;
import com.m800.sdk.chat.IM800ChatMessage;
import com.m800.sdk.chat.IM800ChatMessageManager;
import com.m800.sdk.chat.M800ChatRoomError;
import com.m800.sdk.common.SdkLogger;
import com.elvavo.channel.ElvavoChannel;
import com.elvavo.channel.packet.ElvavoPacketError;
import com.elvavo.chat.ElvavoChatType;
import com.elvavo.chat.ElvavoMessage;
import com.elvavo.chat.MessageElementFactory;
import com.elvavo.chat.MessageElementType;
import com.elvavo.connect.impl.ElvavoConnectImpl;
import com.elvavo.database.ChatMessageTable;
import com.elvavo.database.ChatRoom;
import com.elvavo.database.ContactQueries;
import com.elvavo.database.DbRecord;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.database.ElvavoTable;
import com.elvavo.type.ElvavoError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jivesoftware.smack.packet.XMPPError;

/**
 * Static converters between the Elvavo layer and the M800 SDK types. Most methods map null or
 * unlisted input to a default value instead of throwing; toChatState is the exception.
 */
class ChatMappers {

    private static final String logTag = ChatMappers.class.getSimpleName();

    /**
     * Returns the rooms of one chat type, or, for a null type, every room except
     * BROADCAST_INVISIBLE ones. Rows with no lastUpdate sort last, because "lastUpdate IS NULL" is
     * 0 for dated rows and 1 for undated ones. Dated rows come newest first, and ties fall back to
     * the highest _id first.
     */
    static List<ChatRoom> loadChatRooms(ElvavoChatType types) {
        Cursor cursor = null;
        String SQL = null;
        String[] params = null;
        if (types != null) {
            SQL = "SELECT * FROM " + ChatRoom.table.name()
                    + " WHERE type = ?"
                    + " ORDER BY lastUpdate IS NULL, lastUpdate DESC, _id DESC";
            // The type column holds the enum ordinal, so reordering ElvavoChatType constants
            // changes which rows match.
            params = new String[]{
                    String.valueOf(types.ordinal())
            };
        } else {
            SQL = "SELECT * FROM " + ChatRoom.table.name()
                    + " WHERE type <> ?"
                    + " ORDER BY lastUpdate IS NULL, lastUpdate DESC, _id DESC";
            // Invisible broadcast rooms are excluded by ordinal, the same column encoding the
            // typed query uses.
            params = new String[]{
                    String.valueOf(ElvavoChatType.BROADCAST_INVISIBLE.ordinal())
            };
        }

        List<ChatRoom> result = null;
        cursor = ContactQueries.rawQuery(SQL, params);
        // A null or already closed cursor leaves result null, and the caller then gets an empty
        // list rather than null. The cursor is closed here once its rows are read.
        if (cursor != null && !cursor.isClosed()) {
            result = DbRecord.fromCursor(ElvavoTable.ChatRoom, cursor);
            cursor.close();
        }

        return result == null ? new ArrayList<ChatRoom>() : result;
    }

    /**
     * Builds an outgoing message and, when asked, stamps it with the user's profile name as an
     * XMPP nick element. A null profile name adds no element.
     */
    static ElvavoMessage createMessage(String content, IM800Message.MessageType contentType, boolean attachNickname) {
        ElvavoMessage message = ElvavoMessage.createOutgoing(content, contentType);

        if (attachNickname) {
            String myName = ElvavoDatabase.userSettings.profileName.getValue();
            if (myName != null) {
                MessageElementFactory.XmppNickElement nickElement = (MessageElementFactory.XmppNickElement) message
                        .getElement(MessageElementType.XMPP_NICK);
                // If the message already carries a nick element it is updated in place, so the
                // message never ends up with two of them.
                if (nickElement == null) {
                    nickElement = new MessageElementFactory.XmppNickElement();

                    nickElement.setNickname(myName);
                    message.addElement(nickElement);
                } else {
                    nickElement.setNickname(myName);
                }
            }
        }

        return message;
    }

    /**
     * Returns a ElvavoError code: UNKNOWN for a null message, NETWORK_NOT_AVAILABLE when there is
     * no authenticated channel, and otherwise the channel's own result.
     */
    static int sendMessage(ElvavoMessage message) {
        int resultCode = ElvavoError.UNKNOWN.code();

        if (message != null) {
            ElvavoChannel channel = ElvavoConnectImpl.getInstance().getChannel();
            // Sending needs a channel that is both present and authenticated. A channel that
            // exists but is not authenticated is reported the same way as no network.
            if (channel != null && channel.isAuthenticated()) {
                resultCode = channel.sendMessage(message);
            } else {
                SdkLogger.error(logTag, "Connection is not valid");
                resultCode = ElvavoError.NETWORK_NOT_AVAILABLE.code();
            }
        }

        return resultCode;
    }

    static M800ChatRoomError toChatRoomErrorFromCode(int resultCode) {
        // If fromCode yields null for an unrecognised code, the ElvavoError mapping turns that
        // null into UNDEFINED.
        ElvavoError error = ElvavoError.fromCode(resultCode);
        return toChatRoomErrorFromError(error);
    }

    /**
     * The forms the chat managers call with a send result code or a packet error.
     */
    static M800ChatRoomError toChatRoomErrorFromError(int resultCode) {
        // An int argument takes the same path as toChatRoomErrorFromCode: ElvavoError.fromCode,
        // then the switch mapping.
        return toChatRoomErrorFromCode(resultCode);
    }

    static M800ChatRoomError toChatRoomErrorFromError(ElvavoPacketError packetError) {
        return toChatRoomError(packetError);
    }

    /**
     * A null packet error gives UNDEFINED. Only UNKNOWN and BAD_REQUEST are refined through the
     * MUC condition, description and type, and all three must be non-empty. Any other error goes
     * straight to the ElvavoError mapping.
     */
    static M800ChatRoomError toChatRoomError(ElvavoPacketError packetError) {
        M800ChatRoomError chatRoomError = null;

        if (packetError != null) {
            ElvavoError error = packetError.getElvavoError();
            if (error == ElvavoError.UNKNOWN || error == ElvavoError.BAD_REQUEST) {
                // return the error based on the MUC description, conditions and type
                String description = packetError.getMessage();
                String condition = packetError.getCondition();
                XMPPError.Type type = packetError.getType();

                if (!TextUtils.isEmpty(description) && !TextUtils.isEmpty(condition) && type != null) {
                    // The first value whose condition matches is kept as a fallback, so the
                    // declaration order of M800ChatRoomError decides it. A value that also matches
                    // description and XMPP type replaces it and ends the search. Example: if two
                    // values share the packet's condition and only the second has its description
                    // and type, the second is returned.
                    for (M800ChatRoomError mucError : M800ChatRoomError.values()) {
                        if (condition.equals(mucError.getCondition())) {
                            if (chatRoomError == null) {
                                chatRoomError = mucError;
                            }

                            if (description.equals(mucError.getDescription()) && (type == mucError.getXmppErrorType())) {
                                chatRoomError = mucError;
                                break;
                            }
                        }
                    }
                }
            }

            // Reached when no condition matched, when a field was empty, or for any error other
            // than UNKNOWN and BAD_REQUEST. For example, BAD_REQUEST with no matching condition
            // becomes M800ChatRoomError.BAD_REQUEST.
            if (chatRoomError == null) {
                // fallback to return the error based on the Elvavo error
                chatRoomError = toChatRoomErrorFromError(error);
            }
        } else {
            chatRoomError = M800ChatRoomError.UNDEFINED;
        }

        return chatRoomError;
    }

    /**
     * Builds a readable description from the packet error's message followed by any group error
     * element's message. A null packet error, or one where both parts are empty, gives UNDEFINED's
     * description.
     */
    static String getErrorDescription(ElvavoPacketError packetError) {
        String errorDescription = null;

        if (packetError != null) {
            errorDescription = packetError.getMessage();
            // A null message starts as an empty string so the group error text can still be
            // appended to it.
            if (errorDescription == null) {
                errorDescription = "";
            }

            // if MUC error description exists, append with the error description
            org.jivesoftware.smack.packet.PacketExtension element = packetError.getExtension(MessageElementType.GROUP_ERROR.getName(), MessageElementType.GROUP_ERROR.getNamespace());
            if (element != null && element instanceof MessageElementFactory.GroupErrorElement) {
                MessageElementFactory.GroupErrorElement groupErrorElement = (MessageElementFactory.GroupErrorElement) element;
                if (!TextUtils.isEmpty(groupErrorElement.getMessage())) {
                    // Appended with no separator: a message "Forbidden" and a group message "not
                    // admin" give "Forbiddennot admin".
                    errorDescription += groupErrorElement.getMessage();
                }
            }
        }

        return TextUtils.isEmpty(errorDescription) ? M800ChatRoomError.UNDEFINED.getDescription() : errorDescription;
    }

    /**
     * Maps each listed ElvavoError to its M800ChatRoomError counterpart, with the GROUPCHAT_
     * constants going to the MUC_ ones. A null error and every constant not listed, including
     * UNKNOWN, stay UNDEFINED.
     */
    static M800ChatRoomError toChatRoomErrorFromError(ElvavoError error) {
        M800ChatRoomError chatRoomError = M800ChatRoomError.UNDEFINED;

        if (error != null) {
            switch (error) {
                case NO_ERROR:
                    chatRoomError = M800ChatRoomError.NO_ERROR;
                    break;
                case NETWORK_NOT_AVAILABLE:
                    chatRoomError = M800ChatRoomError.NETWORK_NOT_AVAILABLE;
                    break;
                case SDK_TIMEOUT:
                    chatRoomError = M800ChatRoomError.SDK_TIMEOUT;
                    break;
                case BAD_REQUEST:
                    chatRoomError = M800ChatRoomError.BAD_REQUEST;
                    break;
                case NOT_CONNECTED_SERVER:
                    chatRoomError = M800ChatRoomError.NOT_CONNECTED_SERVER;
                    break;
                case GROUPCHAT_STATE_NOT_CURRENT:
                    chatRoomError = M800ChatRoomError.MUC_STATE_NOT_CURRENT;
                    break;
                case GROUPCHAT_NOT_PERMITTED_MODIFY_GROUP:
                    chatRoomError = M800ChatRoomError.MUC_NOT_PERMITTED_MODIFY_GROUP;
                    break;
                case GROUPCHAT_NOT_PERMITTED_CHANGE_ADMIN:
                    chatRoomError = M800ChatRoomError.MUC_NOT_PERMITTED_CHANGE_ADMIN;
                    break;
                case GROUPCHAT_SUBJECT_EMPTY:
                    chatRoomError = M800ChatRoomError.MUC_SUBJECT_EMPTY;
                    break;
                case GROUPCHAT_SUBJECT_LONG:
                    chatRoomError = M800ChatRoomError.MUC_SUBJECT_LONG;
                    break;
                case GROUPCHAT_ITEM_NOT_FOUND:
                    chatRoomError = M800ChatRoomError.MUC_ITEM_NOT_FOUND;
                    break;
                case GROUPCHAT_NO_MEMBER:
                    chatRoomError = M800ChatRoomError.MUC_NO_MEMBER;
                    break;
            }
        }

        return chatRoomError;
    }

    /**
     * Only OUTGOING gives Outgoing; every other value, null included, gives Incoming.
     */
    static IM800ChatMessage.Direction toDirection(IM800Message.MessageDirection messageDirection) {
        IM800ChatMessage.Direction direction = null;

        if (messageDirection == IM800Message.MessageDirection.OUTGOING) {
            direction = IM800ChatMessage.Direction.Outgoing;
        } else {
            direction = IM800ChatMessage.Direction.Incoming;
        }

        return direction;
    }

    /**
     * Null, INVALID, INCOMING_INVALID and any constant without a case all give Invalid; the
     * remaining constants map one to one.
     */
    static IM800ChatMessage.Status toMessageStatus(IM800Message.MessageStatus messageStatus) {
        IM800ChatMessage.Status status = null;

        if (messageStatus == null) {
            status = IM800ChatMessage.Status.Invalid;
        } else {
            switch (messageStatus) {
                case INVALID:
                case INCOMING_INVALID:
                    status = IM800ChatMessage.Status.Invalid;
                    break;
                case INCOMING_UNREAD:
                    status = IM800ChatMessage.Status.IncomingUnread;
                    break;
                case INCOMING_READ:
                    status = IM800ChatMessage.Status.IncomingRead;
                    break;
                case OUTGOING_PROCESSING:
                    status = IM800ChatMessage.Status.OutgoingProcessing;
                    break;
                case OUTGOING_DELIVERING:
                    status = IM800ChatMessage.Status.OutgoingDelivering;
                    break;
                case OUTGOING_DELIVERED:
                    status = IM800ChatMessage.Status.OutgoingDelivered;
                    break;
                case OUTGOING_DELIVERY_FAILED:
                    status = IM800ChatMessage.Status.OutgoingDeliveryFailed;
                    break;
                case OUTGOING_SERVER_RECEIVED:
                    status = IM800ChatMessage.Status.OutgoingServerReceived;
                    break;
                case OUTGOING_CLIENT_RECEIVED:
                    status = IM800ChatMessage.Status.OutgoingClientReceived;
                    break;
                default:
                    status = IM800ChatMessage.Status.Invalid;
                    break;
            }
        }

        return status;
    }

    /**
     * Resolves a stored message's content type. A null row, or a type toContentType cannot map,
     * gives Unsupported.
     */
    static IM800ChatMessage.ContentType getContentType(ChatMessageTable messageTable) {
        IM800ChatMessage.ContentType contentType = null;

        if (messageTable != null) {
            String content = messageTable.getContent();
            MessageElementFactory.TagsElement tagsElement = messageTable.getTags();
            String[] tags = tagsElement != null ? tagsElement.getTagArray() : null;

            // A missing tag element becomes an empty array so the lookup has something to
            // search.
            if (tags == null) {
                tags = new String[0];
            }

            // The tag array is searched linearly, so its order does not matter.
            if ("location share".equals(content) && Arrays.asList(tags).contains("MALocationShare")) {
                contentType = IM800ChatMessage.ContentType.Location;
            } else {
                contentType = toContentType(messageTable.getContentType());
            }
        }

        return contentType == null ? IM800ChatMessage.ContentType.Unsupported : contentType;
    }

    /**
     * Maps the stored content type one to one, with normal becoming Text. Null and any constant
     * without a case give Unsupported.
     */
    static IM800ChatMessage.ContentType toContentType(IM800Message.MessageContentType messageContentType) {
        IM800ChatMessage.ContentType contentType = null;

        if (messageContentType == null) {
            contentType = IM800ChatMessage.ContentType.Unsupported;
        } else {
            switch (messageContentType) {
                case normal:
                    contentType = IM800ChatMessage.ContentType.Text;
                    break;
                case groupchat_joined:
                    contentType = IM800ChatMessage.ContentType.GroupChatJoined;
                    break;
                case groupchat_left:
                    contentType = IM800ChatMessage.ContentType.GroupChatLeft;
                    break;
                case groupchat_subject:
                    contentType = IM800ChatMessage.ContentType.GroupChatSubject;
                    break;
                case groupchat_roles_admin:
                    contentType = IM800ChatMessage.ContentType.GroupChatRoleAdmin;
                    break;
                case groupchat_roles_member:
                    contentType = IM800ChatMessage.ContentType.GroupChatRoleMember;
                    break;
                case groupchat_theme:
                    contentType = IM800ChatMessage.ContentType.GroupChatTheme;
                    break;
                case groupchat_image:
                    contentType = IM800ChatMessage.ContentType.GroupChatImage;
                    break;
                case image:
                    contentType = IM800ChatMessage.ContentType.Image;
                    break;
                case json:
                    contentType = IM800ChatMessage.ContentType.Json;
                    break;
                case audio:
                    contentType = IM800ChatMessage.ContentType.Audio;
                    break;
                case video:
                    contentType = IM800ChatMessage.ContentType.Video;
                    break;
                case ephemeral:
                    contentType = IM800ChatMessage.ContentType.Ephemeral;
                    break;
                case youtube:
                    contentType = IM800ChatMessage.ContentType.Youtube;
                    break;
                case youku:
                    contentType = IM800ChatMessage.ContentType.Youku;
                    break;
                case itunes:
                    contentType = IM800ChatMessage.ContentType.Itunes;
                    break;
                case sms:
                    contentType = IM800ChatMessage.ContentType.SMS;
                    break;
                default:
                    contentType = IM800ChatMessage.ContentType.Unsupported;
                    break;
            }
        }

        return contentType;
    }

    /**
     * Any state name other than the composing element's name, including an empty one, gives
     * StopComposing. A null state throws when equals is called on it.
     */
    public static IM800ChatMessageManager.ChatState toChatState(MessageElementFactory.ChatStateElement tagElement) {
        return tagElement.getState().equals(MessageElementType.CHATSTATES_COMPOSING.getName())
                ? IM800ChatMessageManager.ChatState.Composing
                : IM800ChatMessageManager.ChatState.StopComposing;
    }
}
