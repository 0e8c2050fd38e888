/*
 * Caches banners in one of two tables with the same columns, banners or sub_banners, chosen by the
 * name passed to the constructor. Every method works on that one table, and updateCache replaces
 * its contents by deleting every row before inserting the new list.
 */
package com.calnetia.zhuoyi.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calnetia.zhuoyi.model.calnetia.Banner;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BannerStore {
    public static final String BANNERS_TABLE = "banners";
    public static final String SUB_BANNERS_TABLE = "sub_banners";
    private SQLiteDatabase db;
    private String tableName;

    /**
     * name is used as given; a name with no matching table makes insert return -1 and makes query
     * and delete throw.
     */
    public BannerStore(Context context, String name) {
        db = DBHelper.getDataBase(context);
        tableName = name;
    }

    public void add(Banner banner) {
        ContentValues values = new ContentValues();

        // A random UUID key, so duplicate banners become separate rows; because _id is always set,
        // the "_id" null-column hack passed to insert never takes effect.
        values.put("_id", UUID.randomUUID().toString());

        values.put("picUrl", banner.getPicUrl());
        values.put("refUrl", banner.getRefUrl());
        values.put("lastModifiedDate", banner.getLastModifiedDate());

        values.put("create_date", System.currentTimeMillis());

        db.insert(tableName, "_id", values);
    }

    public void addAll(List<Banner> banners) {
        for (Banner banner : banners) {
            add(banner);
        }
    }

    public List<Banner> queryAll() {
        List<Banner> banners = new ArrayList<>();
        Cursor c = db.query(tableName, null, null, null, null, null, null);

        while (c.moveToNext()) {
            Banner banner = new Banner();
            banner.setPicUrl(c.getString(c.getColumnIndex("picUrl")));
            banner.setRefUrl(c.getString(c.getColumnIndex("refUrl")));
            // lastModifiedDate sits in an INT column and is read back as a long.
            banner.setLastModifiedDate(c.getLong(c.getColumnIndex("lastModifiedDate")));

            banners.add(banner);
        }
        c.close();

        return banners;
    }

    public void deleteAll() {
        db.delete(tableName, null, null);
    }

    public void updateCache(List<Banner> banners) {
        deleteAll();
        addAll(banners);
    }

    public void close() {
        db.close();
    }
}
