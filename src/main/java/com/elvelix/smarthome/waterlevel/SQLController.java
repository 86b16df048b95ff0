/*
 * Wraps the app's SQLite database and works on a devices table and a single-row network table. The
 * handle is a static field, so the static helpers and every instance use whatever connection the
 * latest open() stored, and open() must run before any query. Query methods return cursors already
 * moved to the first row, and callers must close them. AddDevice and the tank-config savers also
 * call MainActivity.refreshDataSet so the grid shows the change.
 */
package com.elvelix.smarthome.waterlevel;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

public class SQLController {

    private DBHelper dbhelper;
    private Context ourcontext;
    /**
     * Static and therefore shared by every instance. Each open() overwrites it with a newly
     * obtained writable database.
     */
    private static SQLiteDatabase database;
    private MainActivity mn;
    private Activity activity;

    public SQLController(Context c) {
        ourcontext = c;
    }

    public SQLController open() throws SQLException {
        dbhelper = new DBHelper(ourcontext);
        database = dbhelper.getWritableDatabase();
        // The activity field is never assigned in this class, so mn takes whatever that field
        // holds. The refreshDataSet calls through mn still work because that method is static and
        // is resolved by type.
        mn = (MainActivity) activity;
        return this;
    }

    public void close() {
        dbhelper.close();
    }

    /**
     * Returns the new row id, or -1 if SQLiteDatabase.insert fails. The grid is refreshed either
     * way.
     */
    public long AddDevice(String name, int dp, String mac, String deviceid, int mode) {
        ContentValues cv = new ContentValues();
        cv.put("name", name);
        cv.put("waterdeep", dp);
        cv.put("mac", mac);
        cv.put("uid", deviceid);
        cv.put("mode", mode);

        long succ = database.insert("devices", null, cv);
        mn.refreshDataSet();

        return succ;
    }

    public int SaveCircular_Config(String id, int Height, int Diameter, String type) {
        int Result = 0;
        ContentValues cv = new ContentValues();
        cv.put("waterdeep", Height);
        cv.put("tankdiameter", Diameter);
        cv.put("tanktype", type);
        // The string id is parsed first, so "12" gives the clause "_id = 12", while non-numeric
        // text throws before any update. Returns the number of rows changed, which is 0 for an
        // unknown id.
        Result = database.update("devices", cv, "_id = " + Integer.parseInt(id), null);
        mn.refreshDataSet();
        return Result;
    }

    public int SaveRectangular_Config(String id, int Height, int Length, int Width, String type) {
        int Result = 0;
        ContentValues cv = new ContentValues();
        cv.put("waterdeep", Height);
        cv.put("tanklength", Length);
        cv.put("tankwidth", Width);
        cv.put("tanktype", type);
        Result = database.update("devices", cv, "_id = " + Integer.parseInt(id), null);
        mn.refreshDataSet();
        return Result;
    }

    public int SetNetworkInfo(String Ruser, String Rpass, String MQTTServer, String MQTTUser, String MQTTPass, int MQTTPort) {
        int Result = 0;

        // Only a single network row is kept; update it if present, insert otherwise
        Cursor c = GetNetworkCount();
        // When any network row exists, the update below targets only the row whose _id is 1. If
        // the stored row has another id, 0 is returned and nothing changes.
        if (c.getCount() > 0) {
            ContentValues cv = new ContentValues();
            cv.put("usename", Ruser);
            cv.put("password", Rpass);
            cv.put("mqserver", MQTTServer);
            cv.put("mquser", MQTTUser);
            cv.put("mqpassword", MQTTPass);
            cv.put("mqport", MQTTPort);
            Result = database.update("network", cv, "_id = 1", null);
        } else {
            ContentValues cv = new ContentValues();
            cv.put("usename", Ruser);
            cv.put("password", Rpass);
            cv.put("mqserver", MQTTServer);
            cv.put("mquser", MQTTUser);
            cv.put("mqpassword", MQTTPass);
            cv.put("mqport", MQTTPort);

            long succ = database.insert("network", null, cv);
            // The long row id is narrowed to int. A failed insert gives -1.
            Result = (int) succ;
        }
        c.close();


        return Result;
    }

    /**
     * A static twin of updateDeviceMode that returns the same changed-row count but uses the
     * shared handle without needing an instance.
     */
    public static int updateMode(int id, int value) {
        ContentValues cv = new ContentValues();
        cv.put("mode", value);

        int a = database.update("devices", cv, "_id = " + id, null);
        return a;
    }

    /**
     * Projects only _id, name and mac, the three columns MainActivity's adapter binds, so mode has
     * to be fetched separately per row.
     */
    public Cursor readData() {
        String[] allColumns = new String[]{"_id",
                "name", "mac"};
        Cursor c = database.query("devices", allColumns, null, null,
                null, null, null);

        if (c != null) {
            c.moveToFirst();
        }

        c.getCount();

        return c;
    }

    public Cursor GetNetworkCount() {
        String[] allColumns = new String[]{"_id"};
        Cursor c = database.query("network", allColumns, null, null,
                null, null, null);

        if (c != null) {
            c.moveToFirst();
        }

        c.getCount();
        return c;
    }

    /**
     * Returns the number of devices with this mac, so 0 means the mac is not stored yet. The mac
     * is passed as a bound argument rather than spliced into the SQL.
     */
    public static int CheckMacExist(String mac) {
        String countQuery = "SELECT  * FROM devices WHERE mac=?";
        Cursor c = database.rawQuery(countQuery, new String[]{mac});
        int cnt = c.getCount();
        c.close();
        return cnt;
    }

    /**
     * Returns a cursor positioned on the matching row. When no row matches, the cursor is empty
     * and reads from it fail.
     */
    public static Cursor GetDeviceByID(int id) {
        String countQuery = "SELECT  * FROM devices WHERE _id='" + id + "'";
        Cursor c = database.rawQuery(countQuery, null);
        if (c != null) {
            c.moveToFirst();
        }
        return c;
    }


    public static Cursor GetNetworkInfo() {
        String countQuery = "SELECT  * FROM network";
        Cursor c = database.rawQuery(countQuery, null);
        if (c != null) {
            c.moveToFirst();
        }
        return c;
    }

    /**
     * Writes the given text into the ssid column rather than the name column. RenameDevice is the
     * method that changes the displayed name.
     */
    public int updateData(long memberID, String memberName) {
        ContentValues cvUpdate = new ContentValues();
        cvUpdate.put("ssid", memberName);

        int i = database.update("devices", cvUpdate,
                "_id = " + memberID, null);
        return i;
    }

    public int RenameDevice(long memberID, String memberName) {
        ContentValues cvUpdate = new ContentValues();
        cvUpdate.put("name", memberName);

        int i = database.update("devices", cvUpdate,
                "_id = " + memberID, null);
        return i;
    }

    public int updateDeviceMode(long memberID, int mode) {
        ContentValues cvUpdate = new ContentValues();
        cvUpdate.put("mode", mode);

        int i = database.update("devices", cvUpdate,
                "_id = " + memberID, null);
        return i;
    }

    /**
     * Removes one device, then counts what is left. When the table is empty, DeleteAllData runs a
     * full delete on it as well.
     */
    public void deleteDevice(long memberID) {
        database.delete("devices", "_id=" + memberID, null);

        String q = "SELECT  * FROM devices";
        Cursor c = database.rawQuery(q, null);

        if (c.getCount() == 0) {
            DeleteAllData();
        }
        c.close();
    }

    public static int DeleteAllData() {
        database.execSQL("delete from devices");
        return 1;
    }

    /**
     * Drops the devices table and recreates it empty, so every stored device is lost. In the new
     * table, mode defaults to 0 and the tank size columns default to 0.
     */
    public static int DropTable() {
        database.execSQL("DROP TABLE IF EXISTS devices");
        final String table = "create table devices("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "ssid TEXT NULL, "
                + "mac TEXT NOT NULL, "
                + "name TEXT  NULL, "
                + "date DATETIME , "
                + "lastvalue INTEGER  DEFAULT 0, "
                + "waterdeep INTEGER  DEFAULT 0, "
                + "tankdiameter INTEGER  DEFAULT 0, "
                + "tanklength INTEGER  DEFAULT 0, "
                + "tankwidth INTEGER  DEFAULT 0, "
                + "tanktype TEXT  NULL, "
                + "mode INTEGER  DEFAULT 0, "
                + "uid TEXT NULL);";
        database.execSQL(table);

        return 1;
    }

}
