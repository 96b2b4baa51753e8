/*
 * Keeps a contact log in one SQLite table, events, stored in events.db. The column-name constants
 * build the create statement once in the static block, and onCreate runs it on first open. The
 * insert, query, update and delete methods address rows by those columns and by the autoincrement
 * _id. Query methods return Cursors that stay open for the caller to read and close. Writes
 * discard the row ids and counts that SQLite reports.
 */
package com.drasavio.psk31;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class dbHelper extends SQLiteOpenHelper {
    public static final String TABLE = "events";

    public static final String CALL = "call";
    public static final String RSTS = "rsts";
    public static final String NAME = "name";
    public static final String RSTR = "rstr";
    public static final String FREQ = "freq";
    public static final String QTH = "qth";
    public static final String DATEON = "dateon";
    public static final String TIME = "time";
    public static final String DATEOFF = "dateoff";
    public static final String COMMENT = "comment";
    public static final String MODE = "mode";
    public static final String BAND = "band";
    public static final String TXPWR = "txpwr";
    public static final String GRIDSQUARE = "gridsquare";
    public static final String QSLSENT = "qslsent";
    public static final String QSLRCVD = "qslrcvd";

    private static final String DATABASE_NAME = "events.db";
    /**
     * onUpgrade runs only when this number is raised above the version stored in the file.
     */
    private static final int DATABASE_VERSION = 1; // the version of the database
    // creation SQL statement
    private static final String DATABASE_CREATE;

    static {
        // Under SQLite's affinity rules the declared type float gives REAL and long gives NUMERIC,
        // so whole-number dates are stored as integers.
        DATABASE_CREATE = "create table " +
                TABLE + "( " +
                "_id " + "integer primary key autoincrement, " +
                CALL + " text, " +
                RSTS + " text, " +
                NAME + " text, " + FREQ + " float, " +
                RSTR + " text, " + QTH + " text, " +
                DATEON + " long, " +
                DATEOFF + " long, " + COMMENT + " text, " + MODE + " text, " + BAND + " text, " + TXPWR + " text, " + GRIDSQUARE + " text, " + QSLSENT + " text, " + QSLRCVD + " text" + ");";
    }

    public dbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when events.db does not yet exist; later schema changes have to go through
        // onUpgrade.
        String CREATE_TEST_TABLE = DATABASE_CREATE;
        db.execSQL(CREATE_TEST_TABLE);
    }

    @Override
    // upgrade the database
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < newVersion) {
            String SQL = null;
            // Each branch matches one old version, so a jump of several versions runs a single
            // step. Versions other than 1 and 2 leave SQL null, and nothing runs.
            if (oldVersion == 1) {
                SQL = "alter table " + TABLE + " add note text;";
            }
            if (oldVersion == 2) {
                SQL = "";
            }

            Log.d("EventsData", "onUpgrade\t: " + SQL);

            if (SQL != null) {
                db.execSQL(SQL);
            }
        }
    }

    /**
     * Appends a row whose _id comes from autoincrement; the new id is not returned to the caller.
     */
    public void addLog(String call, String rsts, String name, Float freq, String rstr, String qth, long dateon, long dateoff, String comment, String mode, String band, String txpwr, String gridsquare, String qslsent, String qslrcvd) {
        // Open the database for writing
        SQLiteDatabase db = getWritableDatabase();

        // Create a new map of values, where column names are the keys
        ContentValues values = new ContentValues();
        values.put(CALL, call);
        values.put(RSTS, rsts);
        values.put(NAME, name);
        values.put(FREQ, freq);
        values.put(RSTR, rstr);
        values.put(QTH, qth);
        values.put(DATEON, dateon);
        values.put(DATEOFF, dateoff);
        values.put(COMMENT, comment);
        values.put(MODE, mode);
        values.put(BAND, band);
        values.put(TXPWR, txpwr);
        values.put(GRIDSQUARE, gridsquare);
        values.put(QSLSENT, qslsent);
        values.put(QSLRCVD, qslrcvd);

        // Insert the new row
        db.insert(TABLE, null, values);
    }

    /**
     * callsign must be non-null. An empty one drops the filter and returns every row; otherwise
     * the match is exact and case-sensitive under SQLite's default text comparison. searchfor 0
     * sorts by dateoff, 1 by call and 2 by freq. Any other value leaves order empty, so rows come
     * back in no set order.
     */
    public Cursor getLog(int searchfor, String callsign) {
        // 1. get reference to readable DB
        SQLiteDatabase db = this.getReadableDatabase();


        // The star selects every column, _id included.
        String COLUMNS[] = {"*"};
        String order = "";

        String selection = CALL + " = ? ";
        String[] selectionArgs = {callsign};
        if (callsign.compareTo("") == 0) {
            selectionArgs = null;
            selection = null;
        }
        if (searchfor == 0) {
            order = DATEOFF + " ASC ";
        } else if (searchfor == 1) {
            order = CALL + " ASC ";
        } else if (searchfor == 2) {
            order = FREQ + " ASC ";
        }
        Cursor cursor = db.query(TABLE, // a. table
                COLUMNS, // b. column names
                selection, // c. selections
                selectionArgs, // d. selections args
                null, // e. group by
                null, // f. having
                order, null); // g. order by
        return cursor;

    }

    public Cursor getLogbyID(String id) {
        // 1. get reference to readable DB
        SQLiteDatabase db = this.getReadableDatabase();

        // 2. build query
        String COLUMNS[] = {"CALL", "RSTS", "NAME", "FREQ", "RSTR", "QTH", "DATEON", "DATEOFF", "COMMENT", "MODE", "BAND", "TXPWR", "GRIDSQUARE", "QSLSENT", "QSLRCVD"};
        String selection = "_ID = ?";
        String[] selectionArgs = {id};

        Cursor cursor = db.query(TABLE, // a. table
                COLUMNS, // b. column names
                selection, // c. selections
                selectionArgs, // d. selections args
                null, // e. group by
                null, // f. having
                null, null); // g. order by
        return cursor;
    }

    /**
     * Overwrites every column of the row whose _id equals ID, writing ID back to _id as well.
     * Callers must pass current values for the fields they keep.
     */
    public void updatebyID(String ID, String call, String rsts, String name, float freq, String rstr, String qth, long dateon, long dateoff, String comment, String mode, String band, String txpwr, String gridsquare, String qslsent, String qslrcvd) {
        SQLiteDatabase db = this.getReadableDatabase();

        // 2. build query
        ContentValues args = new ContentValues();
        args.put("_ID", ID);
        args.put("CALL", call);
        args.put("RSTS", rsts);
        args.put("NAME", name);
        args.put("FREQ", freq);
        args.put("RSTR", rstr);
        args.put("QTH", qth);
        args.put("DATEON", dateon);
        args.put("DATEOFF", dateoff);
        args.put("COMMENT", comment);
        args.put("MODE", mode);
        args.put("BAND", band);
        args.put("TXPWR", txpwr);
        args.put("GRIDSQUARE", gridsquare);
        args.put("QSLSENT", qslsent);
        args.put("QSLRCVD", qslrcvd);

        String where = "_ID" + "=?";
        String[] whereArgs = {String.valueOf(ID)};
        db.update(TABLE, args, where, whereArgs);
    }

    public void deleteItem(String _id) {
        SQLiteDatabase db = this.getWritableDatabase();
        // An id that matches no row deletes nothing.
        db.delete(TABLE, "_ID=?", new String[]{String.valueOf(_id)});
    }

    public void deleteAll() {
        SQLiteDatabase db = this.getWritableDatabase();
        // Empties the table. With AUTOINCREMENT, SQLite still does not reuse earlier _id values
        // for new rows.
        db.delete(TABLE, null, null);
    }


}
