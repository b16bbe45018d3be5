package com.dataeye.tracking.sdk.engine.core;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The tracking database: pending events (agenda) and batches kept for a later upload (history).
 * The handle is shared; it is closed when the last user closes it.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private int openCount = 0;

    public DatabaseHelper(Context context) {
        super(context, "dataeye_tracking.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE dataeye_agenda_log (_id INTEGER PRIMARY KEY AUTOINCREMENT, agenda_data TEXT)");
        db.execSQL("CREATE TABLE dataeye_history_log (_id INTEGER PRIMARY KEY AUTOINCREMENT, history_data TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public synchronized SQLiteDatabase openDatabase() {
        // Each openDatabase must be paired with exactly one closeDatabase.
        openCount++;
        return getWritableDatabase();
    }

    public synchronized void closeDatabase(SQLiteDatabase db) {
        // Only the close that brings the count back to 0 shuts the shared handle.
        if (--openCount == 0) {
            db.close();
        }
    }
}
