/*
 * Exposes a stored media chat message through the SDK interface, with local file path, remote URL,
 * duration, size and thumbnail path. The constructor fills them from the message view. The local
 * path and thumbnail come from the view itself, while URL, duration and size come from its
 * embedded file element. updateData later overwrites any of these, or the shared base fields, from
 * a Bundle of string values.
 */
package com.m800.sdk.chat.impl;

import android.os.Bundle;
import android.text.TextUtils;

import com.m800.sdk.IM800Message;
import com.m800.sdk.chat.IM800MediaChatMessage;
import com.elvavo.ElvavoLog;
import com.elvavo.chat.MessageElementFactory;
import com.elvavo.database.ChatMessageView;

import java.util.Date;
import java.util.Set;

class MediaChatMessageImpl extends DatabaseChatMessage implements IM800MediaChatMessage {

    private static final String logTag = MediaChatMessageImpl.class.getSimpleName();

    private String mediaFileLocalPath;
    private String mediaFileURL;
    private float mediaFileDuration;
    private long mediaFileSize;
    private String thumbnailPath;

    MediaChatMessageImpl(ChatMessageView chatMessageView) {
        super(chatMessageView);
        setMediaFileLocalPath(chatMessageView.getMediaFileLocalPath());

        MessageElementFactory.EmbeddedFileElement embeddedFileElement = chatMessageView.getEmbeddedElement();
        // Without an embedded file element the URL stays null and duration and size stay 0.
        if (embeddedFileElement != null) {
            setMediaFileURL(embeddedFileElement.url);
            setMediaFileDuration(embeddedFileElement.duration);
            setMediaFileSize(embeddedFileElement.size);
        }

        setThumbnailPath(chatMessageView.getMediaThumbnail());
    }

    void setMediaFileLocalPath(String mediaFileLocalPath) {
        this.mediaFileLocalPath = mediaFileLocalPath;
    }

    void setMediaFileURL(String mediaFileURL) {
        this.mediaFileURL = mediaFileURL;
    }

    void setMediaFileDuration(float mediaFileDuration) {
        this.mediaFileDuration = mediaFileDuration;
    }

    void setMediaFileSize(long mediaFileSize) {
        this.mediaFileSize = mediaFileSize;
    }

    void setThumbnailPath(String thumbnailPath) {
        this.thumbnailPath = thumbnailPath;
    }

    @Override
    public String getMediaFileURL() {
        return mediaFileURL;
    }

    @Override
    public float getMediaFileDuration() {
        return mediaFileDuration;
    }

    @Override
    public long getMediaFileSize() {
        return mediaFileSize;
    }

    @Override
    public String getThumbnailPath() {
        return thumbnailPath;
    }

    @Override
    public void updateData(Bundle data) {
        // Keys are matched by ChatMessageValue name, and unknown names and keys without a case
        // here are ignored. Each value is parsed inside its own try, so one bad value is logged
        // while the remaining keys are still applied. For example, MediaFileSize "2048" with Date
        // "x" sets the size to 2048 and logs only the date failure.
        Set<String> keys = data.keySet();
        for (String key : keys) {
            ChatMessageValue messageValue;
            try {
                messageValue = ChatMessageValue.valueOf(key);
            } catch (IllegalArgumentException e) {
                messageValue = null;
            }
            if (messageValue != null) {
                try {
                    String value = data.getString(key);
                    switch (messageValue) {
                        case Date:
                            // The date is milliseconds since the epoch, given as a decimal string.
                            setDate(new Date(Long.parseLong(value)));
                            break;
                        case SenderJID:
                            setSenderJID(value);
                            break;
                        case RecipientJID:
                            setRecipientJID(value);
                            break;
                        case Status:
                            setStatus(ChatMappers.toMessageStatus(IM800Message.MessageStatus.valueOf(value)));
                            break;
                        case IsDisplayed:
                            setDisplayed(TextUtils.equals(value, "1"));
                            break;
                        case MediaFileDuration:
                            // Duration parses as a float; a null or non-numeric value throws and
                            // is logged.
                            setMediaFileDuration(Float.valueOf(value));
                            break;
                        case MediaFileLocalPath:
                            setMediaFileLocalPath(value);
                            break;
                        case MediaFileSize:
                            setMediaFileSize(Long.valueOf(value));
                            break;
                        case MediaFileURL:
                            setMediaFileURL(value);
                            break;
                        case MediaThumbnailPath:
                            setThumbnailPath(value);
                            break;
                    }
                } catch (Exception e) {
                    ElvavoLog.error(logTag, "Failed to update data", e);
                }
            }
        }
    }
}
