/*
 * Wraps one chat message and moves it between Smack XMPP Message packets and a ChatMessageTable
 * row, with media and SMS rows loaded lazily beside it. The packet's extensions are kept in a list
 * and act as the message's elements. Received packets go through fromPacket, which picks a content
 * type from the resource, file and data extensions. Stored rows come back through fromCursor and
 * fromDbMessage, which turn row data into extensions again. Outgoing messages come from
 * createOutgoing, prepareOutgoing or clone. insertIntoDatabase resolves participant ids, fills the
 * row for the content type and saves what the instance's RecordManager tracks, while a static
 * weak-reference cache lets cursor reads reuse live instances.
 */
package com.elvavo.chat;

import android.database.Cursor;
import android.util.Base64;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.m800.sdk.IM800Message;
import com.m800.sdk.IM800Participant;
import com.elvavo.ElvavoLog;
import com.elvavo.channel.packet.ElvavoPacketError;
import com.elvavo.chat.MessageElementFactory.ChatStateElement;
import com.elvavo.chat.MessageElementFactory.DelayElement;
import com.elvavo.chat.MessageElementFactory.EmbeddedDataElement;
import com.elvavo.chat.MessageElementFactory.EmbeddedFileElement;
import com.elvavo.chat.MessageElementFactory.EphemeralElement;
import com.elvavo.chat.MessageElementFactory.GenericElement;
import com.elvavo.chat.MessageElementFactory.GeolocElement;
import com.elvavo.chat.MessageElementFactory.ItunesResource;
import com.elvavo.chat.MessageElementFactory.MessageAddresses;
import com.elvavo.chat.MessageElementFactory.TagsElement;
import com.elvavo.chat.MessageElementFactory.UnsupportedElement;
import com.elvavo.chat.MessageElementFactory.XmppNickElement;
import com.elvavo.chat.MessageElementFactory.YoukuResource;
import com.elvavo.chat.MessageElementFactory.YoutubeResource;
import com.elvavo.connect.object.PacketErrorSource;
import com.elvavo.database.ChatMessageTable;
import com.elvavo.database.ChatParticipant;
import com.elvavo.database.DBSmsMessage;
import com.elvavo.database.DatabaseFactory;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.database.ElvavoTable;
import com.elvavo.database.MediaItemDb;
import com.elvavo.database.RecordManager;
import com.elvavo.database.SocialContactTable;
import com.elvavo.management.messages.enums.SocialNetworkType;
import com.elvavo.notification.PushNotification;
import com.elvavo.utils.ElvavoSimpleCrypto;
import com.elvavo.utils.ElvavoStringUtils;
import com.elvavo.utils.PhoneNumberParser;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.util.StringUtils;

/**
 * The constructor is private, so instances come only from the static factories or clone, and each
 * of them sets dbMessage; most getters read through that row.
 */
public class ElvavoMessage implements IM800Message, PacketErrorSource, Cloneable {

    private static final String LOG_TAG = ElvavoMessage.class.getSimpleName();

    /**
     * Keyed by message id and holding weak references, so a cached message can still be garbage
     * collected. A cleared reference is never removed here; fromCursor treats it as a miss and
     * replaces the entry.
     */
    static public final Map<String, WeakReference<ElvavoMessage>> messageCache = Maps.newConcurrentMap();
    /**
     * The message's elements, in arrival order. A copy-on-write list lets findExtension and
     * toPacket iterate while another thread adds, because iterators see a snapshot and never throw
     * ConcurrentModificationException. Each add copies the whole list.
     */
    protected List<org.jivesoftware.smack.packet.PacketExtension> extensions = Lists.newCopyOnWriteArrayList();
    /**
     * Unit of work for this message: rows created or tracked through it are written together on
     * saveAll. clone gives the copy its own context so the two messages save separately.
     */
    protected RecordManager dbContext = new RecordManager();

    protected ChatMessageTable dbMessage = null;
    /**
     * JID of the current user, read when the message is built; prepareOutgoing uses it as the
     * sender and as the prefix of new ids.
     */
    protected String localId = null;
    protected String from = null;
    protected String to = null;
    protected String body = null;
    protected String threadId = null;
    /**
     * Id put on the outgoing packet. toPacket prefers it over getMessageId, and the factories set
     * it from the row's id.
     */
    protected String packetId = null;
    /**
     * Raw time-to-live from the ephemeral element; getEphemeralTtl and getEphemeralTimeLimit
     * report it only while the content type is ephemeral.
     */
    protected int ephemeralTtl = 0;
    protected PushNotification notification = null;
    protected XMPPError error = null;

    private ElvavoMessage() {
    }

    /**
     * Builds an incoming message from a received packet. Extensions are copied first because
     * getMessageId reads them to choose the row key. Then the row is found or created, addresses
     * and type are filled in, and the content type is worked out from the embedded elements.
     */
    public static ElvavoMessage fromPacket(Message packet) {
        ElvavoMessage message = new ElvavoMessage();

        message.localId = ElvavoDatabase.User.CURRENT_USER.getJid();

        if (packet.getPacketID() == null) {
            // The generated id is written back onto the packet, so any later code that holds the
            // same packet sees the same id as this message.
            packet.setPacketID(message.localId + System.currentTimeMillis());
        }

        message.packetId = packet.getPacketID();

        EmbeddedResource resourceElement = null;

        // Every extension is kept. If several match the resource name and namespace, the last one
        // becomes resourceElement.
        for (org.jivesoftware.smack.packet.PacketExtension extension : packet.getExtensions()) {
            String namespace = extension.getNamespace();
            String elementName = extension.getElementName();
            if (MessageElementType.RESOURCE.getName().equalsIgnoreCase(elementName)
                    && MessageElementType.RESOURCE.getNamespace().equalsIgnoreCase(namespace)) {
                resourceElement = (EmbeddedResource) extension;
            }
            message.extensions.add(extension);
        }

        // getMessageId prefers a receipt's referenced id. A receipt packet is therefore keyed to
        // the row of the message it acknowledges, not to its own packet id. setMessageId writes
        // the key onto a freshly created row.
        String messageId = message.getMessageId();
        message.dbMessage = DatabaseFactory.ChatMessageQueries.findOrCreateChatMessage(messageId, true, message.dbContext);
        message.dbMessage.setMessageId(messageId);

        // parseBareAddress drops the resource part of a JID, so "user@host/phone" becomes
        // "user@host", and messages from any device of a user share one address.
        message.from = StringUtils.parseBareAddress(packet.getFrom());
        message.to = StringUtils.parseBareAddress(packet.getTo());
        message.body = packet.getBody();

        // A null packet type, or any exception from the mapping, stores the message type as error
        // instead of aborting the whole conversion.
        try {
            message.dbMessage.setMessageType(MessageType.fromString(packet.getType().name()));
        } catch (Exception e) {
            message.dbMessage.setMessageType(MessageType.error);
        }

        final ElvavoMessage elvavoMessage = message;
        elvavoMessage.getDbMessage().setDirection(MessageDirection.INCOMING);

        String threadID = packet.getThread();

        if (threadID != null) {
            elvavoMessage.threadId = threadID;
        }

        message.error = packet.getError();

        // Content type is reset to normal first, and each later check may overwrite it: resource,
        // then file, then ephemeral data. For example, a packet with both a sticker resource and
        // an image/jpeg file ends up as image.
        EmbeddedDataElement embeddedData = elvavoMessage.getEmbeddedElement();
        EmbeddedFileElement fileElement = elvavoMessage.getEmbeddedFileElement();
        elvavoMessage.setContentType(MessageContentType.normal);

        if (resourceElement != null) {
            try {
                // valueOf throws for a null or unknown type string. The catch below swallows that,
                // so the message stays normal and no resource is stored.
                EmbeddedResource.ResourceType type = EmbeddedResource.ResourceType.valueOf(resourceElement.getType());
                switch (type) {
                    case animation:
                        elvavoMessage.setContentType(MessageContentType.animation);
                        break;
                    case sticker:
                        elvavoMessage.setContentType(MessageContentType.sticker);
                        break;
                    case voice_sticker:
                        elvavoMessage.setContentType(MessageContentType.voice_sticker);
                        break;
                    case remote:
                        // Remote resources are told apart by their concrete class; any other class
                        // leaves the content type as normal.
                        if (resourceElement instanceof YoukuResource) {
                            elvavoMessage.setContentType(MessageContentType.youku);
                        } else if (resourceElement instanceof YoutubeResource) {
                            elvavoMessage.setContentType(MessageContentType.youtube);
                        } else if (resourceElement instanceof ItunesResource) {
                            elvavoMessage.setContentType(MessageContentType.itunes);
                        }
                        break;
                    default:
                        break;
                }
                // ensureMediaElements creates a media row only for a media content type, which is
                // why the content type is set before this call. If it fails, the resource stays
                // only in the extensions.
                if (elvavoMessage.ensureMediaElements()) {
                    elvavoMessage.mediaElements.setEmbeddedResource(resourceElement);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (fileElement != null) {
            // MIME types are compared ignoring case. Any other MIME type keeps the content type
            // chosen so far, but the file is still stored when a media row can be made.
            if ("image/jpeg".equalsIgnoreCase(fileElement.mimeType)) {
                elvavoMessage.setContentType(MessageContentType.image);
            } else if ("video/mp4".equalsIgnoreCase(fileElement.mimeType)) {
                elvavoMessage.setContentType(MessageContentType.video);
            } else if ("audio/mp4a-latm".equalsIgnoreCase(fileElement.mimeType)) {
                elvavoMessage.setContentType(MessageContentType.audio);
            }
            if (elvavoMessage.ensureMediaElements()) {
                elvavoMessage.mediaElements.setEmbeddedFile(fileElement);
            }
        }

        // Only data with an ephemeral element is encrypted. It is encrypted in place, so both the
        // extension and the media row hold the encrypted form, and getEphemeralImageByte decrypts
        // it.
        if (embeddedData != null) {
            EphemeralElement ephemeralElement = elvavoMessage.getElement(MessageElementType.EPHEMERAL);
            if (ephemeralElement != null) {
                elvavoMessage.setContentType(MessageContentType.ephemeral);
                elvavoMessage.ephemeralTtl = ephemeralElement.ttl;
                embeddedData.data = ElvavoSimpleCrypto.encrypt(embeddedData.data);
            }

            if (elvavoMessage.ensureMediaElements()) {
                elvavoMessage.mediaElements.setEmbeddedData(embeddedData);
            }
        }

        // Room id comes from the packet extras for group chats. One-to-one chats use the peer's
        // key string instead, and for an incoming message the peer is the sender built from the
        // from address and any identity element. Other types get no room id here.
        if (elvavoMessage.dbMessage.getChatId() != null) {
            switch (elvavoMessage.dbMessage.getChatId()) {
                case groupchat:
                    String roomId = org.jivesoftware.smack.packet.MessageExtras.getRoomId(packet);
                    if (roomId != null) {
                        elvavoMessage.getDbMessage().setRoomId(roomId);
                    }
                    break;

                case chat:
                    ElvavoChatMember chatMember = elvavoMessage.getPeerMember();
                    if (chatMember != null) {
                        elvavoMessage.getDbMessage().setRoomId(chatMember.getKeyString());
                    }
                    break;

                default:
                    break;
            }
        }
        return elvavoMessage;
    }

    /**
     * Only non-null fields are copied, so absent values leave the packet's defaults. Extensions
     * are added as the same objects, not copies, so the packet and the message share them.
     */
    public static Message toPacket(ElvavoMessage message) {
        Message resultMessage = new Message();

        if (message.packetId != null) {
            resultMessage.setPacketID(message.packetId);
        } else {
            resultMessage.setPacketID(message.getMessageId());
        }

        if (message.from != null) {
            resultMessage.setFrom(message.from);
        }
        if (message.to != null) {
            resultMessage.setTo(message.to);
        }
        if (message.body != null) {
            resultMessage.setBody(message.body);
        }
        if (message.dbMessage.getChatId() != null) {
            // The packet type is looked up by the name of the row's chat type, so the two enums
            // must share constant names.
            resultMessage.setType(Message.Type.fromString(message.dbMessage.getChatId().name()));
        }

        // The room id travels in the packet only for group chats; one-to-one chats rebuild theirs
        // from the peer on arrival.
        if (MessageType.groupchat == message.dbMessage.getChatId() && message.dbMessage.getRoomId() != null) {
            org.jivesoftware.smack.packet.MessageExtras.setRoomId(resultMessage, message.dbMessage.getRoomId());
        }

        if (message.threadId != null) {
            resultMessage.setThread(message.threadId);
        }

        // getCreationDate always builds a new Date, so this branch runs whenever the row exists.
        if (message.getCreationDate() != null) {
            org.jivesoftware.smack.packet.MessageExtras.setCreationDate(resultMessage, message.getCreationDate().getTime());
        }

        if (message.error != null) {
            resultMessage.setError(message.error);
        }

        for (org.jivesoftware.smack.packet.PacketExtension extension : message.extensions) {
            resultMessage.addExtension(extension);
        }

        return resultMessage;
    }

    /**
     * Serialises through toPacket. findExtension and insertIntoDatabase also use it to log the
     * whole message.
     */
    public String toXml() {
        Message message = ElvavoMessage.toPacket(this);
        return message.toXML().toString();
    }

    /**
     * Get chat message from cursor
     */
    @Nonnull
    public static ElvavoMessage fromCursor(@Nonnull Cursor cursor) {
        // A live cached instance is returned without reading the cursor further. In-memory state
        // then wins over the row's columns.
        final String messageId = cursor.getString(cursor.getColumnIndex("messageId"));
        final WeakReference<ElvavoMessage> ref = messageCache.get(messageId);
        ElvavoMessage message;

        if (ref != null) {
            message = ref.get();
            if (message != null) {
                return message;
            }
        }

        // On a miss the row is loaded into a new table object, rebuilt through fromDbMessage and
        // cached under the cursor's messageId column.
        ChatMessageTable chatDbMessage = DatabaseFactory.createChatMessage();
        chatDbMessage.loadFromCursor(cursor);

        message = fromDbMessage(chatDbMessage);
        WeakReference<ElvavoMessage> cache = new WeakReference<ElvavoMessage>(message);
        messageCache.put(cursor.getString(cursor.getColumnIndex("messageId")), cache);

        return message;
    }


    /**
     * Rebuilds a message from a stored row. Sender and recipient participant ids become JIDs, and
     * stored tags, media and location become extensions again, so getElement works on stored
     * messages as it does on received ones. An id of -1 means no participant is stored.
     */
    public static ElvavoMessage fromDbMessage(ChatMessageTable dbMessage) {

        ElvavoMessage m = new ElvavoMessage();
        m.localId = ElvavoDatabase.User.CURRENT_USER.getJid();
        m.dbMessage = dbMessage;
        m.packetId = m.dbMessage.getMessageId();

        long sender = m.dbMessage.getSenderId();
        long recipient = m.dbMessage.getRecipientId();
        if (-1L != sender) {
            ChatParticipant p = (ChatParticipant) m.dbContext.findById(ElvavoTable.ChatParticipant, sender);
            if (p != null) {
                m.setFrom(p.getJid());
                // For a participant with a social identity type, its chat entity is attached as an
                // element. addElement keeps it only if it is a PacketExtension.
                if (p.getIdentityType().isSocialType()) {
                    m.addElement((MessageElement) p.toChatEntity());
                }
            }
        }
        if (-1L != recipient) {
            ChatParticipant p = (ChatParticipant) m.dbContext.findById(ElvavoTable.ChatParticipant, recipient);
            if (p != null) {
                m.setTo(p.getJid());
            }
        }
        if (m.dbMessage.getContent() != null) {
            m.body = m.dbMessage.getContent();
        }

        // The row's tags may be null, and addElement ignores null.
        m.addElement((MessageElement) m.dbMessage.getTags());

        // Media data, file and resource are only restored when the content type is a media type.
        // For ephemeral content the TTL is taken from the media row.
        if (m.ensureMediaElements()) {
            EmbeddedDataElement embeddedData = m.mediaElements.getEmbeddedData();
            EmbeddedFileElement embeddedFile = m.mediaElements.getEmbeddedFile();
            EmbeddedResource embeddedResource = m.mediaElements.getEmbeddedResource();
            if (embeddedData != null) {
                m.addElement((MessageElement) embeddedData);
            }
            if (embeddedFile != null) {
                m.addElement((MessageElement) embeddedFile);
            }
            if (embeddedResource != null) {
                m.addElement((MessageElement) embeddedResource);
            }
            switch (m.dbMessage.getContentType()) {
                case ephemeral:
                    m.ephemeralTtl = m.mediaElements.getEphemeralTtl();
                    break;
                default:
                    break;
            }
        }

        // The SMS row is loaded at once for SMS content so getSmsMessageIfLoaded can return it.
        if (m.getDbMessage().getContentType() == MessageContentType.sms) {
            m.ensureSmsMessage();
        }

        double geoLatitude = m.dbMessage.getLatitude();
        double geoLongtitude = m.dbMessage.getLongitude();
        // -1 on either coordinate is the row's "no location" marker, so a location is rebuilt only
        // when both are set.
        if (-1d != geoLatitude && -1d != geoLongtitude) {
            m.addExtension(new GeolocElement(geoLatitude, geoLongtitude));
        }

        // Tracking the row means a later saveAll on this message writes any changes made to it.
        m.dbContext.track(m.dbMessage);
        return m;
    }

    /**
     * Turns a message into a new outgoing one with a fresh row. The id is localId + ".out." +
     * generateOutgoingId(), for example "<jid>.out.1234.abc". localId must already be set. Media
     * and SMS references are dropped so they are found or created again for the new row.
     */
    public static ElvavoMessage prepareOutgoing(ElvavoMessage message) {

        message.dbMessage = (ChatMessageTable) message.dbContext.create(ElvavoTable.ChatMessage);
        message.dbMessage.setMessageId(message.localId + ".out." + ElvavoMessage.generateOutgoingId());
        message.packetId = message.dbMessage.getMessageId();
        message.dbMessage.setDirection(MessageDirection.OUTGOING);
        message.dbMessage.setDate(message.dbMessage.getDate());
        message.setFrom(message.localId);
        message.mediaElements = null;
        message.smsMessage = null;
        return message;
    }

    /**
     * Sets up a new outgoing message in a room and caches it under its generated id, so fromCursor
     * returns this same instance once the row is read back.
     */
    public static ElvavoMessage createOutgoing(String roomId, MessageType messageType) {
        ElvavoMessage message = new ElvavoMessage();

        message.localId = ElvavoDatabase.User.CURRENT_USER.getJid();

        prepareOutgoing(message);

        message.dbMessage.setRoomId(roomId);
        message.dbMessage.setMessageType(messageType);

        WeakReference<ElvavoMessage> messageRef = new WeakReference<ElvavoMessage>(message);
        messageCache.put(message.dbMessage.getMessageId(), messageRef);

        return message;
    }

    /**
     * Loaded lazily by ensureMediaElements and ensureSmsMessage; they stay null while the content
     * type does not call for them.
     */
    private MediaItemDb mediaElements = null;
    private DBSmsMessage smsMessage = null;

    public ChatMessageTable getDbMessage() {
        return dbMessage;
    }


    /**
     * Null unless the content type is a media type; the first call may create the media row.
     */
    @Nullable
    public MediaItemDb getMediaElements() {
        ensureMediaElements();
        return mediaElements;
    }

    @Nullable
    public DBSmsMessage getSmsMessage() {
        ensureSmsMessage();
        return smsMessage;
    }

    /**
     * Returns only what is already loaded and never touches the database.
     */
    @Nullable
    public DBSmsMessage getSmsMessageIfLoaded() {
        return smsMessage;
    }


    /**
     * Creates a copy for sending as a new outgoing message. The clone gets its own copy of the
     * extensions list and its own record context. prepareOutgoing then gives the clone a new row
     * and a new id.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // super.clone copies field references, so the clone would share the extensions list and
        // context. Both are replaced before prepareOutgoing, because that method creates the new
        // row through the clone's context.
        ElvavoMessage clone = (ElvavoMessage) super.clone();
        clone.extensions = Lists.newCopyOnWriteArrayList(extensions);
        clone.dbContext = new RecordManager();
        prepareOutgoing(clone);
        // The one-time ephemeral payload is stripped from the copy: its data extension is removed
        // and its TTL is zeroed.
        if (getDbMessage().getContentType() == MessageContentType.ephemeral) {
            EmbeddedDataElement ephemeralData = clone.getEmbeddedElement();
            if (ephemeralData != null) {
                clone.removeExtension(ephemeralData);
            }
            clone.ephemeralTtl = 0;
        }

        ChatMessageTable table = clone.getDbMessage();
        if (getDbMessage().getContent() != null) {
            // Text of incoming messages goes through convertIncomingText for both the row and the
            // body; outgoing text is copied as it is.
            if (getDbMessage().getDirection() == MessageDirection.INCOMING) {
                table.setContent(ElvavoStringUtils.convertIncomingText(getDbMessage().getContent()));
                clone.body = ElvavoStringUtils.convertIncomingText(clone.body);
            } else {
                table.setContent(getDbMessage().getContent());
            }
        }
        table.setRoomId(getDbMessage().getRoomId());
        // The content type must be on the new row before the ensureMediaElements call below.
        // Otherwise the clone's media row would not be created and no media would be copied.
        table.setContentType(getDbMessage().getContentType());
        table.setStatus(getDbMessage().getStatus());
        table.setSenderId(getDbMessage().getSenderId());
        table.setRecipientId(getDbMessage().getRecipientId());

        // Media is copied only when both rows exist. Ephemeral data is skipped and the TTL is
        // forced to 0, matching the removal above.
        if (clone.ensureMediaElements() && ensureMediaElements()) {
            if (dbMessage.getContentType() != MessageContentType.ephemeral) {
                clone.mediaElements.setEmbeddedData(mediaElements.getEmbeddedData());
            }
            clone.mediaElements.setEmbeddedFile(mediaElements.getEmbeddedFile());
            clone.mediaElements.setEmbeddedResource(mediaElements.getEmbeddedResource());
            clone.mediaElements.setEphemeralTtl(0);
            clone.mediaElements.setFileLocalPath(mediaElements.getFileLocalPath());
            clone.mediaElements.setRoomId(mediaElements.getRoomId());
            clone.mediaElements.setType(mediaElements.getType());
        }

        return clone;
    }


    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    /**
     * Content type lives on the row, not on this object, so it needs dbMessage to be set.
     */
    public MessageContentType getContentType() {
        return dbMessage.getContentType();
    }

    public void setContentType(MessageContentType contentType) {
        dbMessage.setContentType(contentType);
    }

    public void setMessageType(MessageType messageType) {
        dbMessage.setMessageType(messageType);
    }

    /**
     * Stores the value as the row's expected read count.
     */
    public void setIntValue(int expectedReadCount) {
        dbMessage.setExpectedReadCount(expectedReadCount);
    }

    /**
     * Stores the flag as the row's recipient-read value.
     */
    public void setBooleanValue(boolean recipientRead) {
        dbMessage.setRecipientRead(recipientRead);
    }


    @Override
    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setThreadId(String threadId) {
        this.threadId = threadId;
    }

    public String getThreadId() {
        return this.threadId;
    }

    @Nullable
    public EmbeddedDataElement getEmbeddedElement() {
        return (EmbeddedDataElement) getElement(MessageElementType.EMBEDDED_DATA);
    }

    @Nullable
    public EmbeddedFileElement getEmbeddedFileElement() {
        return (EmbeddedFileElement) getElement(MessageElementType.EMBEDDED_FILE);
    }

    @Nullable
    public EmbeddedResource getResourceElement() {
        return (EmbeddedResource) getElement(MessageElementType.RESOURCE);
    }

    /**
     * Null when the content type is not a media type, since no media row exists then.
     */
    @Nullable
    public String getFileLocalPath() {
        return ensureMediaElements() ? mediaElements.getFileLocalPath() : null;
    }

    /**
     * Saves straight away. saveAll writes every record the context tracks, not just the media row.
     */
    public void setFileLocalPath(String value) {
        if (ensureMediaElements()) {
            mediaElements.setFileLocalPath(value);
            this.dbContext.track(mediaElements);
            this.dbContext.saveAll();
        }
    }

    /**
     * True only for an incoming ephemeral message whose TTL is still positive.
     */
    @Override
    public boolean isEphemeralExist() {
        return MessageContentType.ephemeral == getContentType()
                && getDbMessage() != null
                && getDbMessage().getDirection() == MessageDirection.INCOMING
                && getEphemeralTtl() > 0;
    }

    /**
     * One-shot read of an ephemeral payload. The data comes from the extension, which is then
     * removed, or else from the media row. The media row's data and TTL are cleared and saved
     * before decrypting, so a second call finds nothing and returns null. If decryption gives null
     * the payload is still gone.
     */
    @Override
    public byte[] getEphemeralImageByte() {
        if (MessageContentType.ephemeral == getContentType() && ensureMediaElements()) {
            EmbeddedDataElement embeddedElement = getEmbeddedElement();
            if (embeddedElement == null) {
                embeddedElement = mediaElements.getEmbeddedData();
                if (embeddedElement == null) {
                    return null;
                }
            } else {
                removeExtension(embeddedElement);
            }

            mediaElements.setEmbeddedData(null);
            mediaElements.setEphemeralTtl(0);
            dbContext.saveAll();

            String encryptEphemeralData = embeddedElement.getData();
            String ephemeralData = ElvavoSimpleCrypto.decrypt(encryptEphemeralData);
            if (ephemeralData != null) {
                // The decrypted text is Base64, and decoding it gives the raw image bytes.
                return Base64.decode(ephemeralData, Base64.DEFAULT);
            } else {
                ElvavoLog.error("Error on decrypt ephemeralData!");
            }
        }
        return null;
    }

    public int getEphemeralTtl() {
        // Reports 0 for any content type other than ephemeral, whatever the field holds.
        return (MessageContentType.ephemeral == getContentType()) ? this.ephemeralTtl : 0;
    }

    @Override
    public void setTtlForEphemeral(int ttl) {
        this.ephemeralTtl = ttl;
    }

    /**
     * Body text or any embedded data, file or resource counts as content. A location or chat state
     * alone does not.
     */
    public boolean hasContent() {
        return getBody() != null
                || getEmbeddedElement() != null
                || getEmbeddedFileElement() != null
                || getResourceElement() != null;
    }

    /**
     * Lookup order: client receipt, server receipt, displayed receipt, then the row's id, then
     * packetId. A receipt is identified by the id of the message it acknowledges.
     */
    @Override
    @Nullable
    public String getMessageId() {
        String id = null;

        MessageElement elementClientReceipt = getElement(MessageElementType.CLIENT_RECEIPT);
        if (elementClientReceipt != null) {
            id = ((GenericElement) elementClientReceipt).getId();
        } else {
            MessageElement elementServerReceipt = getElement(MessageElementType.SERVER_RECEIPT);
            if (elementServerReceipt != null) {
                id = ((GenericElement) elementServerReceipt).getId();
            } else {
                MessageElement elementDisplayedReceipt = getElement(MessageElementType.DISPLAYED_RECEIPT);
                if (elementDisplayedReceipt != null) {
                    id = ((GenericElement) elementDisplayedReceipt).getId();
                } else {
                    if (dbMessage != null) {
                        id = dbMessage.getMessageId();
                    } else if (packetId != null) {
                        id = packetId;
                    } else {
                        id = null;
                    }
                }
            }
        }

        return id;
    }

    /**
     * Checks in order: SMS content, a team JID for the peer, group chat, tags containing
     * "notification", then the identity element's type. NATIVE is the default. The peer is the
     * recipient for outgoing messages and the sender otherwise, so a team peer gives SYSTEM_TEAM
     * even in a group.
     */
    public ElvavoChatType getChatType() {
        ElvavoChatType chatType = ElvavoChatType.NATIVE;

        if (getDbMessage().getContentType() == MessageContentType.sms) {
            chatType = ElvavoChatType.SMS;
        } else {
            String jidOfPeer = null;

            if (MessageDirection.OUTGOING == dbMessage.getDirection()) {
                jidOfPeer = getTo();
            } else {
                jidOfPeer = getFrom();
            }

            if (jidOfPeer != null && ChatAddresses.isTeamJid(jidOfPeer)) {
                chatType = ElvavoChatType.SYSTEM_TEAM;
            } else {
                try {
                    if (MessageType.groupchat == dbMessage.getChatId()) {
                        return ElvavoChatType.GROUP;
                    }
                } catch (Exception ex) {
                    ElvavoLog.error(LOG_TAG, ex.getMessage(), ex);
                }

                TagsElement element = (TagsElement) getElement(MessageElementType.TAGS);
                if (element != null) {
                    String tag = element.getTags();
                    // A substring test, so tags such as "x,notification" or "notifications" both
                    // give SYSTEM_TEAM.
                    if (tag != null && tag.contains("notification")) {
                        return ElvavoChatType.SYSTEM_TEAM;
                    }
                }

                IdentityElement element1 = (IdentityElement) getElement(MessageElementType.ELVAVO_IDENTITY);
                if (element1 != null) {
                    chatType = element1.getType();
                }
            }
        }

        return chatType;
    }

    /**
     * findExtension returns the first match, so the earliest identity element added wins.
     */
    @Nullable
    public IdentityElement getIdentityElement() {
        return (IdentityElement) getElement(MessageElementType.ELVAVO_IDENTITY);
    }

    /**
     * Appends without checking. If an identity is already present, the new one is shadowed by it
     * in getIdentityElement.
     */
    public void setIdentityElement(IdentityElement element) {
        addElement(element);
    }

    /**
     * The sender's identity from the full JID the channel is logged in with: its user name as id,
     * NATIVE type. An identity already on the message (a social one) is kept; a null JID adds none.
     */
    public void setIdentityElement(@Nullable String fullJid) {
        if (fullJid != null && getIdentityElement() == null) {
            IdentityElement element = new IdentityElement();
            element.setId(StringUtils.parseName(fullJid));
            element.setType(ElvavoChatType.NATIVE);
            element.setText("");
            setIdentityElement(element);
        }
    }

    /**
     * Outgoing messages use the current user's JID and incoming ones the from address, reduced to
     * a bare JID. An identity element supplies the alias, chat type and team name. Returns null
     * when no address is known.
     */
    public ElvavoChatMember getSenderMember() {
        String name;

        if (MessageDirection.OUTGOING == dbMessage.getDirection()) {
            name = ElvavoDatabase.User.CURRENT_USER.getJid();
        } else {
            name = getFrom();
        }

        if (name == null) {
            ElvavoLog.error(LOG_TAG, "getSender can NOT get sender's address");
            return null;
        }

        String index = StringUtils.parseBareAddress(name);

        IdentityElement element = getIdentityElement();
        if (element != null) {
            ElvavoChatMember m = new ElvavoChatMember();
            m.setAlias(element.getId());
            m.setChatType(element.getType());
            m.setTeamName(element.getText());
            m.setJid(index);
            return m;
        } else {
            return new ElvavoChatMember(index);
        }
    }

    /**
     * Outgoing messages resolve the to address, and group chats give null because a room has no
     * single recipient. Incoming messages resolve the current user with no identity element. The
     * participant table is tried first, then a social contact matching the identity's network. The
     * last fallback is a plain member typed SMS or NATIVE from getChatType.
     */
    public ElvavoChatMember getRecipientMember() {
        String name = null;
        IdentityElement element = null;
        if (MessageDirection.OUTGOING == dbMessage.getDirection()) {
            name = getTo();
            element = getIdentityElement();
            if (MessageType.groupchat == dbMessage.getChatId()) {
                ElvavoLog.error(LOG_TAG, "DO NOT create chat member for jid:" + name);
                return null;
            }
        } else {
            name = ElvavoDatabase.User.CURRENT_USER.getJid();
        }

        if (name == null) {
            ElvavoLog.error("can NOT get recipient's address");
            return null;
        }

        String index = StringUtils.parseBareAddress(name);
        // The room id is passed so the participant is looked up within this message's room.
        ChatParticipant participant = DatabaseFactory.ChatParticipantQueries.findOrCreateParticipant(index, getChatType(), dbMessage.getRoomId(), false);
        ElvavoChatMember m = null;
        if (participant != null) {
            m = ElvavoChatMember.fromParticipant(participant);
        }
        if (null == m) {
            SocialContactTable contact = null;
            if (null != element) {
                contact = DatabaseFactory.SocialContactQueries.findSocialContact(index, element.getType().toSocialNetworkType(SocialNetworkType.FACEBOOK));
            }
            if (null == contact) {
                m = new ElvavoChatMember(index);
                switch (getChatType()) {
                    case SMS:
                        m.setChatType(ElvavoChatType.SMS);
                        break;
                    default:
                        m.setChatType(ElvavoChatType.NATIVE);
                        break;
                }
            } else {
                m = new ElvavoChatMember(index, contact.getSocialId(), element.getType(), contact.getChatId());
            }
        }
        return m;
    }

    /**
     * The other party: the sender for incoming messages, the recipient for outgoing ones, and null
     * for outgoing group messages.
     */
    public ElvavoChatMember getPeerMember() {
        if (MessageDirection.OUTGOING == dbMessage.getDirection()) {
            if (MessageType.groupchat == dbMessage.getChatId()) {
                return null;
            }
            return getRecipientMember();
        } else {
            return getSenderMember();
        }
    }


    /**
     * Adds at most one request element; a second call only logs.
     */
    public void addClientRequest() {
        if (getElement(MessageElementType.CLIENT_REQUEST) == null) {
            GenericElement clientRequest = new GenericElement(MessageElementType.CLIENT_REQUEST);

            addElement(clientRequest);
        } else {
            ElvavoLog.debug("The message already contains CLIENT_REQUEST.");
        }
    }

    /**
     * Same single-instance rule as addClientRequest, for the server request element.
     */
    public void addServerRequest() {
        if (getElement(MessageElementType.SERVER_REQUEST) == null) {
            GenericElement serverRequest = new GenericElement(MessageElementType.SERVER_REQUEST);

            addElement(serverRequest);
        } else {
            ElvavoLog.debug("The message already contains SERVER_REQUEST.");
        }
    }

    @Nullable
    public GeolocElement getGeolocElement() {
        return (GeolocElement) getElement(MessageElementType.XMPP_GEOLOC);
    }

    /**
     * Covers identity, addresses and the five chat states; any other type returns null. Each
     * MessageState maps to one of the chat states here, so addChatState always gets an element.
     */
    public static MessageElement createElement(MessageElementType messageElementType) {
        MessageElement element = null;
        if (messageElementType.equals(MessageElementType.ELVAVO_IDENTITY)) {
            element = new IdentityElement();
        } else if (messageElementType.equals(MessageElementType.ELVAVO_ADDRESSES)) {
            element = new MessageAddresses();
        } else if (messageElementType.equals(MessageElementType.CHATSTATES_ACTIVE)) {
            element = new ChatStateElement(MessageElementType.CHATSTATES_ACTIVE.getName());
        } else if (messageElementType.equals(MessageElementType.CHATSTATES_COMPOSING)) {
            element = new ChatStateElement(MessageElementType.CHATSTATES_COMPOSING.getName());
        } else if (messageElementType.equals(MessageElementType.CHATSTATES_PAUSED)) {
            element = new ChatStateElement(MessageElementType.CHATSTATES_PAUSED.getName());
        } else if (messageElementType.equals(MessageElementType.CHATSTATES_INACTIVE)) {
            element = new ChatStateElement(MessageElementType.CHATSTATES_INACTIVE.getName());
        } else if (messageElementType.equals(MessageElementType.CHATSTATES_GONE)) {
            element = new ChatStateElement(MessageElementType.CHATSTATES_GONE.getName());
        }

        return element;
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T extends MessageElement> T getElement(MessageElementType type) {
        T element = null;
        org.jivesoftware.smack.packet.PacketExtension extension = findExtension(type.getName(), type.getNamespace());
        try {
            element = (T) extension;
        } catch (Exception ex) {
            ElvavoLog.wtf("This element type casted to a wrong class : " + extension.getClass().getSimpleName(), ex);
        }
        return element;
    }

    /**
     * The element matched as findExtension matches it: a null name takes any element of the
     * namespace.
     */
    @Nullable
    @SuppressWarnings("unchecked")
    public <T extends MessageElement> T findElement(String elementName, String namespace) {
        return (T) findExtension(elementName, namespace);
    }

    /**
     * True when any element named "request" in the "urn:xmpp:receipts" namespace is present.
     */
    public boolean hasRequestReceipt() {
        return null != findExtension("request", "urn:xmpp:receipts");
    }

    /**
     * Builds an outgoing receipt to this message's sender in the same room and chat type. Its row
     * id is overwritten with the acknowledged id, and its CLIENT_RECEIPT element carries that id,
     * so getMessageId on the receipt returns messageId. The cache still holds it under the
     * generated id. Returns null for a null messageId or an unknown sender.
     */
    public ElvavoMessage createReceipt(String messageId) {
        ElvavoMessage response = null;
        if (messageId != null) {
            String from = StringUtils.parseBareAddress(getFrom());
            if (from == null) {
                ElvavoLog.error(LOG_TAG, "CANNOT get from");
            } else {
                response = ElvavoMessage.createOutgoing(dbMessage.getRoomId(), dbMessage.getChatId());
                response.setTo(this.getFrom());
                response.getDbMessage().setMessageId(messageId);
                response.addExtension(new GenericElement(MessageElementType.CLIENT_RECEIPT.getName(),
                        MessageElementType.CLIENT_RECEIPT.getNamespace(),
                        messageId));
                response.setMessageType(MessageType.normal);
            }
        }
        return response;
    }

    /**
     * Linear scan where the first match wins. A null namespace matches nothing, and a null element
     * name matches any element in the namespace. Null entries are logged with the message XML and
     * skipped.
     */
    protected org.jivesoftware.smack.packet.PacketExtension findExtension(String elementName, String namespace) {
        if (namespace != null) {
            for (org.jivesoftware.smack.packet.PacketExtension ext : extensions) {
                if (ext == null) {
                    ElvavoLog.error("Error!!!" + "getExtension:element name:" + elementName + " namespace:" + namespace + " xml:" + this.toXml());
                    continue;
                }
                if (elementName == null || elementName.equals(ext.getElementName())) {
                    if (namespace.equals(ext.getNamespace())) {
                        return ext;
                    }
                }
            }
        }
        return null;
    }


    /**
     * A read-only view over the live list, so later additions show through it.
     */
    protected List<org.jivesoftware.smack.packet.PacketExtension> getExtensionsUnmodifiable() {
        return Collections.unmodifiableList(extensions);
    }

    public void addExtension(org.jivesoftware.smack.packet.PacketExtension e) {
        extensions.add(e);
    }

    public int getExtensionCount() {
        return extensions.size();
    }

    /**
     * Removes the first element equal to e; nothing changes if it is absent.
     */
    protected void removeExtension(org.jivesoftware.smack.packet.PacketExtension e) {
        extensions.remove(e);
    }

    /**
     * Resolves sender and recipient participant ids, fills the row according to the content type
     * and saves the whole context. An unknown room id returns before anything is saved. Without a
     * room id both ids stay -1. Exceptions are logged with the message XML and not rethrown.
     */
    public void insertIntoDatabase() {
        ElvavoLog.debug("Start inserting to database...");

        try {

            ElvavoChatMember sender = getSenderMember();
            ElvavoChatMember recipient = getRecipientMember();
            String roomId = getDbMessage().getRoomId();

            long senderId = -1L;
            long recipientId = -1L;
            ElvavoChatRoom chatRoom = null;
            if (roomId != null) {
                chatRoom = ElvavoChatRoom.getRoomById(roomId);
                if (chatRoom == null) {
                    ElvavoLog.error("ChatRoom id = " + roomId + " not Exists! No Inserting!");
                    return;
                }
                // In group rooms the sender's nickname is stored and the participant is matched on
                // JID and identity, falling back to a lookup with null identity values. Other
                // rooms save both members through getParticipantIds.
                if (chatRoom.getRecord().getChatType() == ElvavoChatType.GROUP) {
                    if (sender != null) {
                        XmppNickElement nameElement = getElement(MessageElementType.XMPP_NICK);
                        if (nameElement != null && nameElement.getNickname() != null) {
                            DatabaseFactory.AttributeQueries.saveNickname(sender.getJid(), nameElement.getNickname());
                        }

                        ChatParticipant participant = null;
                        IdentityElement identityElement = getIdentityElement();

                        if (identityElement == null) {
                            participant = DatabaseFactory.ChatParticipantQueries.findParticipant(sender.getJid(), roomId);
                            if (participant == null) {
                                participant = DatabaseFactory.ChatParticipantQueries.findParticipantWithIdentity(sender.getJid(), roomId, null, null);
                            }
                        } else {
                            participant = DatabaseFactory.ChatParticipantQueries.findParticipantWithIdentity(sender.getJid(), roomId, identityElement.getId(), identityElement.getType().name());
                            if (participant == null) {
                                participant = DatabaseFactory.ChatParticipantQueries.findParticipantWithIdentity(sender.getJid(), roomId, null, null);
                            }
                        }

                        if (participant != null) {
                            senderId = participant.getId();
                        } else {
                            ElvavoLog.error("Cannot find sender chat participant, insert an inactive one!");
                            // A sender not found in the room is stored as an inactive participant,
                            // so the message still gets a valid sender id.
                            sender.setActive(false);
                            participant = sender.saveToDatabase(roomId, chatRoom.getRecord().getId());
                            if (participant != null) {
                                senderId = participant.getId();
                            }
                        }
                    }
                    if (recipient != null) {
                        ChatParticipant participant = DatabaseFactory.ChatParticipantQueries.findParticipant(recipient.getJid(), roomId);
                        if (participant != null) {
                            recipientId = participant.getId();
                        }
                    }
                } else {
                    // Index 0 is the sender's id and index 1 the recipient's, with -1 where none
                    // was saved.
                    long[] participantIds = getParticipantIds(sender, recipient);
                    senderId = participantIds[0];
                    recipientId = participantIds[1];
                }
            }

            ElvavoLog.debug("sender's _id is:" + senderId);
            ElvavoLog.debug("recipient's _id is:" + recipientId);
            // Tags are copied from the element onto the row; a null element leaves the row with
            // null tags.
            TagsElement tags = (TagsElement) getElement(MessageElementType.TAGS);
            dbMessage.setTags(tags);

            boolean isInsertionSuccessful = false;
            // A null content type inserts nothing, so the row is untracked below.
            if (getContentType() != null) {

                switch (getContentType()) {
                    case sms:
                        // SMS cost and part count are worked out before the row is filled, then
                        // the row is stored like normal text.
                        prepareSmsData();
                        ElvavoLog.debug("Start inserting normal message");
                        isInsertionSuccessful = insertNormalMessage(senderId, recipientId);
                        break;
                    case normal:
                    case json:
                        ElvavoLog.debug("Start inserting normal message");
                        isInsertionSuccessful = insertNormalMessage(senderId, recipientId);
                        break;
                    case animation:
                    case sticker:
                    case voice_sticker:
                    case youtube:
                    case youku:
                    case itunes:
                        ElvavoLog.debug("Start inserting message of resource");
                        isInsertionSuccessful = insertResourceMessage(senderId, recipientId);
                        break;
                    // Feature messages are skipped, so their row is untracked and not saved.
                    case feature:
                        ElvavoLog.debug("Found feature tag... Ignore now!");
                        break;
                    default:
                        ElvavoLog.debug("Start inserting message of media");
                        isInsertionSuccessful = insertMediaMessage(senderId, recipientId);
                        break;
                }
            }

            // A successful insert caches this instance under its row id and moves the room's
            // last-message date to this message's date.
            if (isInsertionSuccessful) {
                WeakReference<ElvavoMessage> cache = new WeakReference<ElvavoMessage>(this);
                messageCache.put(getDbMessage().getMessageId(), cache);
                if (chatRoom != null) {
                    chatRoom.getRecord().setLastMessageDate(getDbMessage().getDate());
                    dbContext.track(chatRoom.roomRecord);
                }
            } else {
                ElvavoLog.debug("remove message content, no need to insert, may be just control message");
                // Untracking keeps the row out of saveAll, so control messages with nothing to
                // store leave no row.
                dbContext.untrack(dbMessage);
            }

            ElvavoLog.debug("Start push all data in context");
            dbContext.saveAll();
        } catch (Exception e) {
            ElvavoLog.error("Failed to insert message to database:" + this.toXml());
            ElvavoLog.error("ElvavoConnect", e.getMessage(), e);
        }

        ElvavoLog.debug("Already inserted to database");
    }

    /**
     * Saves sender and recipient as participants of the message's room, with -1 as the room record
     * id. Without a room id nothing is saved and both ids are -1.
     */
    @Nonnull
    private long[] getParticipantIds(ElvavoChatMember _sender, ElvavoChatMember _recipient) {
        ElvavoChatMember sender = null;
        ElvavoChatMember recipient = null;
        long senderId = -1L;
        long recipientId = -1L;
        ChatParticipant senderParticipant = null;
        ChatParticipant recipientParticipant = null;
        String roomId = dbMessage.getRoomId();

        if (roomId != null) {
            sender = _sender;
            if (sender != null) {
                XmppNickElement nickElement = (XmppNickElement) getElement(MessageElementType.XMPP_NICK);
                if (nickElement != null && nickElement.getNickname() != null) {
                    DatabaseFactory.AttributeQueries.saveNickname(sender.getJid(), nickElement.getNickname());
                }
                senderParticipant = sender.saveToDatabase(roomId, -1L);
            }

            recipient = _recipient;
            if (recipient != null) {
                recipientParticipant = recipient.saveToDatabase(roomId, -1L);
            }
        }

        if (senderParticipant != null) {
            senderId = senderParticipant.getId();
        }
        if (recipientParticipant != null) {
            recipientId = recipientParticipant.getId();
        }
        return new long[]{senderId, recipientId};
    }

    /**
     * Status only moves forward in enum declaration order, so a status declared before the current
     * one is ignored. The row must already hold a status, because Enum.compareTo throws on null.
     */
    public void setStatus(MessageStatus status) {
        if (status.compareTo(dbMessage.getStatus()) > 0) {
            dbMessage.setStatus(status);
        }
    }

    /**
     * Returns false without touching the row when there is no body. The date is set only for new
     * rows and outgoing messages: a delay element's time wins, a positive stored date is kept, and
     * otherwise the current time is used. For example, a delay of 5000 ms sets the date to 5000,
     * and no delay with a stored date of 0 sets the current time.
     */
    private boolean insertNormalMessage(long senderId, long recipientId) {
        if (getBody() != null) {
            dbMessage.setContent(getBody());
        } else {
            return false;
        }

        if (dbMessage.isNewRecord() || dbMessage.getDirection() == MessageDirection.OUTGOING) {
            DelayElement delayElement = getElement(MessageElementType.XMPP_DELAY);
            long timestamp = -1;
            if (delayElement != null) {
                Date date = delayElement.getDate();
                if (date != null) {
                    timestamp = date.getTime();
                }
            }
            if (timestamp != -1) {
                dbMessage.setDate(timestamp);
                ElvavoLog.debug(LOG_TAG, "insertNormalMessage " + dbMessage.getMessageId() + " delay time " + timestamp);
            } else if (dbMessage.getDateOrDefault(-1) <= 0L) {
                // use the current time on client side if there is neither a server delay time nor a stored date
                timestamp = System.currentTimeMillis();
                dbMessage.setDate(timestamp);
                ElvavoLog.debug(LOG_TAG, "insertNormalMessage " + dbMessage.getMessageId() + " client time " + timestamp);
            }else {
                ElvavoLog.debug(LOG_TAG, "insertNormalMessage "+dbMessage.getMessageId () +" server time " +dbMessage.getDate());
            }


        }
        dbMessage.setSenderId(senderId);
        dbMessage.setRecipientId(recipientId);

        GeolocElement geolocElement = getGeolocElement();
        if (geolocElement != null) {
            dbMessage.setLatitude(geolocElement.latitude);
            dbMessage.setLongitude(geolocElement.longitude);
            ElvavoLog.debug(LOG_TAG, "Location:" + geolocElement.latitude + " " + geolocElement.longitude);
        }

        // An unsupported element switches the content type after the body has been stored as
        // content.
        UnsupportedElement unsupportedElement = getElement(MessageElementType.UNSUPPORTED);
        if (unsupportedElement != null) {
            setContentType(MessageContentType.unsupport);
        }

        return true;
    }

    /**
     * Cost and part count come from the rate table for the region of the recipient's phone number,
     * parsed from its JID. A number that cannot be parsed gives a cost of 0 and a count of 0. The
     * success count is always reset to 0.
     */
    private void prepareSmsData() {
        ElvavoLog.debug("Start preparing SMS message");
        DBSmsMessage smsMessage = getSmsMessage();
        if (smsMessage == null) {
            ElvavoLog.fatal("SMS message cannot create SMS data?!");
        } else {
            double cost = 0;
            int count = 0;

            String message = getBody();
            Phonenumber.PhoneNumber phoneNumber = PhoneNumberParser.parsePhoneNumber(ElvavoStringUtils.jidToPhoneNumber(getRecipientMember().getJid()));

            if (phoneNumber == null) {
                ElvavoLog.fatal("How come the phone number is null!!");
            } else {
                String countryIso = PhoneNumberUtil.getInstance().getRegionCodeForNumber(phoneNumber);
                cost = DatabaseFactory.RateTableQueries.estimateSmsCost(countryIso, message);
                count = DatabaseFactory.RateTableQueries.countSmsParts(countryIso, message);
            }

            smsMessage.setSmsCost(cost);
            smsMessage.setSmsCount(count);
            smsMessage.setSmsSuccessCount(0);
        }
    }

    /**
     * Needs embedded data or a file, else returns false. The body is optional and stored as
     * content when present. The date follows the same rules as insertNormalMessage. Data, file,
     * TTL and room id go to the media row, and ephemeral data arrives there in its encrypted form.
     */
    private boolean insertMediaMessage(long senderId, long recipientId) {
        EmbeddedDataElement dataElement = (EmbeddedDataElement) getElement(MessageElementType.EMBEDDED_DATA);
        EmbeddedFileElement fileElement = (EmbeddedFileElement) getElement(MessageElementType.EMBEDDED_FILE);
        EphemeralElement ephemeralElement = getElement(MessageElementType.EPHEMERAL);

        if (dataElement == null && fileElement == null) {
            return false;
        }

        if (getBody() != null) {
            dbMessage.setContent(getBody());
        }

        if (dbMessage.isNewRecord() || dbMessage.getDirection() == MessageDirection.OUTGOING) {
            DelayElement delayElement = getElement(MessageElementType.XMPP_DELAY);
            long timestamp = -1;
            if (delayElement != null) {
                Date date = delayElement.getDate();
                if (date != null) {
                    timestamp = date.getTime();
                }
            }
            if (timestamp != -1) {
                dbMessage.setDate(timestamp);
                ElvavoLog.debug(LOG_TAG, "insertMediaMessage " + dbMessage.getMessageId() + " delay time " + timestamp);
            } else if (dbMessage.getDateOrDefault(-1) <= 0L) {
                // use the current time on client side if there is neither a server delay time nor a stored date
                timestamp = System.currentTimeMillis();
                dbMessage.setDate(timestamp);
                ElvavoLog.debug(LOG_TAG, "insertMediaMessage " + dbMessage.getMessageId() + " client time " + timestamp);
            }else {
                ElvavoLog.debug(LOG_TAG, "insertMediaMessage "+dbMessage.getMessageId () +" server time " +dbMessage.getDate());
            }

        }

        dbMessage.setSenderId(senderId);
        dbMessage.setRecipientId(recipientId);

        if (ensureMediaElements()) {
            if (dataElement != null) {
                mediaElements.setEmbeddedData(dataElement);
            }
            if (fileElement != null) {
                mediaElements.setEmbeddedFile(fileElement);
            }
            if (ephemeralElement != null) {
                mediaElements.setEphemeralTtl(ephemeralElement.ttl);
            }

            mediaElements.setRoomId(getDbMessage().getRoomId());
        }

        GeolocElement geolocElement = getGeolocElement();
        if (geolocElement != null) {
            dbMessage.setLatitude(geolocElement.latitude);
            dbMessage.setLongitude(geolocElement.longitude);
        }

        return true;
    }

    /**
     * Always returns true, even without a resource element. The date follows the same rules as the
     * other insert helpers, and the resource goes to the media row together with the room id.
     */
    private boolean insertResourceMessage(long senderId, long recipientId) {
        if (dbMessage.isNewRecord() || dbMessage.getDirection() == MessageDirection.OUTGOING) {
            DelayElement delayElement = getElement(MessageElementType.XMPP_DELAY);
            long timestamp = -1;
            if (delayElement != null) {
                Date date = delayElement.getDate();
                if (date != null) {
                    timestamp = date.getTime();
                }
            }
            if (timestamp != -1) {
                dbMessage.setDate(timestamp);
                ElvavoLog.debug(LOG_TAG, "insertResourceMessage " + dbMessage.getMessageId() + " delay time " + timestamp);
            } else if (dbMessage.getDateOrDefault(-1) <= 0L) {
                // use the current time on client side if there is neither a server delay time nor a stored date
                timestamp = System.currentTimeMillis();
                dbMessage.setDate(timestamp);
                ElvavoLog.debug(LOG_TAG, "insertResourceMessage " + dbMessage.getMessageId() + " client time " + timestamp);
            }else {
                ElvavoLog.debug(LOG_TAG, "insertResourceMessage "+dbMessage.getMessageId () +" server time " +dbMessage.getDate());
            }
        }

        dbMessage.setRoomId(getDbMessage().getRoomId());
        dbMessage.setSenderId(senderId);
        dbMessage.setRecipientId(recipientId);

        if (ensureMediaElements()) {

            EmbeddedResource embeddedResource = getResourceElement();
            if (embeddedResource != null) {
                mediaElements.setEmbeddedResource(embeddedResource);
                mediaElements.setRoomId(getDbMessage().getRoomId());
            }

        }

        GeolocElement geolocElement = getGeolocElement();
        if (geolocElement != null) {
            dbMessage.setLatitude(geolocElement.latitude);
            dbMessage.setLongitude(geolocElement.longitude);
        }

        return true;
    }

    /**
     * Adds the chat-state element for the given state; calling it twice adds two elements.
     */
    public void addChatState(ElvavoMessage.MessageState messageState) {
        addExtension((org.jivesoftware.smack.packet.PacketExtension) createElement(messageState.getElementType()));
    }

    /**
     * Null elements and elements that are not PacketExtensions are ignored without a log.
     */
    public void addElement(MessageElement element) {
        if (element != null) {
            if (element instanceof org.jivesoftware.smack.packet.PacketExtension) {
                addExtension((org.jivesoftware.smack.packet.PacketExtension) element);
            }
        }
    }

    /**
     * Returns the first chat state found, checked in the order active, composing, gone, inactive,
     * paused.
     */
    @Nullable
    public ChatStateElement getChatStateElement() {
        ChatStateElement chatStateElement = getElement(MessageElementType.CHATSTATES_ACTIVE);
        if (chatStateElement == null) {
            chatStateElement = getElement(MessageElementType.CHATSTATES_COMPOSING);
            if (chatStateElement == null) {
                chatStateElement = getElement(MessageElementType.CHATSTATES_GONE);
                if (chatStateElement == null) {
                    chatStateElement = getElement(MessageElementType.CHATSTATES_INACTIVE);
                    if (chatStateElement == null) {
                        chatStateElement = getElement(MessageElementType.CHATSTATES_PAUSED);
                    }
                }
            }
        }
        return chatStateElement;
    }

    /**
     * The current millis, a dot, then the value of StringUtils.randomString(3). Two ids made in the same millisecond
     * differ only in that last part.
     */
    public static String generateOutgoingId() {
        return System.currentTimeMillis() + "." + StringUtils.randomString(3);
    }

    public String getMessageIdString() {
        return getMessageId();
    }

    @Override
    public ElvavoPacketError getPacketError() {
        // Wraps the current error in a new object on each call; the error may be null.
        return new ElvavoPacketError(error);
    }

    /**
     * Maps each chat state to the element type createElement builds for it.
     */
    public enum MessageState {
        ACTIVE(MessageElementType.CHATSTATES_ACTIVE),
        COMPOSING(MessageElementType.CHATSTATES_COMPOSING),
        PAUSE(MessageElementType.CHATSTATES_PAUSED),
        INACTIVE(MessageElementType.CHATSTATES_INACTIVE),
        GONE(MessageElementType.CHATSTATES_GONE);

        protected MessageElementType elementType;

        MessageState(MessageElementType type) {
            elementType = type;
        }

        protected MessageElementType getElementType() {
            return elementType;
        }
    }

    /**
     * Marker type for elements; only those that are also PacketExtensions are stored by
     * addElement.
     */
    public interface MessageElement {
    }


    /**
     * Creates or loads the media row only when it is not loaded and the content type is a media
     * type. Once loaded, it stays even if the content type later changes. dbMessage and its
     * content type must be set.
     */
    private boolean ensureMediaElements() {
        if (mediaElements == null && dbMessage.getContentType().isMediaType() && getDbMessage() != null) {
            mediaElements = DatabaseFactory.MediaItemQueries.findOrCreateMediaItem(getDbMessage(), true, dbContext);
        }
        return mediaElements != null;
    }

    private boolean ensureSmsMessage() {
        // Same lazy rule for the SMS row, which is created only for SMS content.
        if (smsMessage == null && dbMessage.getContentType() == MessageContentType.sms) {
            smsMessage = DatabaseFactory.SmsMessageQueries.findOrCreateSmsForMessage(getDbMessage(), true, dbContext);
        }
        return smsMessage != null;
    }

    @Override
    public String getRoomId() {
        return dbMessage.getRoomId();
    }

    @Override
    public MessageStatus getStatus() {
        return dbMessage.getStatus();
    }

    @Override
    public Double getGeoLatitude() {
        return dbMessage.getLatitude();
    }

    @Override
    public Double getGeoLongtitude() {
        return dbMessage.getLongitude();
    }

    @Override
    public Date getCreationDate() {
        // Builds a new Date from the row's millisecond value on every call.
        return new Date(dbMessage.getDate());
    }

    @Override
    public String getTags() {
        // Null when the row has no tags element.
        return dbMessage.getTags() != null ?
                dbMessage.getTags().getTags() : null;
    }

    @Override
    public IM800Participant getMessageSender() {
        return getSenderMember();
    }

    @Override
    public IM800Participant getMessageReceiver() {
        return getRecipientMember();
    }

    @Override
    public MessageContentType getContent() {
        return getContentType();
    }

    @Override
    public FileInfo getFileInfo() {
        return getEmbeddedFileElement();
    }

    @Override
    public MessageDirection getDirection() {
        return getDbMessage().getDirection();
    }

    @Override
    public MessageType getType() {
        // Reports the row's chat id as the message type.
        return dbMessage.getChatId();
    }

    @Override
    @Nullable
    public InnerData getEmbeddedData() {
        return getEmbeddedElement();
    }

    @Override
    public boolean isLocationShareMessage() {
        // Substring test on the tags, so any tag text that contains "MALocationShare" counts.
        String tags = getTags();
        return null != tags && tags.contains("MALocationShare");
    }

    @Override
    public int getEphemeralTimeLimit() {
        // Same rule as getEphemeralTtl: the raw TTL for ephemeral content, 0 otherwise.
        return (MessageContentType.ephemeral == getContentType()) ? this.ephemeralTtl : 0;
    }

}
