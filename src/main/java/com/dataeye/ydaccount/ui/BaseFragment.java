package com.dataeye.ydaccount.ui;

import android.os.Handler;
import android.support.v4.app.Fragment;

import com.dataeye.ydaccount.activity.LoginSDKActivity;
import com.dataeye.ydaccount.listener.LoginFragmentListener;
import com.dataeye.ydaccount.listener.YDAccountCallback;

import java.io.Serializable;

/**
 * Base of the login dialog's screens. It is Serializable because the current screen travels in the
 * Bundle of each account request's result message.
 */
public class BaseFragment extends Fragment implements Serializable {
    /**
     * Transient, so these are not written when the fragment is serialized. They are null after it
     * is read back until they are set again.
     */
    protected transient LoginFragmentListener loginFragmentListener;
    protected transient YDAccountCallback sdkClient;
    protected transient Handler callbackHandler;
    protected transient LoginSDKActivity sdkActivity;

    public void setHandler(Handler handler) {
        this.callbackHandler = handler;
    }
}
