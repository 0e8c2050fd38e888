/*
 * Exercises the app database on a fresh file: the schema, writing and reading chat messages
 * through RecordManager, change tracking on a loaded record, and an encrypted user setting. Each
 * test reinitializes the helper and clears the record caches first, so rows or cached records from
 * another test can't answer a query. Reads after a save use a new RecordManager and, where
 * clearCaches is called, come from the tables rather than a cached object.
 */
package com.elvavo.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elvavo.chat.ElvavoChatType;
import com.elvavo.utils.ElvavoSimpleCrypto;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ElvavoDatabaseTest {

    @Before
    public void openFreshDatabase() {
        ElvavoDatabaseHelper.reinitialize(RuntimeEnvironment.getApplication());
        ElvavoDatabase.clearCaches();
    }

    @Test
    public void newDatabaseHasEveryTableAndViewTheRecordsUse() {
        SQLiteDatabase db = ElvavoDatabaseHelper.getWritableDb();
        Set<String> names = new HashSet<String>();
        // sqlite_master lists every table and view by name; the cursor is read to the end and
        // closed before the checks.
        Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type IN ('table','view')", null);
        while (cursor.moveToNext()) {
            names.add(cursor.getString(0));
        }
        cursor.close();

        // These four have no record class.
        Set<ElvavoTable> unused = EnumSet.of(ElvavoTable.Call, ElvavoTable.CallHistory, ElvavoTable.CallView,
                ElvavoTable.ElvavoCallHistoryColumn);
        // copyOf turns the four into an EnumSet so complementOf yields every other ElvavoTable
        // constant, each of which must exist as a table or view.
        for (ElvavoTable table : EnumSet.complementOf(EnumSet.copyOf(unused))) {
            assertTrue(table.getTableName() + " missing", names.contains(table.getTableName()));
        }
    }

    @Test
    public void chatMessageIsWrittenAndQueriedWithItsSender() {
        // The sender row is made first because the message keeps only the participant's id, and
        // the view below gives back the jid from that row.
        ChatParticipant sender = DatabaseFactory.ChatParticipantQueries.findOrCreateParticipant(
                "alice@carrier", ElvavoChatType.NATIVE, "room-1", true);
        RecordManager writer = new RecordManager();
        // The true flag creates the record inside writer; saveAll writes it, and the later lookup
        // with false finds it in the table.
        ChatMessageTable message = DatabaseFactory.ChatMessageQueries.findOrCreateChatMessage("msg-1", true, writer);
        message.setRoomId("room-1");
        message.setContent("hello");
        message.setSenderId(sender.getId());
        assertTrue(writer.saveAll());

        ChatMessageTable read = DatabaseFactory.ChatMessageQueries.findOrCreateChatMessage("msg-1", false, new RecordManager());
        assertNotNull(read);
        assertEquals("hello", read.getContent());
        assertEquals("room-1", read.getRoomId());

        // Reading through ChatMessageView checks the join: the sender's jid comes from the
        // participant row, the content from the message row.
        Cursor cursor = ContactQueries.queryTableWhere(ElvavoTable.ChatMessageView, "messageId=?", new String[]{"msg-1"});
        assertTrue(cursor.moveToFirst());
        ChatMessageView view = ChatMessageView.fromCursor(cursor);
        cursor.close();
        assertEquals("alice@carrier", view.getSenderJid());
        assertEquals("hello", view.getChatMessage().getContent());
    }

    @Test
    public void valueSetToNullAndBackBeforeSavingKeepsTheSavedValue() {
        RecordManager writer = new RecordManager();
        DatabaseFactory.ChatMessageQueries.findOrCreateChatMessage("msg-2", true, writer).setContent("hello");
        assertTrue(writer.saveAll());

        RecordManager editor = new RecordManager();
        ChatMessageTable loaded = DatabaseFactory.ChatMessageQueries.findOrCreateChatMessage("msg-2", false, editor);
        // Setting null and then the same value again must still leave "hello" saved; clearCaches
        // before the read makes the value come from the table, not from the loaded object.
        loaded.setContent(null);
        loaded.setContent("hello");
        assertTrue(editor.saveAll());

        ElvavoDatabase.clearCaches();
        ChatMessageTable read = DatabaseFactory.ChatMessageQueries.findOrCreateChatMessage("msg-2", false, new RecordManager());
        assertEquals("hello", read.getContent());
    }

    @Test
    public void encryptedSettingIsStoredAsCiphertextAndReadBack() {
        // The seed is set before storing, and the same seed is still in place when clearCaches
        // makes the getter decrypt the stored text again.
        ElvavoSimpleCrypto.setDefaultSeed("test-seed");
        ElvavoDatabase.UserSettings.setCurrentUserPassword("s3cret");

        String stored = SettingDb.getString("com.elvavo.user.current.user.password");
        assertNotNull(stored);
        assertNotEquals("s3cret", stored);

        ElvavoDatabase.clearCaches();
        assertEquals("s3cret", ElvavoDatabase.UserSettings.getCurrentUserPassword());
    }
}
