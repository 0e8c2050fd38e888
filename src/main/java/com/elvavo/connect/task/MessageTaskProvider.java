/*
 * Finds outgoing chat messages that need another send attempt and queues one MessageResendTask per
 * message. One query picks failed messages of the resendable types plus every message still marked
 * delivering, oldest first. Delivering rows that cannot be resent, SMS or media without a file
 * URL, are marked failed instead and saved once the cursor is done. A static map of weak
 * references reuses a live task per message id, so a message already waiting in the queue is not
 * added again. It is a lazy singleton whose loads share the instance lock with the
 * RetryTaskProvider delay logic.
 */
package com.elvavo.connect.task;

import android.database.Cursor;
import android.support.annotation.NonNull;

import com.google.common.collect.Lists;
import com.m800.sdk.IM800Message;
import com.elvavo.ElvavoLog;
import com.elvavo.chat.ElvavoMessage;
import com.elvavo.chat.MessageElementFactory;
import com.elvavo.database.ChatMessageTable;
import com.elvavo.database.ContactQueries;
import com.elvavo.database.DBSmsMessage;
import com.elvavo.database.DatabaseFactory;
import com.elvavo.database.ElvavoTable;
import com.elvavo.database.RecordManager;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;

public class MessageTaskProvider extends RetryTaskProvider {
    /**
     * Keyed by message id; weak values let a task be collected once nothing holds it, after which
     * the next load creates a new one.
     */
    private static final Map<String, WeakReference<MessageResendTask>> messageTasks = new HashMap<>();

    /**
     * Only failed messages of these types are queued; failed messages of other types are left
     * alone. The array order sets the order of the type parameters in the query.
     */
    private static final IM800Message.MessageContentType[] RESENDABLE_CONTENT_TYPES = {
            IM800Message.MessageContentType.normal,
            IM800Message.MessageContentType.sticker,
            IM800Message.MessageContentType.animation,
            IM800Message.MessageContentType.ephemeral,
            IM800Message.MessageContentType.youtube,
            IM800Message.MessageContentType.youku,
            IM800Message.MessageContentType.itunes,
            IM800Message.MessageContentType.voice_sticker
    };

    private static MessageTaskProvider instance = null;

    private MessageTaskProvider() {
    }

    @NonNull
    public synchronized static MessageTaskProvider getInstance() {
        if (instance == null) {
            instance = new MessageTaskProvider();
        }
        return instance;
    }

    @Override
    public synchronized void loadResendTasks(Queue<ResendTask> queue) {
        ElvavoLog.debug("ElvavoMessageTaskProvider loadResendTasks");
        int count = 0;
        Cursor cursor;
        StringBuilder builder = new StringBuilder();

        // Builds ( ( status=? AND ( type=? OR ... ) ) OR ( status=? ) ) with ten parameters: the
        // failed status, the eight type names, then the delivering status; whereParams must follow
        // the placeholder order.
        builder.append("( ");

        List<String> whereParams = Lists.newArrayList();

        builder.append(" ( ");

        // Load failed messages of the resendable types
        builder.append("status=? AND ");
        whereParams.add(IM800Message.MessageStatus.OUTGOING_DELIVERY_FAILED.name());
        builder.append(" ( ");
        boolean orOpr = false;
        // orOpr puts OR between type terms but not before the first one.
        for (IM800Message.MessageContentType contentType : RESENDABLE_CONTENT_TYPES) {
            if (orOpr) {
                builder.append(" OR ");
            } else {
                orOpr = true;
            }
            builder.append("type=?");
            whereParams.add(contentType.name());
        }
        builder.append(" ) ");

        builder.append(" ) ");

        // Load the messages those are delivering
        builder.append(" OR ");

        builder.append(" ( ");
        builder.append("status=?");
        whereParams.add(IM800Message.MessageStatus.OUTGOING_DELIVERING.name());
        builder.append(" ) ");

        builder.append(" )");

        // Ordered by date ascending, so older messages are queued before newer ones.
        cursor = ContactQueries.queryTable(ElvavoTable.ChatMessage,
                null,
                builder.toString(),
                whereParams.toArray(new String[whereParams.size()]),
                null, null, "date ASC", null);

        // A null cursor skips the scan and the logged count stays 0.
        if (cursor != null) {
            RecordManager recordManager = new RecordManager();
            try {
                if (cursor.moveToFirst()) {
                    do {
                        ElvavoMessage message = ElvavoMessage.fromCursor(cursor);
                        String messageId = message.getMessageId();
                        // Messages currently being sent are skipped; continue in a do-while jumps
                        // to moveToNext, so the loop still advances.
                        if (ChatMessageTable.outgoingMessageIds.contains(messageId)) {
                            ElvavoLog.debug("The message is already sending. - " + messageId);
                            continue;
                        }

                        MessageElementFactory.EmbeddedFileElement embeddedFileElement = message.getEmbeddedFileElement();

                        IM800Message.MessageStatus status = message.getStatus();
                        // Only delivering rows are checked; failed rows matched the typed part of
                        // the query and go straight to queueing.
                        if (status == IM800Message.MessageStatus.OUTGOING_DELIVERING) {
                            IM800Message.MessageContentType contentType = message.getContentType();
                            // A media message lacking an embedded file or its URL, or any SMS, is
                            // marked failed and tracked for saving instead of being queued.
                            boolean invalidMessage = contentType.isMediaType()
                                    && (embeddedFileElement == null || embeddedFileElement.url == null);
                            if (invalidMessage || contentType == IM800Message.MessageContentType.sms) {
                                ElvavoLog.debug("A message was stuck at OUTGOING_DELIVERING. Update its state : "
                                        + messageId + " -- type : " + contentType);
                                message.setStatus(IM800Message.MessageStatus.OUTGOING_DELIVERY_FAILED);
                                recordManager.track(message.getDbMessage());

                                // For SMS action determination
                                if (contentType == IM800Message.MessageContentType.sms) {
                                    ElvavoLog.debug("SMS message was stuck at OUTGOING_DELIVERING. Update its state to Unknown error");
                                    // Finds or creates the SMS row in the same record manager and
                                    // sets the Unknown error code, saved together with the status
                                    // change.
                                    DBSmsMessage dbSmsMessage = DatabaseFactory.SmsMessageQueries.findOrCreateSmsForMessage(message
                                            .getDbMessage(), true, recordManager);
                                    if (dbSmsMessage != null) {
                                        dbSmsMessage.setSmsErrorCode(DBSmsMessage.SmsError.Unknown.mErrorCode);
                                    } else {
                                        ElvavoLog.wtf("Impossible to be null here!! - Sam");
                                    }
                                }

                                continue;
                            }
                        }

                        ElvavoLog.debug("Found failed message : " + messageId + " : " + message.getBody());

                        // A live task is reused: if already queued the message is skipped,
                        // otherwise the same instance is added again; a collected or missing task
                        // is replaced by a new one registered under the id. contains compares by
                        // identity, as MessageResendTask does not override equals.
                        WeakReference<MessageResendTask> taskRef = messageTasks.get(messageId);
                        MessageResendTask messageTask = taskRef == null ? null : taskRef.get();

                        if (messageTask == null || (!queue.contains(messageTask))) {
                            if (messageTask == null) {
                                messageTask = new MessageResendTask(message);
                                messageTasks.put(messageId, new WeakReference<MessageResendTask>(messageTask));
                            }

                            queue.add(messageTask);
                            count++;
                        } else {
                            ElvavoLog.debug("Found message : " + messageId + " was submitted before and waiting for execute");
                        }

                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                // An error ends the scan, but tasks already queued stay queued.
                ElvavoLog.error(e.toString());
            } finally {
                // Closes the cursor and saves all tracked status and SMS changes, even after an
                // error.
                if (cursor != null) {
                    cursor.close();
                }
                if (recordManager != null) {
                    recordManager.saveAll(true);
                }
            }
        }

        // Counts only tasks added to the queue, not skipped or re-marked messages.
        ElvavoLog.debug("ElvavoMessageTaskProvider loaded task : " + count);
    }
}
