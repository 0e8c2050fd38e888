/*
 * Keeps the call log in call_history, one row per call, with SQLite assigning the integer _id.
 * queryAll and deleteAll(phone) share one filter, so the list shown for a number and the rows
 * cleared for it are the same set. delete(id) removes a single row by the _id that queryAll puts
 * on each record.
 */
package com.calnetia.zhuoyi.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calnetia.zhuoyi.model.phone.CallRecord;

import java.util.ArrayList;
import java.util.List;

public class CallRecordStore {
    public static final String TABLE_NAME = "call_history";
    private SQLiteDatabase db;

    public CallRecordStore(Context context) {
        db = DBHelper.getDataBase(context);
    }

    public void add(CallRecord record) {
        ContentValues values = new ContentValues();

        // No _id is put, so AUTOINCREMENT assigns a new one, and ids of deleted rows are never
        // handed out again.
        values.put("name", record.getName());
        values.put("callee", record.getCallee());
        values.put("caller", record.getCaller());
        values.put("status", record.getStatus());
        values.put("startTime", record.getStartTime());
        values.put("endTime", record.getEndTime());
        values.put("isCallIn", record.getIsCallIn());
        values.put("lineType", record.getLineType());
        values.put("sessionId", record.getSessionId());
        values.put("call_time", record.getCallTime());

        values.put("create_date", System.currentTimeMillis());

        // "caller" is only the null-column hack; values always holds create_date, so it never
        // takes effect.
        db.insert(TABLE_NAME, "caller", values);
    }

    public void addAll(List<CallRecord> records) {
        for (CallRecord record : records) {
            add(record);
        }
    }

    public List<CallRecord> queryAll(String phone) {
        List<CallRecord> records = new ArrayList<>();
        // Outgoing calls match on caller with isCallIn "0" and incoming ones on callee with
        // isCallIn "1". For phone "100", a row with caller 100 and isCallIn 0 is returned, but a
        // row with caller 100 and isCallIn 1 is not. isCallIn is a varchar column, so a stored 0
        // is kept as text and still equals the bound "0". create_date DESC puts the newest insert
        // first.
        Cursor c = db.query(TABLE_NAME, null,
                "(caller=? AND isCallIn=?) OR (callee=? AND isCallIn=?)",
                new String[]{phone, "0", phone, "1"}, null, null, "create_date DESC");

        while (c.moveToNext()) {
            CallRecord record = new CallRecord();
            record.set_id(c.getInt(c.getColumnIndex("_id")));
            record.setName(c.getString(c.getColumnIndex("name")));
            record.setCallee(c.getString(c.getColumnIndex("callee")));
            record.setCaller(c.getString(c.getColumnIndex("caller")));
            record.setStatus(c.getString(c.getColumnIndex("status")));
            record.setStartTime(c.getString(c.getColumnIndex("startTime")));
            record.setEndTime(c.getString(c.getColumnIndex("endTime")));
            record.setIsCallIn(c.getString(c.getColumnIndex("isCallIn")));
            record.setLineType(c.getString(c.getColumnIndex("lineType")));
            record.setSessionId(c.getString(c.getColumnIndex("sessionId")));
            record.setCallTime(c.getString(c.getColumnIndex("call_time")));

            records.add(record);
        }
        c.close();

        return records;
    }

    /**
     * Removes exactly the calls queryAll returns for this number.
     */
    public void deleteAll(String phone) {
        db.delete(TABLE_NAME, "(caller=? AND isCallIn=?) OR (callee=? AND isCallIn=?)",
                new String[] {phone, "0", phone, "1"});
    }

    public void delete(int id) {
        db.delete(TABLE_NAME, "_id=?", new String[] {String.valueOf(id)});
    }

    public void close() {
        db.close();
    }
}
