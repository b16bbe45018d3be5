/*
 * Offers to bind a phone number to the current account. onCreateView inflates the layout for the
 * orientation in the arguments, and then initViews finds the back, unbind and bind views that
 * setListeners needs, so that order is required. Back goes to
 * loginFragmentListener.handleBack(false). Unbind sends empty message 0 on callbackHandler and
 * finishes the activity. Bind builds a binding page address and hands it to callbackHandler as
 * message 1 before finishing. setListener must be called before onCreate, or creation throws.
 */
package com.dataeye.ydaccount.ui;

import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dataeye.ydaccount.YDAccount;
import com.dataeye.ydaccount.activity.LoginSDKActivity;
import com.dataeye.ydaccount.listener.LoginFragmentListener;
import com.dataeye.ydaccount.util.AppConfig;
import com.dataeye.ydaccount.util.PrefsUtils;
import com.dataeye.ydaccount.util.ResourceHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 绑定手机号界面
 */
public class BindPhoneFragment extends BaseFragment {
    private TextView headerBackView;
    private Button unbindButton;
    private Button bindButton;
    private View rootView;

    /**
     * onCreateView reads the orientation back; any value other than ORIENTATION_LANDSCAPE uses the
     * portrait layout.
     */
    public static BindPhoneFragment newInstance(int orientation) {
        BindPhoneFragment fragment = new BindPhoneFragment();
        Bundle args = new Bundle();
        args.putInt("orientation", orientation);
        fragment.setArguments(args);
        return fragment;
    }

    public void initViews() {
        headerBackView = this.rootView.findViewById(ResourceHelper.getId("tv_header_back"));
        unbindButton = this.rootView.findViewById(ResourceHelper.getId("btn_unbinding"));
        bindButton = this.rootView.findViewById(ResourceHelper.getId("btn_binding"));
    }

    public void setListener(LoginFragmentListener listener) {
        loginFragmentListener = listener;
    }

    /**
     * Must run after initViews, because it dereferences the three views that initViews finds.
     */
    public void setListeners() {
        headerBackView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loginFragmentListener.handleBack(false);
            }
        });
        unbindButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The activity is finished only while the fragment is attached; a tap while it is
                // detached does nothing.
                if (getActivity() != null) {
                    callbackHandler.sendEmptyMessage(0);
                    getActivity().finish();
                }
            }
        });

        bindButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Message message = new Message();
                    Bundle bundle = new Bundle();

                    // The user name comes from the cur_account JSON in preferences; with no stored
                    // account, the default "{}" yields an empty name. The name is URI-encoded so
                    // characters such as spaces or & stay inside their query parameter.
                    String accountJson = PrefsUtils.getString("cur_account", "{}");
                    String userName = Uri.encode(new JSONObject(accountJson).optString("userName"));
                    // autoLogin is sent as 1 or 0 from the auto_logined flag, which counts as
                    // false when unset.
                    boolean isAutoLogin = PrefsUtils.getBoolean("auto_logined", false);

                    String bindPhoneUrl = String.format("https://login.account-host.example/v2/bindPhone.html?userName=%s&appID=%s&platform=android&autoLogin=%d&openKey=%s",
                            userName, AppConfig.getAppId(), isAutoLogin?1:0, AppConfig.getAppKey());

                    // The address travels in the message bundle under "url" with what = 1, which
                    // sets it apart from the 0 that the unbind button sends.
                    bundle.putString("url", bindPhoneUrl);
                    message.setData(bundle);
                    message.what = 1;
                    callbackHandler.sendMessage(message);
                    getActivity().finish();
                } catch (JSONException e) {
                    // Only a malformed cur_account string reaches this point; in that case no
                    // message is sent and the activity stays open.
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setListener has to be called before creation.
        if (loginFragmentListener == null) {
            throw new RuntimeException("onLoginFragmentListener can not null");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        sdkActivity = LoginSDKActivity.getInstance();
        int orientation = getArguments().getInt("orientation");
        if(orientation == YDAccount.ORIENTATION_LANDSCAPE) {
            this.rootView = inflater.inflate(ResourceHelper.getLayoutId("yd_binding_phone_l"), container, false);
        }
        else if(orientation == YDAccount.ORIENTATION_PORTRAIT) {
            this.rootView = inflater.inflate(ResourceHelper.getLayoutId("yd_binding_phone"), container, false);
        }
        else {
            this.rootView = inflater.inflate(ResourceHelper.getLayoutId("yd_binding_phone"), container, false);
        }
        // initViews must come before setListeners, since the listeners attach to the views it
        // finds.
        initViews();
        setListeners();
        return rootView;
    }
}
