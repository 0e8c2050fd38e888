/*
 * Stores messages per phone number in message_history. Each row carries the phone it was added
 * under, and addAll, queryAll and deleteAll(phone) all scope by that column, so messages of
 * different numbers never mix. delete(id) removes one row by the integer _id, which queryAll hands
 * back as a string.
 */
package com.calnetia.zhuoyi.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calnetia.zhuoyi.model.personal.Message;

import java.util.ArrayList;
import java.util.List;

public class MessageStore {
    public static final String TABLE_NAME = "message_history";
    private SQLiteDatabase db;

    public MessageStore(Context context) {
        db = DBHelper.getDataBase(context);
    }

    public void add(String phone, Message message) {
        ContentValues values = new ContentValues();

        values.put("phone", phone);

        values.put("content", message.getContent());
        values.put("biz_id", message.getBiz_id());
        values.put("url", message.getUrl());
        values.put("type", message.getType());
        values.put("time", message.getTime());

        values.put("create_date", System.currentTimeMillis());

        // Nothing deduplicates, so adding the same message twice gives two rows with separate ids.
        db.insert(TABLE_NAME, "phone", values);
    }

    public void addAll(String phone, List<Message> messages) {
        for (Message message : messages) {
            add(phone, message);
        }
    }

    public List<Message> queryAll(String phone) {
        List<Message> messages = new ArrayList<>();
        // time is a varchar column, so DESC compares text: "9" comes before "10", and values sort
        // in numeric order only when they all have the same length.
        Cursor c = db.query(TABLE_NAME, null, "phone=?", new String[]{phone}, null, null, "time DESC");

        while (c.moveToNext()) {
            Message msg = new Message();
            // The integer _id is read as text, so row 12 gives "12".
            msg.setId(c.getString(c.getColumnIndex("_id")));
            msg.setContent(c.getString(c.getColumnIndex("content")));
            msg.setBiz_id(c.getString(c.getColumnIndex("biz_id")));
            msg.setUrl(c.getString(c.getColumnIndex("url")));
            msg.setType(c.getString(c.getColumnIndex("type")));
            msg.setTime(c.getString(c.getColumnIndex("time")));

            messages.add(msg);
        }
        c.close();

        return messages;
    }

    public void deleteAll(String phone) {
        db.delete(TABLE_NAME, "phone=?", new String[] {phone});
    }

    public void delete(int id) {
        db.delete(TABLE_NAME, "_id=?", new String[] {String.valueOf(id)});
    }

    public void close() {
        db.close();
    }
}
