/*
 * Checks the app's database stores against real SQLite under Robolectric. The first test writes,
 * reads and deletes call records, messages and cached plans for one number, with the three stores
 * opened together and closed one at a time. The second leaves a database file at schema version 7
 * behind, then opens it through DBHelper. It checks that the file ends at version 8 with the
 * current call_time columns.
 */
package com.calnetia.zhuoyi.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.calnetia.zhuoyi.model.calnetia.Plan;
import com.calnetia.zhuoyi.model.personal.Message;
import com.calnetia.zhuoyi.model.phone.CallRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StoresTest {
    /**
     * The number that every store is keyed by in the first test.
     */
    private static final String ME = "13800000001";

    /**
     * Fixes the name, start time and duration, so only the two parties and the direction flag
     * differ between records.
     */
    private static CallRecord call(String caller, String callee, String isCallIn) {
        CallRecord record = new CallRecord();
        record.setName("n");
        record.setCaller(caller);
        record.setCallee(callee);
        record.setIsCallIn(isCallIn);
        record.setStartTime("2016-01-02 03:04:05");
        record.setCallTime("0:01:02");
        return record;
    }

    @Test
    public void callRecordMessageAndPlanAreWrittenAndReadBack() {
        Context context = RuntimeEnvironment.getApplication();

        CallRecordStore calls = new CallRecordStore(context);
        MessageStore messages = new MessageStore(context);
        PlanStore plans = new PlanStore(context);
        calls.add(call(ME, "13900000002", "0"));
        calls.add(call("13900000003", ME, "1"));
        // ME is the callee here but the record is flagged as outgoing. The set assertion below
        // needs this record not to come back from queryAll, so only the first two other parties
        // appear.
        calls.add(call("13900000004", ME, "0"));
        Set<String> others = new HashSet<>();
        for (CallRecord record : calls.queryAll(ME)) {
            // Reduces each record to its other party: the callee when ME placed the call,
            // otherwise the caller.
            others.add(ME.equals(record.getCaller()) ? record.getCallee() : record.getCaller());
            assertEquals("0:01:02", record.getCallTime());
        }
        // Comparing sets ignores the order queryAll returns records in.
        assertEquals(new HashSet<>(List.of("13900000002", "13900000003")), others);
        calls.deleteAll(ME);
        assertTrue(calls.queryAll(ME).isEmpty());
        // The stores share one database: closing one leaves it open for the others.
        calls.close();

        Message message = new Message();
        message.setContent("hello");
        message.setType("notice");
        message.setBiz_id("biz-1");
        message.setTime("2016-01-02 03:04:05");
        messages.add(ME, message);
        List<Message> read = messages.queryAll(ME);
        assertEquals(1, read.size());
        assertEquals("hello", read.get(0).getContent());
        assertEquals("biz-1", read.get(0).getBiz_id());
        // The store hands the id back as a string, while delete takes the row id as an int.
        messages.delete(Integer.parseInt(read.get(0).getId()));
        assertTrue(messages.queryAll(ME).isEmpty());
        messages.close();

        Plan plan = new Plan();
        plan.setName("Asia 7 days");
        plan.setDesc("<b>1 GB</b>");
        plan.setKey("fefe01");
        plan.setQuantity("7");
        plan.setStatus(1);
        plan.setType(101);
        List<Plan> cached = new ArrayList<>(Collections.singletonList(plan));
        // The same list is cached twice. The single row read back shows that updateCache replaces
        // ME's earlier cache instead of appending to it.
        plans.updateCache(ME, cached);
        plans.updateCache(ME, cached);
        List<Plan> readPlans = plans.queryAll(ME);
        assertEquals(1, readPlans.size());
        // The HTML description must come back verbatim, along with the key and both integer
        // fields.
        assertEquals("<b>1 GB</b>", readPlans.get(0).getDesc());
        assertEquals("fefe01", readPlans.get(0).getKey());
        assertEquals(1, readPlans.get(0).getStatus());
        assertEquals(101, readPlans.get(0).getType());
        plans.close();
    }

    @Test
    public void upgradeFromAnEarlierVersionRebuildsEveryTable() {
        Context context = RuntimeEnvironment.getApplication();
        // A database an earlier version of the app left behind, call_time included.
        SQLiteOpenHelper earlier = new SQLiteOpenHelper(context, "calnetia.db", null, 7) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // The old call_time has only one column, so callee, startTime and call_time found
                // later can only come from DBHelper rebuilding the table.
                db.execSQL("CREATE TABLE call_time (_id INTEGER PRIMARY KEY AUTOINCREMENT, caller varchar)");
                db.execSQL("CREATE TABLE message_history (_id INTEGER PRIMARY KEY AUTOINCREMENT, phone varchar)");
            }

            // Left empty: this helper opens the file only once at version 7, so no upgrade runs
            // through it.
            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        // Opening creates the file at version 7, and closing releases it before DBHelper opens the
        // same name.
        earlier.getWritableDatabase();
        earlier.close();

        DBHelper helper = new DBHelper(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        // Reaching 8 shows that DBHelper's upgrade ran over the version 7 file.
        assertEquals(8, db.getVersion());
        // table_info returns one row per column of call_time, with the column's name in the name
        // field.
        Cursor columns = db.rawQuery("PRAGMA table_info(call_time)", null);
        Set<String> names = new HashSet<>();
        while (columns.moveToNext()) {
            names.add(columns.getString(columns.getColumnIndex("name")));
        }
        columns.close();
        assertTrue(names.containsAll(List.of("callee", "startTime", "call_time")));
        helper.close();
    }
}
