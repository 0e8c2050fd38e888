/*
 * Caches a list of Area objects in the area table of the database that DBHelper shares.
 * updateCache replaces the whole table by deleting every row and then inserting each area through
 * add. queryAll rebuilds Area objects column by column, using the same column names that add
 * writes, so a new column must be added to both methods and to DBHelper's create statement.
 */
package com.calnetia.zhuoyi.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calnetia.zhuoyi.model.market.Area;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class AreaStore {
    public static final String TABLE_NAME = "area";
    private SQLiteDatabase db;

    public AreaStore(Context context) {
        db = DBHelper.getDataBase(context);
    }

    public void add(Area area) {
        ContentValues values = new ContentValues();

        // Each row gets a fresh random UUID as its key, so adding the same area twice stores two
        // rows rather than replacing one.
        values.put("_id", UUID.randomUUID().toString());

        values.put("id", area.getId());
        values.put("background", area.getBackground());
        values.put("banner", area.getBanner());
        values.put("code", area.getCode());
        values.put("continent", area.getContinent());
        values.put("createTime", area.getCreateTime());
        values.put("englishName", area.getEnglishName());
        values.put("icon", area.getIcon());
        values.put("name", area.getName());
        values.put("seq", area.getSeq());
        values.put("callPrice", area.getCallPrice());
        values.put("timeZone", area.getTimeZone());
        values.put("updateTime", area.getUpdateTime());
        values.put("isHot", area.getIsHot());

        // Insert time in epoch milliseconds; it is written but queryAll never reads it back.
        values.put("create_date", System.currentTimeMillis());

        db.insert(TABLE_NAME, null, values);
    }

    public void addAll(List<Area> areas) {
        for (Area area : areas) {
            add(area);
        }
    }

    public List<Area> queryAll() {
        List<Area> areas = new ArrayList<>();
        // With no selection or ORDER BY, every row comes back in whatever order SQLite returns
        // them; an empty table gives an empty list.
        Cursor c = db.query(TABLE_NAME, null, null, null, null, null, null);

        while (c.moveToNext()) {
            Area area = new Area();
            area.setId(c.getString(c.getColumnIndex("id")));
            area.setBackground(c.getString(c.getColumnIndex("background")));
            area.setBanner(c.getString(c.getColumnIndex("banner")));
            area.setCode(c.getString(c.getColumnIndex("code")));
            area.setContinent(c.getString(c.getColumnIndex("continent")));
            area.setCreateTime(c.getString(c.getColumnIndex("createTime")));
            area.setEnglishName(c.getString(c.getColumnIndex("englishName")));
            area.setIcon(c.getString(c.getColumnIndex("icon")));
            area.setName(c.getString(c.getColumnIndex("name")));
            area.setSeq(c.getString(c.getColumnIndex("seq")));
            area.setTimeZone(c.getString(c.getColumnIndex("timeZone")));
            area.setCallPrice(c.getString(c.getColumnIndex("callPrice")));
            area.setUpdateTime(c.getString(c.getColumnIndex("updateTime")));
            // isHot is read as an int, so any non-zero stored value becomes true.
            area.setIsHot(c.getInt(c.getColumnIndex("isHot")) != 0);

            areas.add(area);
        }
        c.close();

        return areas;
    }

    public void deleteAll() {
        db.delete(TABLE_NAME, null, null);
    }

    /**
     * The delete and the inserts run as separate statements, so a query made in between sees an
     * empty or partly filled table.
     */
    public void updateCache(List<Area> areas) {
        deleteAll();
        addAll(areas);
    }

    /**
     * Releases this store's reference on the one database DBHelper hands to every store; the
     * others keep theirs.
     */
    public void close() {
        db.close();
    }
}
