/*
 * Declares the SQLite schema for the device list and the network settings, and builds it through
 * SQLiteOpenHelper. The helper calls onCreate the first time the database file is opened. When the
 * stored version differs from DB_VERSION, onUpgrade or onDowngrade drops both tables and creates
 * them again, so every stored row is lost.
 */
package com.elvelix.smarthome.waterlevel;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {

    /**
     * One row per registered device; only mac is NOT NULL, and the numeric tank and value columns
     * default to 0.
     */
    public static final String TABLE_DEVICE = "devices";
    public static final String DEVICE_ID = "_id";
    public static final String DEVICE_SSID = "ssid";
    public static final String DEVICE_MAC = "mac";
    public static final String DEVICE_NAME = "name";
    public static final String LAST_UP_DATE = "date";
    public static final String LAST_VALUE = "lastvalue";
    public static final String Tank_Height = "waterdeep";
    public static final String Tank_Diameter = "tankdiameter";
    public static final String Tank_Length = "tanklength";
    public static final String Tank_Width = "tankwidth";
    public static final String Tank_Type = "tanktype";
    public static final String MODE = "mode";
    public static final String DEVICE_UID = "uid";

    /**
     * Holds login fields and the MQ server, user, password and port; the port defaults to 0.
     */
    public static final String TABLE_NETWORK = "network";
    public static final String NET_ID = "_id";
    public static final String DEVICE_UNAME = "usename";
    public static final String DEVICE_PW = "password";
    public static final String DEVICE_MQSERVER = "mqserver";
    public static final String DEVICE_MQUSER = "mquser";
    public static final String DEVICE_MQPASS = "mqpassword";
    public static final String DEVICE_MQPORT = "mqport";

    static final String DB_NAME = "DEVICE.DB";

    /**
     * Changing this number makes SQLiteOpenHelper run onUpgrade or onDowngrade on the next open.
     */
    static final int DB_VERSION = 1;

    /**
     * Column names come from the constants above, so code that reads a column by its constant
     * stays in step with this statement.
     */
    public static final String CREATE_DEVICE_TABLE =
            "create table " + TABLE_DEVICE + "(" + DEVICE_ID
                    + " INTEGER PRIMARY KEY AUTOINCREMENT, " + DEVICE_SSID
                    + " TEXT NULL, " + DEVICE_MAC
                    + " TEXT NOT NULL, " + DEVICE_NAME
                    + " TEXT  NULL, " + LAST_UP_DATE
                    + " DATETIME , " + LAST_VALUE
                    + " INTEGER  DEFAULT 0, " + Tank_Height
                    + " INTEGER  DEFAULT 0, " + Tank_Diameter
                    + " INTEGER  DEFAULT 0, " + Tank_Length
                    + " INTEGER  DEFAULT 0, " + Tank_Width
                    + " INTEGER  DEFAULT 0, " + Tank_Type
                    + " TEXT  NULL, " + MODE
                    + " INTEGER  DEFAULT 0, " + DEVICE_UID
                    + " TEXT NULL" + ");";

    public static final String CREATE_NETWORK_TABLE =
            "create table " + TABLE_NETWORK + "("
                    + NET_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + DEVICE_UNAME + " TEXT NULL, "
                    + DEVICE_PW + " TEXT NULL, "
                    + DEVICE_MQSERVER + " TEXT  NULL, "
                    + DEVICE_MQUSER + " TEXT  NULL, "
                    + DEVICE_MQPASS + " TEXT  NULL, "
                    + DEVICE_MQPORT + " INTEGER  DEFAULT 0 "
                    + ");";

    public DBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Both tables are created in the same onCreate call, so a fresh database always has both.
        db.execSQL(CREATE_DEVICE_TABLE);
        db.execSQL(CREATE_NETWORK_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop old tables
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_DEVICE);
        // Both tables are dropped before onCreate runs, so the create statements never meet an
        // existing table.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NETWORK);

        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop old tables
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_DEVICE);
        // SQLiteOpenHelper's default onDowngrade throws, so this override lets an older schema
        // version open by rebuilding empty tables.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NETWORK);

        onCreate(db);
    }

}
