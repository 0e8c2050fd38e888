/*
 * Mirrors CallRecordStore on the call_time table, which has the same columns, and adds
 * updateCallTime to change a row after it is inserted. updateCallTime finds the row again by its
 * startTime string, so add must already have stored that exact startTime for an update to match
 * anything. queryAll, deleteAll and delete then filter and remove rows just as CallRecordStore
 * does.
 */
package com.calnetia.zhuoyi.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calnetia.zhuoyi.model.phone.CallRecord;

import java.util.ArrayList;
import java.util.List;

public class CallTimeInfoStore {
    public static final String TABLE_NAME = "call_time";
    private SQLiteDatabase db;

    public CallTimeInfoStore(Context context) {
        db = DBHelper.getDataBase(context);
    }

    public void add(CallRecord record) {
        ContentValues values = new ContentValues();

        // Same columns as CallRecordStore.add; _id is left to AUTOINCREMENT, and create_date
        // records the insert time that queryAll sorts on.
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

        // The "caller" null-column hack never applies, because values always holds create_date.
        db.insert(TABLE_NAME, "caller", values);
    }

    public void addAll(List<CallRecord> records) {
        for (CallRecord record : records) {
            add(record);
        }
    }

    /**
     * Only endTime and status change; the record's other fields are ignored. Every row whose
     * startTime equals the record's startTime is updated, so two calls with the same start string
     * both change, and a start string with no matching row changes nothing.
     */
    public void updateCallTime(CallRecord record) {
        ContentValues values = new ContentValues();
        values.put("endTime", record.getEndTime());
        values.put("status",record.getStatus());
        // startTime is a varchar column, so this is a text comparison and must match the stored
        // string character for character.
        String whereClause = "startTime =?";
        db.update(TABLE_NAME,values,whereClause,new String[] {record.getStartTime()});
    }

    /**
     * The calls of one number, as in CallRecordStore: outgoing ones where it is the caller and
     * incoming ones where it is the callee, newest insert first. A null caller throws
     * IllegalArgumentException.
     */
    public List<CallRecord> queryAll(String caller) {
        List<CallRecord> records = new ArrayList<>();
        Cursor c = db.query(TABLE_NAME, null, "(caller=? AND isCallIn=?) OR (callee=? AND isCallIn=?)",
                new String[]{caller, "0", caller, "1"}, null, null, "create_date DESC");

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
     * Removes the rows queryAll returns for this number, in call_time only; call_history is
     * untouched.
     */
    public void deleteAll(String caller) {
        db.delete(TABLE_NAME, "(caller=? AND isCallIn=?) OR (callee=? AND isCallIn=?)",
                new String[] {caller, "0", caller, "1"});
    }

    public void delete(int id) {
        // id is the _id that queryAll sets on each record; an id with no row deletes nothing.
        db.delete(TABLE_NAME, "_id=?", new String[] {String.valueOf(id)});
    }

    public void close() {
        db.close();
    }
}
