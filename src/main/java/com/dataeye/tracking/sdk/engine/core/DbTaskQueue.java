/*
 * Runs database work one task at a time on a single lazily started HandlerThread. postSql and
 * postCallback wrap a request in a DbTask, count it in pendingCount and post it to the shared
 * Handler. Each task opens the database from EventLogStore's helper, runs its work and can hand
 * the result and the open database to a ResultCallback. It then decrements the counter and closes
 * the database in finally. Requests are dropped silently once maxPending tasks are waiting, and
 * EventLogStore.init must have run so getDbHelper() is non-null when a task runs.
 */
package com.dataeye.tracking.sdk.engine.core;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.concurrent.atomic.AtomicInteger;

public class DbTaskQueue {
    private static HandlerThread queueThread = null;

    private static Handler queueHandler = null;

    /**
     * Counts tasks that isFull accepted but that have not finished yet. DbTask.run decrements it
     * in its finally block.
     */
    private static AtomicInteger pendingCount = new AtomicInteger(0);

    private static int maxPending = 500;

    /**
     * Creates the thread on first use and starts it if it is not alive. If creation or start
     * throws, it returns null, and getHandler then fails when it calls getLooper on that null.
     */
    public static synchronized HandlerThread getQueueThread()
    {
        HandlerThread localQueueThread;
        try{
            if (queueThread == null)
                queueThread = new HandlerThread("DC_Tracking_Queue");
            if ((queueThread != null) && (!queueThread.isAlive()))
                queueThread.start();
            localQueueThread = queueThread;
        }catch (Exception e){
            e.printStackTrace();
            localQueueThread = null;
        }
        return localQueueThread;
    }

    /**
     * The callback receives a throwaway Object and the open database, so the caller can run its
     * own queries on the queue thread. The database is closed as soon as onResult returns, so the
     * caller must not keep it.
     */
    public static void postCallback(ResultCallback<Object> callback)
    {
        if (isFull()) {
            return;
        }

        getHandler().post(new CallbackTask(callback));
    }

    public static void postSql(String sql, Object[] params)
    {
        if (isFull()) {
            return;
        }
        getHandler().post(new ExecSqlTask(sql, params));
    }

    public static synchronized Handler getHandler() {
        if (queueHandler == null) {
            queueHandler = new Handler(getQueueThread().getLooper());
        }
        return queueHandler;
    }

    /**
     * Checks the limit and reserves a slot in one call. At 500 pending it returns true without
     * counting; otherwise it increments the counter and returns false.
     */
    private static boolean isFull() {
        boolean full = false;
        if (pendingCount.intValue() >= maxPending)
            full = true;
        else
            pendingCount.incrementAndGet();
        return full;
    }

    public interface ResultCallback<T>
    {
        void onResult(T result, SQLiteDatabase database);
    }

    public interface SqlAction
    {
        void apply(SQLiteDatabase database);
    }

    private static abstract class DbTask<T>
            implements Runnable
    {
        protected SQLiteDatabase database;
        protected Cursor cursor;
        public ResultCallback<T> callback;

        public abstract T execute(SQLiteDatabase database);
        public void closeResources(SQLiteDatabase db, Cursor cursor)
        {
            try
            {
                if (cursor != null)
                    cursor.close();
                if (db != null)
                    EventLogStore.getDbHelper().closeDatabase(db);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        /**
         * A throwable from the work or the callback is printed and swallowed, so one failing
         * statement does not stop later tasks on the queue thread.
         */
        public void run()
        {
            try
            {
                this.database = EventLogStore.getDbHelper().openDatabase();
                if (this.callback != null)
                    this.callback.onResult(execute(this.database), this.database);
                else
                    execute(this.database);
            }
            catch (Throwable e)
            {
                e.printStackTrace();
            } finally {
                DbTaskQueue.pendingCount.decrementAndGet();
                closeResources(this.database, this.cursor);
            }
        }
    }

    private static class CallbackTask extends DbTask<Object>
    {
        public CallbackTask(ResultCallback<Object> cb) {
            this.callback = cb;
        }

        public Object execute(SQLiteDatabase db) {
            return new Object();
        }
    }

    private static class ExecSqlTask extends DbTask<Object>
    {
        private SqlAction nextAction;
        private String sql;
        private Object[] bindArgs;

        public ExecSqlTask(String sql, Object[] bindArgs)
        {
            this.sql = sql;
            this.bindArgs = bindArgs;
        }

        /**
         * Uses the execSQL overload with bind arguments only when bindArgs is non-null; otherwise
         * the SQL text runs as is.
         */
        public Object execute(SQLiteDatabase db)
        {
            if (this.bindArgs == null)
                db.execSQL(this.sql);
            else {
                db.execSQL(this.sql, this.bindArgs);
            }

            if (this.nextAction != null) {
                this.nextAction.apply(db);
            }
            return null;
        }
    }
}
