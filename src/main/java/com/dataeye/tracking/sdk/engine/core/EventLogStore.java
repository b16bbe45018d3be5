/*
 * Stores tracking records as encoded strings in two SQLite tables, an agenda log and a history
 * log. saveAgenda encodes a payload with DataCodec and queues the insert on DbTaskQueue. The query
 * and delete methods take an already open database, so they run inside DbTaskQueue tasks or other
 * code that holds one. queryAgendaLogs also collects the row ids it read into the shared
 * pendingIds list, which can later be passed to deleteAgenda and reset with clearIds. init must
 * run before getInstance or getDbHelper return non-null.
 */
package com.dataeye.tracking.sdk.engine.core;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.dataeye.tracking.model.EventRecord;
import com.dataeye.tracking.model.HistoryRecord;
import com.dataeye.tracking.data.BinaryPayload;
import com.dataeye.tracking.data.DataCodec;
import com.dataeye.tracking.data.JsonPayload;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EventLogStore
{
    private static EventLogStore instance;
    private static DatabaseHelper dbHelper;
    /**
     * Filled by queryAgendaLogs. Ids keep accumulating across queries until clearIds is called.
     */
    public static ArrayList<Integer> pendingIds = new ArrayList<>();

    private EventLogStore(Context context) {
        dbHelper = new DatabaseHelper(context);
    }

    public static EventLogStore getInstance() {
        return instance;
    }

    public static void init(Context ctx) {
        if (instance == null) {
            instance = new EventLogStore(ctx);
        }
    }

    public static void clearIds() {
        pendingIds.clear();
    }

    public static DatabaseHelper getDbHelper(){
        return dbHelper;
    }

    /**
     * Rows come newest first by _id. A failure while reading, such as a record that fails to
     * decode, ends the loop and returns the events read so far. The failing row's id is still in
     * pendingIds, because ids are added before decoding.
     */
    public ArrayList<EventRecord> queryAgendaLogs(Context ctx, SQLiteDatabase db) {
        Cursor cursor = db.query(
                "dataeye_agenda_log",
                null, null, null, null, null,
                " _id desc ", null);
        ArrayList<EventRecord> list = new ArrayList<>();
        try {
            if(cursor.getCount() != 0) {
                cursor.moveToFirst();
                do {
                    int _id = cursor.getInt(cursor.getColumnIndex("_id"));
                    pendingIds.add(_id);
                    String eventData = cursor.getString(cursor.getColumnIndex("agenda_data"));
                    EventRecord event = new EventRecord();
                    event.readFrom(new JsonPayload(DataCodec.decode(eventData)));
                    list.add(event);
                } while(cursor.moveToNext());
            }
        } catch (Throwable e) {
            return list;
        } finally {
            cursor.close();
        }
        return list;
    }

    /**
     * The insert runs right away on the given database, unlike saveAgenda, which queues its
     * insert.
     */
    public void saveHistory(Context ctx, SQLiteDatabase db, BinaryPayload payload) {
        if (instance == null) {
            init(ctx);
        }
        // 把 binary 编码成字符串，再存入db中
        String base64String = DataCodec.encode(payload.toBytes());
        db.execSQL("insert  or replace into dataeye_history_log( history_data )  values( ? )",
                new Object[]{base64String});
    }


    public void deleteHistory(Context ctx, SQLiteDatabase db, Integer _id) {
        if (instance == null) {
            init(ctx);
        }
        // The id is formatted into the SQL text. A null _id becomes the text null, so the
        // condition matches no row.
        db.execSQL(String.format("DELETE FROM dataeye_history_log WHERE _id = %s", "" + _id));

    }
    public void deleteAgenda(Context ctx, SQLiteDatabase db, List<Integer> ids) {
        if (instance == null) {
            init(ctx);
        }
        // Joins the ids into an IN list; for example, ids [3, 7] produce "_id IN (3,7)".
        db.execSQL(String.format("DELETE FROM dataeye_agenda_log WHERE _id IN (%s)", TextUtils.join(",", ids.toArray())));
    }

    public void saveAgenda(Context ctx, BinaryPayload payload) {
        if (instance == null) {
            init(ctx);
        }
        String base64String = DataCodec.encode(payload.toBytes());
        // Goes through the queue and returns at once. When 500 tasks are already pending, the
        // event is dropped without notice.
        DbTaskQueue.postSql("insert  or replace into dataeye_agenda_log(agenda_data)  values(?)",
                new Object[]{base64String});
    }


    /**
     * The map key is the row id that deleteHistory expects. On a read or decode error, the map
     * holds only the rows read before it.
     */
    public HashMap<Integer, HistoryRecord> queryHistoryLogs(Context ctx, SQLiteDatabase db) {
        if (instance == null) {
            init(ctx);
        }
        Cursor cursor = db.query(
                "dataeye_history_log",
                new String[] { "*" },
                null, null, null, null, " _id desc ", null);
        HashMap<Integer, HistoryRecord> events = new HashMap<>();

        try {
            if(cursor.getCount() != 0)
            {
                cursor.moveToFirst();
                do
                {
                    int id = cursor.getInt(cursor.getColumnIndex("_id"));
                    String eventInfo = cursor.getString(cursor.getColumnIndex("history_data"));
                    HistoryRecord event = new HistoryRecord();
                    event.readFrom(new JsonPayload(DataCodec.decode(eventInfo)));
                    events.put(id, event);
                } while(cursor.moveToNext());
            }
        } catch (Throwable e) {
            return events;
        } finally {
            cursor.close();
        }
        return events;
    }
}
