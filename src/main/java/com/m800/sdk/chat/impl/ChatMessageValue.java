/*
 * Names of chat-message fields. DatabaseChatMessage.updateData accepts a Bundle key only when it
 * equals one of these constant names exactly.
 */
package com.m800.sdk.chat.impl;

enum ChatMessageValue {
    MessageID,

    RoomID,

    Date,

    Direction,

    SenderJID,

    RecipientJID,

    Status,

    ContentType,

    Location,

    IsDisplayed,

    Text,

    MediaFileLocalPath,

    MediaFileURL,

    MediaFileDuration,

    MediaFileSize,

    MediaThumbnailPath,

    EphemeralTTL,

    SMSCost,

    SMSCount,

    SMSSentCount,

    SMSErrorCode,
}
