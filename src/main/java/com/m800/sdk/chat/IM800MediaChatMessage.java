package com.m800.sdk.chat;

/**
 * One interface covers image, audio and video. The duration is a float, matching the sendAudio and
 * sendVideo arguments.
 */
public interface IM800MediaChatMessage extends IM800ChatMessage {

    /**
     * Get file (image, video, audio) size of the message
     * @return Size of the attached image, where available. 0 otherwise.
     */
    long getMediaFileSize();
    /**
     * Get duration of media file
     * @return Duration of the file
     */
    float getMediaFileDuration();

    /**
     * Get URL of downloadable file.
     * @return URL to download the attached file.
     */
    String getMediaFileURL();

    /**
     * Get path of the thumbnail image.
     *
     * @return Path of the thumbnail of the attached media file.
     */
    String getThumbnailPath();
}
