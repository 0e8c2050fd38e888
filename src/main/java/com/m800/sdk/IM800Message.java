package com.m800.sdk;

import java.util.Date;

/**
 * The message class to represent both incoming and outgoing messages.
 * A message belongs to a room.
 */
public interface IM800Message {

    /**
     * Set lifetime of ephemeral message. It needs to be set with at least one ephemeral content type.
     * @param ttl new ttl
     */
    public void setTtlForEphemeral(int ttl);

    /**
     * Get lifetime of ephemeral message. It is able to get ttl only for ephemeral content types without the other.
     *
     * @return lifetime
     */
    public int getEphemeralTimeLimit();
    
    /**
     * Message ID
     * <br>
     * Each message will generate an ID in the creation stage. The ID should be unique.
     *
     * @return the message ID
     */
    public String getMessageId();
    
    /**
     * Date of message creation
     *
     * @return the message creation date
     */
    public Date getCreationDate();
    
    /**
     * Room ID of the message
     *
     * @return room ID
     */
    public String getRoomId();

    /**
     * The participant who send the message.
     *
     * @return participant
     */
    public IM800Participant getMessageSender();

    /**
     * The participant who receives the message.
     *
     * @return participant
     */
    public IM800Participant getMessageReceiver();

    /**
     * Retrieve the raw message body in XMPP format. The raw data can be used for saving and loading
     * the message.
     *
     * @return the message body
     */
    public String getBody();
    
    /**
     * the message direction (Incoming / Outgoing)
     *
     * @return the message direction
     */
    public MessageDirection getDirection();
    
    /**
     * Message type (normal / chat / groupchat / headline / error)
     *
     * @return the message type
     */
    public MessageType getType();
    
    /**
     * Message content type (Normal / Sticker / Image / ...)
     *
     * @return the message content
     */
    public MessageContentType getContent();


    /**
     * Message status (Incoming unread / incoming read / outgoing processing / outgoing delivering / outgoing delivered /
     * outgoing delivery failed)
     */
    public MessageStatus getStatus();
    
    /**
     * Tags
     *
     * @return the tags
     */
    public String getTags();
    
    /**
     * Return true, if the message is a location share message.
     *
     * @return true, if the message is a location share message
     */
    public boolean isLocationShareMessage();
    
    /**
     * Return latitude of a share location message. Latitude is expressed as negative value for southern hemisphere. (i.e. latitude equals to -90 at south pole.)
     *
     * @return -90.0 .. 90.0, or nil if there is no share location data for current message.
     */
    public Double getGeoLatitude();
    
    /**
     * Return longitude of a share location message. Longitude is expressed as negative value for western hemisphere (i.e. longitude equals to -180 or +180 for antimeridian)
     *
     * @return -180.0 .. 180.0, or nil if there is no share location data for current message.
     */
    public Double getGeoLongtitude();

    /**
     * ephemeral
     * @return true/false
     */
    public boolean isEphemeralExist();
    
    /**
     * the message for file info
     *
     * @return the file info
     */
    public FileInfo getFileInfo();
    
    /**
     *
     * @return local store path
     */
    public String getFileLocalPath();

    public byte[] getEphemeralImageByte();

    /**
     * This is an interface used to define the standard to send/receive an inner data.
     * It is an existing data(CID object would be binded from Video/Audio/Image/File) which needs to be attached when a
     * <code>IM800Message</code> is sent, or received when an incoming message is retrieved.
     */
    public interface InnerData {
        /**
         * The Content Id.
         *
         * @return The Content Id.
         */
        public String getCid();

        /**
         * the encoded value is sent out or encoded data is received.
         *
         * @return encoded data include mime type and media data.
         */
        public String getData();

        /**
         * The Max-Age information will determine the output data will be create related CID or not. The value max-age must
         * follow the rules defined in RFC 2557.
         *
         * @return the data for Max-Age
         */
        public String getMaxAge();
        
        public String getType();

        public long getFileSize();
    }

    /**
     * This is an interface used to define the content of a file info.
     */
    public interface FileInfo {
        /**
         * The file Name.
         *
         * @return The name
         */
        public String getName();
        
        /**
         * The MIME type of the file
         * @return The MIME type
         */
        public String getMIMEType();
        
        /**
         * The download url of the file
         *
         * @return the download url of the file
         */
        public String getUrl();
        
        /**
        * The creation date of the file
        *
        * @return The creation date
        */
        public String getCreationDate();

        /**
        * The expiration date of the file
        *
        * @return The expiration date
        */
        public String getExpiration();
        
        /**
        * The size of the file
        *
        * @return The size(unit: byte)
        */
        public long getSize();
        
        /**
         * The duration of the file for audio/video file
         * @return The duration(unit: sec)
         */
        public float getDuration();

    }

    /**
     * Constant names are parsed back by name in fromString, so renaming one changes which strings
     * are recognised.
     */
    public enum MessageType {
        /**
         * normal(same as normal in m800_messageType)
         */
        normal,

        /**
         * chat(same as chat in m800_messageType)
         */
        chat,

        /**
         * groupchat(same as groupchat in m800_messageType)
         */
        groupchat,

        /**
         * headline(same as headline in m800_messageType)
         */
        headline,

        /**
         * error(same as error in m800_messageType)
         */
        error;

        /**
         * valueOf throws for a null or unknown name. That case prints the stack trace and gives
         * normal. Matching is case-sensitive.
         */
        public static MessageType fromString(final String content) {
            final MessageType type;
            try {
                type = MessageType.valueOf(content);
            } catch (Exception e) {
                e.printStackTrace();
                return normal;
            }
            return type;
        }

    }

    /**
     * Order matters: valueOf(int) maps 0 to OUTGOING and 1 to INCOMING.
     */
    public enum MessageDirection {
        OUTGOING,
        INCOMING;

        /**
         * Returns null for out-of-range values instead of throwing.
         */
        public static MessageDirection valueOf(int order) {
            return order < MessageDirection.values().length && order >= 0 ?
                    MessageDirection.values()[order] :
                    null;
        }
    }

    /**
     * Declaration order matters. isControlMessage treats everything from groupchat_joined through
     * groupchat_image as a control message, so a new group-chat control type must go inside that
     * range and any other type outside it.
     */
    public enum MessageContentType {

        normal,

        groupchat_joined, groupchat_left, groupchat_subject, groupchat_roles_admin, groupchat_roles_member,
        groupchat_theme, groupchat_property, groupchat_image,

        sticker, animation, image, feature, unsupport, error, json, audio, video, ephemeral, youtube, youku, itunes, voice_sticker,  sms;

        /**
         * A quoted SQL IN list of the eight control types, e.g.
         * "('groupchat_image','groupchat_joined',...)". Keep it in step with the range used by
         * isControlMessage.
         */
        private static final String CONTROL_MESSAGE_SELECT = "('" + groupchat_image.name() + "','" + groupchat_joined.name() + "','" + groupchat_left.name() + "','" +
                groupchat_property.name() + "','" + groupchat_roles_admin.name() + "','" + groupchat_roles_member.name() + "','" +
                groupchat_subject.name() + "','" + groupchat_theme.name() + "')";

        /**
         * A null or unknown name prints the stack trace and gives normal.
         */
        public static MessageContentType fromString(final String content) {
            final MessageContentType type;
            try {
                type = MessageContentType.valueOf(content);
            } catch (Exception e) {
                e.printStackTrace();
                return normal;
            }

            return type;
        }

        public boolean isControlMessage() {
            return compareTo(groupchat_joined) >= 0 && compareTo(groupchat_image) <= 0;
        }

        public static String getControlMessageSelectionString() {
            return CONTROL_MESSAGE_SELECT;
        }

        /**
         * The media types are listed one by one. Control types, feature, unsupport, error, json
         * and sms are not media.
         */
        public boolean isMediaType() {
            boolean mediaType = false;
            switch (this) {
                case image:
                case ephemeral:
                case sticker:
                case voice_sticker:
                case animation:
                case video:
                case audio:
                case youtube:
                case youku:
                case itunes:
                    mediaType = true;
                    break;
            }
            return mediaType;
        }
    }

    /**
     * valueOf(int) maps by ordinal, so new statuses go at the end to keep existing numbers mapped
     * to the same status. For example, 3 is OUTGOING_PROCESSING.
     */
    public enum MessageStatus {

        /**
         * Default Value (Invalid)
         */
        INVALID,

        /**
         * Incoming message - unread
         */
        INCOMING_UNREAD,

        /**
         * Incoming message - read
         */
        INCOMING_READ,

        /**
         * Outgoing message waiting for server sending
         */
        OUTGOING_PROCESSING,

        /**
         * Outgoing message waiting for server delivering respond
         */
        OUTGOING_DELIVERING,

        /**
         * Outgoing message
         */
        OUTGOING_DELIVERED,

        /**
         * Outgoing message sent failed
         */
        OUTGOING_DELIVERY_FAILED,

        /**
         * Outgoing message
         */
        OUTGOING_SERVER_RECEIVED,

        /**
         * Outgoing message
         */
        OUTGOING_CLIENT_RECEIVED,

        /**
         * Incoming message invalid
         */
        INCOMING_INVALID;

        /**
         * Values below zero or past the last constant give INVALID instead of throwing.
         */
        public static MessageStatus valueOf(int i) {
            return i >= 0 && i < MessageStatus.values().length ?
                    MessageStatus.values()[i] :
                    MessageStatus.INVALID;
        }

        /**
         * A null or unknown name prints the stack trace and gives INVALID.
         */
        public static MessageStatus fromString(final String content) {
            final MessageStatus status;
            try {
                status = MessageStatus.valueOf(content);
            } catch (Exception e) {
                e.printStackTrace();
                return INVALID;
            }
            return status;
        }
    }

    /**
     * The internal data descriptions inside the message.
     */
    public InnerData getEmbeddedData();

}
