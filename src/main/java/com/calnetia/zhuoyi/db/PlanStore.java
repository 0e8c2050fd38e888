/*
 * Caches plans per phone number in the plan table. add tags each row with the phone and a random
 * UUID key, and queryAll reads back one phone's rows. updateCache(phone) deletes only that phone's
 * rows before inserting the new list, so plans cached for other numbers stay as they were.
 */
package com.calnetia.zhuoyi.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calnetia.zhuoyi.model.calnetia.Plan;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class PlanStore {
    public static final String TABLE_NAME = "plan";
    private SQLiteDatabase db;

    public PlanStore(Context context) {
        db = DBHelper.getDataBase(context);
    }

    public void add(String phone, Plan plan) {
        ContentValues values = new ContentValues();

        // A new UUID per insert, so a plan added twice becomes two rows; only updateCache's delete
        // keeps a number's list from growing.
        values.put("_id", UUID.randomUUID().toString());

        values.put("phone", phone);

        values.put("code", plan.getCode());
        values.put("icon", plan.getIcon());
        values.put("iconUrl", plan.getIconUrl());
        values.put("name", plan.getName());
        values.put("carrier", plan.getCarrier());
        values.put("price", plan.getPrice());
        values.put("quantity", plan.getQuantity());
        values.put("startEnd", plan.getStartEnd());
        values.put("endDate", plan.getEndDate());
        values.put("startDate", plan.getStartDate());
        values.put("desc", plan.getDesc());
        values.put("key", plan.getKey());
        values.put("status", plan.getStatus());
        values.put("statusStr", plan.getStatusStr());
        values.put("type", plan.getType());
        values.put("apn", plan.getApn());

        // Insert time in epoch milliseconds; queryAll neither reads it nor sorts on it.
        values.put("create_date", System.currentTimeMillis());

        // "phone" is the null-column hack, which never applies because values always holds _id and
        // create_date.
        db.insert(TABLE_NAME, "phone", values);
    }

    public void addAll(String phone, List<Plan> plans) {
        for (Plan plan : plans) {
            add(phone, plan);
        }
    }

    public List<Plan> queryAll(String phone) {
        List<Plan> plans = new ArrayList<>();
        // With no ORDER BY, plans come back in the order SQLite returns them, not necessarily the
        // order addAll used; a number with no rows gives an empty list.
        Cursor c = db.query(TABLE_NAME, null, "phone=?", new String[]{phone}, null, null, null);

        while (c.moveToNext()) {
            Plan plan = new Plan();
            plan.setCode(c.getString(c.getColumnIndex("code")));
            plan.setIcon(c.getString(c.getColumnIndex("icon")));
            plan.setIconUrl(c.getString(c.getColumnIndex("iconUrl")));
            plan.setName(c.getString(c.getColumnIndex("name")));
            plan.setCarrier(c.getString(c.getColumnIndex("carrier")));
            plan.setPrice(c.getString(c.getColumnIndex("price")));
            plan.setQuantity(c.getString(c.getColumnIndex("quantity")));
            plan.setStartEnd(c.getString(c.getColumnIndex("startEnd")));
            plan.setEndDate(c.getString(c.getColumnIndex("endDate")));
            plan.setStartDate(c.getString(c.getColumnIndex("startDate")));
            plan.setDesc(c.getString(c.getColumnIndex("desc")));
            plan.setKey(c.getString(c.getColumnIndex("key")));
            // status and type are INT columns read with getInt; statusStr is stored and read on
            // its own and is not derived from status here.
            plan.setStatus(c.getInt(c.getColumnIndex("status")));
            plan.setStatusStr(c.getString(c.getColumnIndex("statusStr")));
            plan.setType(c.getInt(c.getColumnIndex("type")));
            plan.setApn(c.getString(c.getColumnIndex("apn")));

            plans.add(plan);
        }
        c.close();

        return plans;
    }

    public void deleteAll(String phone) {
        db.delete(TABLE_NAME, "phone=?", new String[] {phone});
    }

    /**
     * The delete and the inserts are separate statements, so a query in between sees no plans for
     * the number. A failed insert returns -1 without throwing, so that plan is missing while the
     * rest are still added.
     */
    public void updateCache(String phone, List<Plan> plans) {
        deleteAll(phone);
        addAll(phone, plans);
    }

    public void close() {
        db.close();
    }
}
