/*
 * Builds the schema for every store and hands out the shared database. Each store calls
 * getDataBase in its constructor and keeps the returned handle until its own close(). The schema
 * is one list of statements that first drops every table and then creates them all. That list runs
 * both when the file is first created and on every version change, so raising DB_VERSION wipes all
 * stored data, call and message history included.
 */
package com.calnetia.zhuoyi.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.calnetia.zhuoyi.AppController;

/**
 * Opens calnetia.db and hands one shared writable database to every store.
 */
public class DBHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "calnetia.db";
    /**
     * SQLiteOpenHelper compares this with the version stored in the file; a file with a higher
     * version goes to the default onDowngrade, which throws.
     */
    private static final int DB_VERSION = 8;

    /**
     * Set once by getDataBase under its lock and never reset afterwards.
     */
    private static DBHelper dbHelper;
    private static final String TB_PLAN = "plan";
    private static final String TB_BANNER = "banners";
    private static final String TB_SUB_BANNER = "sub_banners";
    private static final String TB_AREA = "area";
    private static final String TB_MESSAGE = "message_history";
    private static final String TB_CALL_HISTORY = "call_history";
    private static final String CALL_TIME = "call_time";

    /**
     * Order matters: the drops come first so that the plain CREATE TABLE statements without IF NOT
     * EXISTS do not fail on an upgraded file; call_price is dropped but nothing recreates it.
     * Stores that set their own UUID key get a VARCHAR _id, while message_history, call_history
     * and call_time use INTEGER AUTOINCREMENT ids. Column names here must match the strings each
     * store passes to ContentValues and getColumnIndex.
     */
    private static final String[] CREATE_STATEMENTS = {
            "DROP TABLE IF EXISTS " + TB_PLAN,
            "DROP TABLE IF EXISTS " + TB_BANNER,
            "DROP TABLE IF EXISTS " + TB_SUB_BANNER,
            "DROP TABLE IF EXISTS " + TB_AREA,
            "DROP TABLE IF EXISTS " + TB_MESSAGE,
            "DROP TABLE IF EXISTS " + TB_CALL_HISTORY,
            "DROP TABLE IF EXISTS " + CALL_TIME,
            "DROP TABLE IF EXISTS call_price",

            "CREATE TABLE IF NOT EXISTS " + TB_PLAN +
                    "(_id VARCHAR PRIMARY KEY,phone VARCHAR,code VARCHAR,icon VARCHAR,iconUrl VARCHAR,name VARCHAR," +
                    "carrier VARCHAR,price VARCHAR,quantity VARCHAR,startEnd VARCHAR,endDate VARCHAR," +
                    "startDate VARCHAR,desc VARCHAR,key VARCHAR,status INT,statusStr VARCHAR,type INT,apn VARCHAR," +
                    "create_date TIMESTAMP)",
            "CREATE TABLE IF NOT EXISTS " + TB_BANNER +
                    "(_id VARCHAR PRIMARY KEY,refUrl VARCHAR,picUrl VARCHAR,lastModifiedDate INT,create_date TIMESTAMP)",
            "CREATE TABLE IF NOT EXISTS " + TB_SUB_BANNER +
                    "(_id VARCHAR PRIMARY KEY,refUrl VARCHAR,picUrl VARCHAR,lastModifiedDate INT,create_date TIMESTAMP)",
            "CREATE TABLE IF NOT EXISTS " + TB_AREA +
                    "(_id VARCHAR PRIMARY KEY,id VARCHAR,background VARCHAR,banner VARCHAR,code VARCHAR," +
                    "callPrice VARCHAR,continent VARCHAR,createTime VARCHAR,englishName VARCHAR,icon VARCHAR," +
                    "name VARCHAR,seq VARCHAR,timeZone VARCHAR,updateTime VARCHAR,create_date TIMESTAMP," +
                    "isHot TINYINT)",
            "CREATE TABLE " + TB_MESSAGE +
                    " (_id INTEGER PRIMARY KEY AUTOINCREMENT,phone VARCHAR,content varchar,biz_id varchar," +
                    "url varchar,type varchar,time varchar,create_date TIMESTAMP)",
            "CREATE TABLE " + TB_CALL_HISTORY +
                    " (_id INTEGER PRIMARY KEY AUTOINCREMENT,name varchar,callee varchar,caller varchar,status varchar" +
                    ",startTime varchar,endTime varchar,isCallIn varchar,lineType varchar,sessionId varchar,call_time varchar,create_date TIMESTAMP)",
            "CREATE TABLE " + CALL_TIME +
                    " (_id INTEGER PRIMARY KEY AUTOINCREMENT,name varchar,callee varchar,caller varchar,status varchar" +
                    ",startTime varchar,endTime varchar,isCallIn varchar,lineType varchar,sessionId varchar,call_time varchar,create_date TIMESTAMP)"
    };

    /**
     * synchronized so that concurrent first calls build only one helper. The helper keeps the
     * first context it receives, and a null context falls back to AppController.getInstance(). The
     * first getWritableDatabase call may create or upgrade the schema, so it can do disk work.
     * Every caller gets its own reference on the shared database, so a store's close() releases
     * only that one and the database stays open for the others.
     */
    public static synchronized SQLiteDatabase getDataBase(Context context) {
        if (dbHelper == null) {
            dbHelper = new DBHelper(context == null ? AppController.getInstance() : context);
        }

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.acquireReference();
        return db;
    }

    public DBHelper(Context context) {
        // Passing null as the cursor factory makes queries return the default cursor.
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * SQLiteOpenHelper runs onCreate and onUpgrade inside one transaction, so if any statement
     * throws, all of them roll back and the stored version stays unchanged.
     */
    private void createTables(SQLiteDatabase db) {
        for (String statement :
                CREATE_STATEMENTS) {
            db.execSQL(statement);
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // oldVersion and newVersion are ignored: an upgrade from any version ends with the same
        // freshly created empty tables.
        createTables(db);
    }
}
