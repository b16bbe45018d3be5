/*
 * Lazily builds one shared instance holding an HttpManager on the application context. Each login
 * or enter-server event becomes a JSON object of one or two fields. It is posted on the cached
 * pool to the game server under /service/user/ plus the record name. The server's answer is not
 * read.
 */
package com.zalrilin.qile.model;

import android.content.Context;

import com.zalrilin.qile.http.HttpManager;
import com.zalrilin.qile.sdk.PlatformApplication;
import com.zalrilin.qile.util.ThreadPoolUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the player's login and enter-server records to the game server, off the UI thread.
 */
public class UploadUserData {
    private static UploadUserData instance;
    private final HttpManager httpManager;

    private UploadUserData(Context context) {
        // Using the application context keeps the long-lived singleton from holding the Activity
        // that was passed to getInstance.
        httpManager = new HttpManager(context.getApplicationContext());
    }

    /**
     * synchronized makes concurrent first callers share one instance; later calls ignore their
     * context.
     */
    public static synchronized UploadUserData getInstance(Context context) {
        if (instance == null) {
            instance = new UploadUserData(context);
        }
        return instance;
    }

    public void loginSuccess(String openid) {
        send("login", "openid", openid, null, null);
    }

    public void enterServer(String roleId, String serverId) {
        send("enter", "roleid", roleId, "serverid", serverId);
    }

    private void send(final String record, String key1, String value1, String key2, String value2) {
        final JSONObject json = new JSONObject();
        try {
            json.put(key1, value1);
            // A null key2 means a one-field record, as for login.
            if (key2 != null) {
                json.put(key2, value2);
            }
        } catch (JSONException e) {
            // On a JSONException the record is dropped and no request is sent.
            return;
        }
        ThreadPoolUtil.threadCachedPool().execute(new Runnable() {
            @Override
            public void run() {
                // app_server_ip is read when the task runs rather than when send is called, and
                // the record name ends the path, as in /service/user/enter.
                httpManager.httpPost(PlatformApplication.app_server_ip + "/service/user/" + record, json.toString(), "json");
            }
        });
    }
}
