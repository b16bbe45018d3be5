/*
 * Robolectric tests that run the tracking SDK against a loopback CollectorServer. init stores the
 * upload host in preferences, points uploads at plain HTTP and starts the agent. drainQueue waits
 * until the database task queue, which also runs uploads, has caught up. deadHost yields a closed
 * port so uploads fail. The tests cover: one activation per stored uid, an update event on a
 * version change, failed batches kept and resent, switching hosts after repeated failures, an
 * upload on pausing in the background, and the record format and queue limit.
 */
package com.dataeye.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import com.dataeye.tracking.data.JsonPayload;
import com.dataeye.tracking.model.EventRecord;
import com.dataeye.tracking.model.HistoryRecord;
import com.dataeye.tracking.sdk.engine.DcSdk;
import com.dataeye.tracking.sdk.engine.core.DbTaskQueue;
import com.dataeye.tracking.sdk.engine.core.EventLogStore;
import com.dataeye.tracking.sdk.engine.core.PrefsManager;
import com.dataeye.tracking.sdk.engine.core.UidManager;
import com.dataeye.tracking.sdk.engine.core.UploadManager;
import com.dataeye.tracking.sdk.engine.core.UploadScheduler;
import com.dataeye.tracking.sdk.trackingAPI.DCTrackingAgent;
import com.dataeye.tracking.sdk.trackingAPI.DCTrackingPoint;

import loopback.CollectorServer;
import support.FreshProcess;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
    private Application app;
    private CollectorServer collector;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the collector take any free port, and host() reports which one.
        collector = new CollectorServer(0);
        FreshProcess.reset();
    }

    @After
    public void tearDown() {
        collector.stop();
    }

    private void init(String host) {
        // The current host is read from preferences, as the failed-upload test shows: changing
        // only this preference redirects the next upload.
        PrefsManager.putString(app, "DC_CURRENT_HOST", host);
        UploadManager.uploadUrlFormat = "http://%1$s/tracking/async"; // the loopback collector speaks plain HTTP
        DCTrackingAgent.initWithAppIdAndChannelId(app, "TRACKAPP01", "loopback");
    }

    /**
     * Waits until every database task queued so far, uploads included, has run. The marker task
     * is posted again while a full queue drops it.
     */
    static void drainQueue() throws InterruptedException {
        // The marker callback runs on the queue's thread only after every task posted before it,
        // so its countdown means those have run.
        final CountDownLatch done = new CountDownLatch(1);
        // A marker is posted every 100 ms for at most 200 rounds, about 20 s, so that one dropped
        // by a full queue is retried.
        for (int i = 0; i < 200 && done.getCount() > 0; i++) {
            DbTaskQueue.postCallback(new DbTaskQueue.ResultCallback<Object>() {
                public void onResult(Object result, SQLiteDatabase db) {
                    done.countDown();
                }
            });
            done.await(100, TimeUnit.MILLISECONDS);
        }
        // The last marker may still be queued, so it gets up to 20 s more before the test fails.
        assertTrue(done.await(20, TimeUnit.SECONDS));
    }

    private List<String> eventIds() {
        List<String> ids = new ArrayList<>();
        // eventIds keeps the collector's order, so an index found here points at the same event in
        // collector.events().
        for (JSONObject event : collector.events()) {
            ids.add(event.optString("eventId"));
        }
        return ids;
    }

    private static String deadHost() throws Exception {
        // The socket is closed when the try ends, so nothing listens on that port and connections
        // to it are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            return "127.0.0.1:" + socket.getLocalPort();
        }
    }

    @Test
    public void initKeepsUidActivatesOnceAndReportsAppUpdate() throws Exception {
        init(collector.host());
        drainQueue();
        String uid = UidManager.getUid();
        assertEquals(1, Collections.frequency(eventIds(), "_DESelf_Device_Active"));
        // The first batch the collector receives carries the uid that init stored.
        assertEquals(uid, collector.batches().get(0).getString("uid"));

        // Each reset starts the SDK again, but the uid and the activation survive it, so one
        // activation event is still the only one.
        FreshProcess.reset();
        init(collector.host());
        drainQueue();
        assertEquals(uid, UidManager.getUid());
        assertEquals(1, Collections.frequency(eventIds(), "_DESelf_Device_Active"));
        assertFalse(eventIds().contains("_DESelf_App_Update"));

        FreshProcess.reset();
        // Raising the installed versionCode to 2 is what the next init reports as an update from
        // the stored old version "1".
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
        init(collector.host());
        drainQueue();
        assertTrue(eventIds().contains("_DESelf_App_Update"));
        JSONObject update = collector.events().get(eventIds().indexOf("_DESelf_App_Update"));
        // Both version codes are sent as strings in the event's params.
        assertEquals("1", update.getJSONObject("params").getString("oldVersionCode"));
        assertEquals("2", update.getJSONObject("params").getString("newVersionCode"));
    }

    @Test
    public void trackingPointEventReachesCollectorWithParams() throws Exception {
        init(collector.host());
        Map<String, String> values = new HashMap<>();
        values.put("roleID", "r7");
        // login records the account, and the tracking point then adds roleID beside the accountId
        // that login set.
        DCTrackingPoint.login("acc42");
        DCTrackingPoint.setEffectPoint("_DESelf_Account_Login", values);
        // The upload is started by hand and then waited for through drainQueue.
        UploadManager.uploadAsync(app);
        drainQueue();

        List<String> accounts = new ArrayList<>();
        List<String> roles = new ArrayList<>();
        for (JSONObject event : collector.events()) {
            if (event.getString("eventId").equals("_DESelf_Account_Login")) {
                accounts.add(event.getJSONObject("params").optString("accountId"));
                roles.add(event.getJSONObject("params").optString("roleID"));
            }
        }
        assertTrue(accounts.contains("acc42"));
        assertTrue(roles.contains("r7"));
        // Only the latest batch is checked, because earlier ones may come from activation.
        assertEquals("TRACKAPP01", collector.batches().get(collector.batches().size() - 1).getString("appId"));
    }

    @Test
    public void failedUploadIsKeptAsHistoryAndSentLater() throws Exception {
        // With the dead host, both activation's upload and the one below fail, so the collector
        // receives nothing.
        init(deadHost());
        DCTrackingPoint.createAccount("acc9");
        UploadManager.uploadAsync(app);
        drainQueue();
        assertTrue(collector.events().isEmpty());

        // Only the preference changes, without a second init, and the next upload already goes to
        // the live collector.
        PrefsManager.putString(app, "DC_CURRENT_HOST", collector.host());
        UploadManager.uploadAsync(app);
        drainQueue();
        assertTrue(eventIds().contains("_DESelf_Account_Create"));
        SQLiteDatabase db = EventLogStore.getDbHelper().openDatabase();
        // After the resend succeeds, no history rows are left in the database.
        assertEquals(0, EventLogStore.getInstance().queryHistoryLogs(app, db).size());
        EventLogStore.getDbHelper().closeDatabase(db);
    }

    @Test
    public void hostSwitchesAfterRepeatedFailures() throws Exception {
        String dead = deadHost();
        // The host list is a JSON array with the dead host first and the live collector second.
        PrefsManager.putString(app, "DESelf_Key_Hosts", "[\"" + dead + "\",\"" + collector.host() + "\"]");
        init(dead);
        for (int i = 0; i < 3; i++) {
            UploadManager.uploadAsync(app);
        }
        drainQueue();
        // Activation's upload and these three make four failures on the same host.
        assertEquals(collector.host(), PrefsManager.getString(app, "DC_CURRENT_HOST", ""));
        UploadManager.uploadAsync(app);
        drainQueue();
        // The activation event that failed on the dead host is among the events the collector
        // later receives.
        assertTrue(eventIds().contains("_DESelf_Device_Active"));
    }

    @Test
    public void pauseInBackgroundStartsUpload() throws Exception {
        init(collector.host());
        drainQueue();
        int before = collector.batches().size();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DCTrackingPoint.login("acc5");
        // The process is reported as cached, so pause finds the app in the background.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = app.getPackageName();
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
        // Moves the last upload time 3 s back, so the pause does not count as coming right after
        // init's upload.
        DcSdk.lastUploadTime -= 3000;

        DCTrackingAgent.pause(activity);
        // The upload that pause starts is not waited for by drainQueue alone, so the collector is
        // polled for a new batch for up to 20 s.
        long deadline = System.currentTimeMillis() + 20000;
        while (collector.batches().size() == before && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        drainQueue();
        assertTrue(eventIds().contains("_DESelf_Account_Login"));
    }

    @Test
    public void recordsRoundTripAndQueueDropsPastItsLimit() throws Exception {
        EventRecord event = new EventRecord();
        event.eventId = "e1";
        event.startTime = 11;
        event.endTime = 12;
        event.params = Collections.singletonMap("k", "v");
        HistoryRecord batch = new HistoryRecord();
        batch.appId = "a";
        batch.uid = "u";
        batch.extras = Collections.singletonMap("net", "WIFI");
        batch.events = Arrays.asList(event);
        HistoryRecord back = new HistoryRecord();
        // toBytes and readFrom must round-trip every field, including the nested event's params
        // and the batch extras.
        back.readFrom(new JsonPayload(batch.toBytes()));
        assertEquals("u", back.uid);
        assertEquals("WIFI", back.extras.get("net"));
        assertEquals("e1", back.events.get(0).eventId);
        assertEquals(12, back.events.get(0).endTime);
        assertEquals("v", back.events.get(0).params.get("k"));

        EventLogStore.init(app);
        final CountDownLatch release = new CountDownLatch(1);
        // This task blocks the queue's thread until release, so the 600 saves posted next pile up
        // in the queue.
        DbTaskQueue.postCallback(new DbTaskQueue.ResultCallback<Object>() {
            public void onResult(Object result, SQLiteDatabase db) {
                try {
                    release.await();
                } catch (InterruptedException ignored) {
                }
            }
        });
        for (int i = 0; i < 600; i++) {
            EventLogStore.getInstance().saveAgenda(app, event);
        }
        release.countDown();
        drainQueue();
        SQLiteDatabase db = EventLogStore.getDbHelper().openDatabase();
        // Of the 600 saves posted while the queue was blocked, 499 reach the database and the rest
        // are dropped.
        assertEquals(499, EventLogStore.getInstance().queryAgendaLogs(app, db).size());
        EventLogStore.getDbHelper().closeDatabase(db);
        // Resets EventLogStore's id state once the test ends.
        EventLogStore.clearIds();
    }
}
