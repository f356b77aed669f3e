/*
 * Keeps local SQLite state: a list of command strings and three tables of notification ids with
 * timestamps (notified, cleared and set by operator). Each method opens the writable database
 * through the SQLiteOpenHelper, does one insert, delete or query, and closes the helper again. No
 * connection stays open between calls, and callers need no open or close order. A failed open is
 * swallowed: writers do nothing, get_commands returns an empty list and the id getters return
 * null. A version change in either direction drops the tables and recreates them, losing stored
 * rows.
 */
package ru.talmefen.tadriver.nonmarket;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

class DBAdapter {

    /**
     * Changing this number runs onUpgrade or onDowngrade on the next open, and both wipe the
     * stored rows.
     */
    private static final int DATABASE_VERSION = 5;
    private static final String DATABASE_NAME = "ta_driver";
    private static final String NOTIFIED_TABLE = "tbl_notified";
    private static final String CLEARED_NOTIFICATIONS_TABLE = "tbl_cleared_notifications";
    private static final String SET_BY_OPERATOR_NOTIFICATIONS_TABLE = "tbl_set_by_operator_notifications";
    private static final String COMMANDS_TABLE = "tbl_commands";
    private static final String KEY_ROWID = "id";
    private static final String TAG = "DBAdapter";
    private static final String KEY_TIMESTAMP = "timestamp";
    private static final String KEY_COMMAND = "command";
    private static final String KEY_INFO = "full_command";

    /**
     * The autoincrement id gives rows in insertion order, which get_commands relies on by sorting
     * on it.
     */
    private static final String CREATE_COMMANDS_TABLE = "create table " + COMMANDS_TABLE + " ("
            + KEY_ROWID + " integer primary key autoincrement, "
            + KEY_COMMAND + " text not null, "
            + KEY_INFO + " text not null);";

    /**
     * The notification id itself is the primary key, so inserting the same id twice fails; the
     * insert methods only log that.
     */
    private static final String CREATE_NOTIFICATIONS_TABLE = "create table " + NOTIFIED_TABLE + " ("
            + KEY_ROWID + " integer primary key, "
            + KEY_TIMESTAMP + " integer );";

    private static final String CREATE_CLEARED_NOTIFICATIONS_TABLE = "create table " + CLEARED_NOTIFICATIONS_TABLE + " ("
            + KEY_ROWID + " integer primary key, "
            + KEY_TIMESTAMP + " integer );";

    private static final String CREATE_SET_BY_OPERATOR_NOTIFICATIONS_TABLE = "create table " + SET_BY_OPERATOR_NOTIFICATIONS_TABLE + " ("
            + KEY_ROWID + " integer primary key, "
            + KEY_TIMESTAMP + " integer );";

    private final DatabaseHelper DBHelper;
    private SQLiteDatabase db = null;

    /**
     * Pairs the first word of a stored command with its full text.
     */
    static class SavedCommand {
        String command;
        String commandWithParams;

        SavedCommand(String command,String commandWithParams) {
            this.command=command;
            this.commandWithParams=commandWithParams;
        }
    }

    private static final String DATABASE_DROP_2 = "drop table if exists " + COMMANDS_TABLE;
    private static final String DATABASE_DROP_3 = "drop table if exists " + NOTIFIED_TABLE;
    private static final String DATABASE_DROP_4 = "drop table if exists " + CLEARED_NOTIFICATIONS_TABLE;
    private static final String DATABASE_DROP_5 = "drop table if exists " + SET_BY_OPERATOR_NOTIFICATIONS_TABLE;

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_COMMANDS_TABLE);
            db.execSQL(CREATE_NOTIFICATIONS_TABLE);
            db.execSQL(CREATE_CLEARED_NOTIFICATIONS_TABLE);
            db.execSQL(CREATE_SET_BY_OPERATOR_NOTIFICATIONS_TABLE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
            // The commands table is always dropped, while the other three are dropped only when
            // oldVersion is at least 3, 4 or 5 respectively; onCreate then builds all four.
            db.execSQL(DATABASE_DROP_2);
            if(oldVersion>=3) db.execSQL(DATABASE_DROP_3);
            if(oldVersion>=4) db.execSQL(DATABASE_DROP_4);
            if(oldVersion>=5) db.execSQL(DATABASE_DROP_5);
            onCreate(db);
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // SQLiteOpenHelper throws on downgrade by default, so routing it to the upgrade path
            // turns a downgrade into the same drop and recreate.
            onUpgrade(db,oldVersion,newVersion);
        }
    }

    DBAdapter(Context ctx) {
        DBHelper = new DatabaseHelper(ctx);
    }

    /**
     * Runs first in every operation; getWritableDatabase creates or upgrades the file when needed.
     */
    private void open() throws SQLException {
        db = DBHelper.getWritableDatabase();
    }

    /**
     * Closes the helper and with it the handle in db, so each method must open again before
     * touching db.
     */
    public void close() {
        DBHelper.close();
    }

    ArrayList<SavedCommand> get_commands() {
        ArrayList<SavedCommand> commands = new ArrayList<>();
        try {
            open();
        } catch (Exception e) {
            return commands;
        }
        // Sorted by id ascending, so the oldest command comes first.
        Cursor cursor=db.query(COMMANDS_TABLE, new String[]{KEY_COMMAND,KEY_INFO}, null, null, null, null, KEY_ROWID);
        while (cursor.moveToNext()) {
            String command = cursor.getString(0);
            String commandWithParams = cursor.getString(1).trim();
            commands.add(new SavedCommand(command,commandWithParams));
        }
        cursor.close();
        close();
        return commands;
    }

    /**
     * The first space-separated word becomes the key. "ORDER 12 5" stores command ORDER and
     * full_command "ORDER 12 5". With no space, or a leading space (i is 0), the whole string is
     * kept as the key.
     */
    void insertCommand(String command) {
        String command_=command;
        int i=command.indexOf(" ");
        if(i>0) command_=command.substring(0,i);
        try {
            open();
        } catch (Exception e) {
            return;
        }
        try {
            ContentValues initialValues = new ContentValues();
            initialValues.put(KEY_COMMAND, command_);
            initialValues.put(KEY_INFO, command);
            long x=db.insert(COMMANDS_TABLE, null, initialValues);
            if(x==-1) Log.d("Insert error","id === command");
        } finally {
            close();
        }
    }

    void removeCommand(String command) {
        try {
            open();
        } catch (Exception e) {
            return;
        }
        try {
            // Deletes every row whose full_command starts with the given text. The pattern is
            // command followed by %, so "ORDER 12" removes "ORDER 12 5" and also "ORDER 123". Any
            // % or _ inside command also acts as a wildcard, and SQLite LIKE ignores ASCII case.
            db.delete(COMMANDS_TABLE, KEY_INFO + " like ? || '%'", new String[]{command});
        } finally {
            close();
        }
    }

    /**
     * The notification id is stored as the row id. A duplicate makes insert return -1 rather than
     * throw, so it is only logged.
     */
    void insertSetByOperatorNotification(int id, long timestamp) {
        try {
            open();
        } catch (Exception e) {
            return;
        }
        try {
            ContentValues initialValues = new ContentValues();
            initialValues.put(KEY_ROWID, id);
            initialValues.put(KEY_TIMESTAMP, timestamp);
            long x=db.insert(SET_BY_OPERATOR_NOTIFICATIONS_TABLE, null, initialValues);
            if(x==-1) Log.d("Insert error","id === command");
        } finally {
            close();
        }
    }

    void insertClearedNotification(int id, long timestamp) {
        try {
            open();
        } catch (Exception e) {
            return;
        }
        try {
            ContentValues initialValues = new ContentValues();
            initialValues.put(KEY_ROWID, id);
            initialValues.put(KEY_TIMESTAMP, timestamp);
            long x=db.insert(CLEARED_NOTIFICATIONS_TABLE, null, initialValues);
            if(x==-1) Log.d("Insert error","id === command");
        } finally {
            close();
        }
    }

    void insertNotification(int id, long timestamp) {
        try {
            open();
        } catch (Exception e) {
            return;
        }
        try {
            ContentValues initialValues = new ContentValues();
            initialValues.put(KEY_ROWID, id);
            initialValues.put(KEY_TIMESTAMP, timestamp);
            long x=db.insert(NOTIFIED_TABLE, null, initialValues);
            if(x==-1) Log.d("Insert error","id === command");
        } finally {
            close();
        }
    }

    void clearSetByOperatorNotification(long id) {
        try {
            open();
        } catch (Exception e) {
            return;
        }
        try {
            // Removes the row with that id; when there is no such row, nothing happens.
            db.delete(SET_BY_OPERATOR_NOTIFICATIONS_TABLE, "id = " + id, null);
        } finally {
            close();
        }
    }

    void clearOldClearedNotifications(long timestamp) {
        try {
            open();
        } catch (Exception e) {
            return;
        }
        // keep only entries from the last 24 hours
        long ts=timestamp-24*3600;
        try {
            // The cutoff treats timestamps as seconds: with timestamp 100000 it is 100000-86400 =
            // 13600, so rows stamped below 13600 go.
            db.delete(CLEARED_NOTIFICATIONS_TABLE, KEY_TIMESTAMP + " < " + ts, null);
        } finally {
            close();
        }
    }

    void clearOldNotifications(long timestamp) {
        try {
            open();
        } catch (Exception e) {
            return;
        }
        // keep only entries from the last 24 hours
        long ts=timestamp-24*3600;
        try {
            // The same seconds-based cutoff applies here; rows stamped exactly at the cutoff are
            // kept because the test is strictly less than.
            db.delete(NOTIFIED_TABLE, KEY_TIMESTAMP + " < " + ts, null);
        } finally {
            close();
        }
    }

    /**
     * Returns null when the database cannot be opened and an empty list when the table is empty,
     * so callers must check for both.
     */
    ArrayList<Integer> getSetByOperatorNotifications() {
        try {
            open();
        } catch (Exception e) {
            return null;
        }
        ArrayList<Integer> ids = new ArrayList<>();
        try {
            Cursor cursor=db.query(SET_BY_OPERATOR_NOTIFICATIONS_TABLE,new String[]{KEY_ROWID},null,null,null,null,null);
            // moveToFirst returns false on an empty result, which leaves the list empty instead of
            // reading a missing row.
            if(cursor.moveToFirst()) {
                do{
                    ids.add(cursor.getInt(0));
                }while(cursor.moveToNext());
            }
            cursor.close();
        } finally {
            close();
        }
        return ids;
    }

    ArrayList<Integer> getOrderNotifications() {
        try {
            open();
        } catch (Exception e) {
            return null;
        }
        ArrayList<Integer> ids = new ArrayList<>();
        try {
            // No sort order is given, so ids come back in whatever order SQLite returns them.
            Cursor cursor=db.query(NOTIFIED_TABLE,new String[]{KEY_ROWID},null,null,null,null,null);
            if(cursor.moveToFirst()) {
                do{
                    ids.add(cursor.getInt(0));
                }while(cursor.moveToNext());
            }
            cursor.close();
        } finally {
            close();
        }
        return ids;
    }

    ArrayList<Integer> getOrderClearedNotifications() {
        try {
            open();
        } catch (Exception e) {
            return null;
        }
        ArrayList<Integer> ids = new ArrayList<>();
        try {
            // No sort order is given here either, and a failed open yields null rather than an
            // empty list.
            Cursor cursor=db.query(CLEARED_NOTIFICATIONS_TABLE,new String[]{KEY_ROWID},null,null,null,null,null);
            if(cursor.moveToFirst()) {
                do{
                    ids.add(cursor.getInt(0));
                }while(cursor.moveToNext());
            }
            cursor.close();
        } finally {
            close();
        }
        return ids;
    }

}
