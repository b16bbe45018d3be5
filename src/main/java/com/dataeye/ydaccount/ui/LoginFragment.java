/*
 * Shows the account login screen and turns its input into calls on LoginSDKActivity.accountApi.
 * onCreateView first tries a silent login from the stored "cur_account" record when "auto_logined"
 * is set. It then inflates one of three layouts by orientation, fills in the most recently used
 * username from the "account_password" preference map together with a placeholder password, and
 * wires the listeners. The login handler recognises a recorded account by that placeholder still
 * sitting in the password field, and sends the stored passwd instead of encoding the typed text.
 * Register, retrieve-password and close hand navigation to the LoginFragmentListener, which must
 * be set before onCreate.
 */
package com.dataeye.ydaccount.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dataeye.ydaccount.YDAccount;
import com.dataeye.ydaccount.activity.LoginSDKActivity;
import com.dataeye.ydaccount.util.DensityUtils;
import com.dataeye.ydaccount.util.DisplayUtils;
import com.dataeye.ydaccount.util.PrefsUtils;
import com.dataeye.ydaccount.util.ResourceHelper;
import com.dataeye.ydaccount.util.SystemUtils;
import com.dataeye.ydaccount.util.YdLogger;
import com.dataeye.ydaccount.util.crypto.PasswordEncoder;
import com.dataeye.ydaccount.listener.LoginFragmentListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录Fragment，包括登录，注册，快速注册帐号，检索密码
 */
public class LoginFragment extends BaseFragment {
    private Button loginButton;

    private Button quickRegisterButton;

    private TextView registerView;

    private TextView retrievePasswordView;

    private ImageView closeButton;

    private CheckBox autoLoginCheckBox;

    private View loginView;

    private EditText usernameEdit;

    private EditText passwordEdit;

    private ImageView recordedUsernameButton;

    /**
     * Static, so every LoginFragment instance shares this one list; loadRecordedUsernames clears
     * and refills it, and recordedAdapter reads it directly.
     */
    private static List<String> recordedUsernames = new ArrayList<String>();

    private PopupWindow popupWindow;

    private ListView usernameListView;

    /**
     * Read from the arguments in onCreateView; it stays 0 when the fragment has no arguments.
     */
    private int orientation;

    /**
     * Feeds recordedUsernames to the dropdown list; item ids are just the positions.
     */
    private BaseAdapter recordedAdapter = new BaseAdapter() {

        @Override
        public int getCount() {
            return recordedUsernames.size();
        }

        @Override
        public Object getItem(int position) {
            return recordedUsernames.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh white TextView is built on every call, without reusing convertView, and its
            // sizes are converted from dp through AccountManager.context.
            TextView itemView = new TextView(getActivity());
            itemView.setTextSize(DensityUtils.dpToPx(AccountManager.context,5));
            itemView.setTextColor(Color.rgb(255, 255, 255));
            String item = recordedUsernames.get(position);
            itemView.setText(item);
            itemView.setPadding(DensityUtils.dpToPx(AccountManager.context,15),0,0,DensityUtils.dpToPx(AccountManager.context,5));
            return itemView;
        }
    };

    /**
     * Only the orientation goes into the arguments, so the listener still has to be set through
     * setLoginFragmentListener before onCreate runs.
     */
    public static LoginFragment newInstance(int orientation) {
        LoginFragment fragment = new LoginFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("orientation", orientation);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * isAutoLogin : 是否自动登录
     */
    private void autoLogin() {
        // A login is attempted only when "auto_logined" is true, and "auto_logining" is set to
        // true before the request is made.
        boolean isAutoLogin = PrefsUtils.getBoolean("auto_logined", false);
        YdLogger.logIfEnabled("tryAutoLogin isAutoLogin : " + isAutoLogin);

        if (isAutoLogin) {
            PrefsUtils.putBoolean("auto_logining", true);
            // A missing record defaults to "{}", whose optString lookups give empty strings, so no
            // request is sent.
            String curUserInfoStr = PrefsUtils.getString("cur_account", "{}");
            try {
                JSONObject curUserInfo = new JSONObject(curUserInfoStr);
                String userName = curUserInfo.optString("userName");
                YdLogger.logDebug("curUserInfo:  "+userName);
                // The stored passwd is sent as is, without going through PasswordEncoder as a
                // typed password does in the login button handler.
                String passwd = curUserInfo.optString("passwd");

                // optString returns "" rather than null for absent keys, so it is the emptiness
                // tests that stop an incomplete record.
                if (userName != null && !userName.equals("") && passwd != null && !passwd.equals(""))  {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("userName", userName);
                    jsonObject.put("passwd", passwd);
                    LoginSDKActivity.accountApi.login(jsonObject.toString(),"login");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void bindListeners() {
        //登录按钮监听
        loginButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // The checks run in order and stop at the first failure, which gets the error and
                // the focus: empty username, empty password, username format via
                // isValidPasswordBasic, then password format via isValidUsername. The last check
                // is skipped for the placeholder password.
                SystemUtils.hideKeyboard(getActivity(), v);
                String username = usernameEdit.getText().toString();
                String password = passwordEdit.getText().toString();

                // onCreateView and a dropdown pick both put the placeholder from
                // getDefaultPassword into the password field. Seeing it here marks a recorded
                // account whose real password must come from storage.
                boolean isRecordedAccount = password.equals(DisplayUtils.getDefaultPassword());
                if (TextUtils.isEmpty(username)) {
                    usernameEdit.setError("请输入账号");
                    usernameEdit.requestFocus();
                } else if (TextUtils.isEmpty(password)) {
                    passwordEdit.setError("请输入密码");
                    passwordEdit.requestFocus();
                } else if (!DisplayUtils.isValidPasswordBasic(username)) {
                    usernameEdit.setError("账号输入有误：6-16位字母数字或者电话号码");
                    usernameEdit.requestFocus();
                }else if (!isRecordedAccount && !DisplayUtils.isValidUsername(password)) {
                    passwordEdit.setError("密码输入有误：6-35位字母和数字");
                    passwordEdit.requestFocus();
                } else {
                    // Only a checked box writes "auto_logining"; an unchecked box leaves any
                    // earlier value untouched.
                    if (autoLoginCheckBox.isChecked()) {
                        PrefsUtils.putBoolean("auto_logining", true);
                    }
                    try {
                        //发起登录事件
                        if (isRecordedAccount) {
                            // Finds the stored passwd for the typed username among the recorded
                            // entries. If no entry matches, the placeholder text stays in password
                            // and is sent. An empty preference makes the JSONObject constructor
                            // throw, and an entry without userName makes get throw; both end in
                            // the catch with no login sent.
                            String accountPassword = PrefsUtils.getString("account_password", "");
                            JSONObject jsonObject = new JSONObject(accountPassword);
                            Iterator<String> iterator = jsonObject.keys();
                            while (iterator.hasNext()) {
                                String key = iterator.next();
                                JSONObject json = jsonObject.optJSONObject(key);
                                if (json != null && json.get("userName") != null && json.get("userName").equals(username)) {
                                    password = json.getString("passwd");
                                    break;
                                }
                            }
                        } else {
                            // A typed password is passed through PasswordEncoder before it is
                            // sent.
                            password = PasswordEncoder.encode(password);
                        }

                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("userName", username);
                        jsonObject.put("passwd", password);
                        LoginSDKActivity.accountApi.login(jsonObject.toString(),"login");

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        //关闭监听
        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Passes true to handleBack, where RegisterFragment's back passes false; the SDK
                // callback is then told the login was cancelled.
                loginFragmentListener.handleBack(true);
                //返回用户登陆失败
                sdkClient.onCancel();
            }
        });

        //下拉列表监听
        recordedUsernameButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // The list is rebuilt on every open from the current preferences, leaving out the
                // name currently typed.
                loadRecordedUsernames();
                usernameListView.setAdapter(recordedAdapter);
                usernameListView.setBackgroundColor(0);
                usernameListView.setVisibility(View.VISIBLE);
                usernameListView.setVerticalScrollBarEnabled(true);
                // A new PopupWindow is made on each click, as wide as the username field and 80dp
                // tall, with the inflated list as its content and touches outside it enabled.
                popupWindow = new PopupWindow(getActivity());
                popupWindow.setWidth(usernameEdit.getWidth());
                popupWindow.setHeight(DensityUtils.dpToPx(AccountManager.context,80));
                popupWindow.setBackgroundDrawable(getResources().getDrawable(ResourceHelper.getDrawableId("yd_user_pop_window")));
                popupWindow.setContentView(usernameListView);
                popupWindow.setOutsideTouchable(true);
                popupWindow.update();
                popupWindow.setTouchable(true);
                popupWindow.setFocusable(true);

                if (popupWindow.isShowing()) {
                    popupWindow.dismiss();
                } else {
                    popupWindow.showAsDropDown(usernameEdit, 0, 0);
                }
            }
        });


        //历史输入帐号下拉列表项监听
        usernameListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {


            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Picking a name fills the username field and puts in the placeholder password,
                // which the login handler later treats as a recorded account; an empty name clears
                // the password instead.
                String recordedUsername = usernameListView.getAdapter().getItem(position).toString();
                usernameEdit.setText(recordedUsername);
                if (!TextUtils.isEmpty(recordedUsername)) {
                    String defaultPassword = DisplayUtils.getDefaultPassword();
                    passwordEdit.setText(defaultPassword);
                } else {
                    passwordEdit.setText("");
                }
                popupWindow.dismiss();
            }
        });

        // 快速注册按钮监听
        quickRegisterButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The button stays disabled until enableQuickRegister is called, so further taps
                // send no more requests; the "is_quick_register" branch does not re-enable it
                // here.
                quickRegisterButton.setEnabled(false);
                boolean isQuickRegister = PrefsUtils.getBoolean("is_quick_register",false);
                if (isQuickRegister) {
                    // When "is_quick_register" is set, the click is forwarded to the register
                    // link, which opens RegisterFragment instead of calling quickRegister.
                    registerView.performClick();
                } else {
                    LoginSDKActivity.accountApi.quickRegister("{}");
                }
            }
        });

        //注册按钮监听
        registerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginFragmentListener.startFragment(new RegisterFragment());
            }
        });

        //忘记密码按钮
        retrievePasswordView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginFragmentListener.startFragment(new RetrievePasswordFragment());
            }
        });
    }

    /**
     * The null check covers calls made before onCreateView has found the button.
     */
    public void enableQuickRegister() {
        if (quickRegisterButton != null) {
            quickRegisterButton.setEnabled(true);
        }
    }

    public void setLoginFragmentListener(LoginFragmentListener listener) {
        this.loginFragmentListener = listener;
    }

    /**
     * 加载登录过的用户名信息
     */
    public void loadRecordedUsernames() {
        // Clearing first keeps repeated opens from piling up names.
        recordedUsernames.clear();
        String accountPassword = PrefsUtils.getString("account_password", "");
        String currentUsername = usernameEdit.getText().toString();
        List<Long> times = new ArrayList<Long>();
        Map<Long, String> map = new HashMap<Long, String>();
        if (!accountPassword.equals("")) {
            try {
                JSONObject jsonDbUserList = new JSONObject(accountPassword);
                Iterator<String> idList = jsonDbUserList.keys();
                while (idList.hasNext()) {
                    String userId = idList.next();
                    JSONObject item = jsonDbUserList.getJSONObject(userId);
                    String name = item.getString("userName");
                    // An entry without userName or loginTime makes getString or getLong throw, so
                    // the catch is reached before any name is added and the list stays empty.
                    Long time = item.getLong("loginTime");
                    // The username currently typed is kept out of the list.
                    if (TextUtils.isEmpty(currentUsername) || !name.equals(currentUsername)) {
                        times.add(time);
                        // Names are keyed by login time so the sorted times can be turned back
                        // into names. Two entries with the same loginTime keep only the name put
                        // last, and that name then appears twice.
                        map.put(time, name);
                    }
                }
                // Sorts newest first: times 100, 300, 200 become 300, 200, 100.
                Collections.sort(times, new Comparator<Long>() {
                    @Override
                    public int compare(Long lhs, Long rhs) {
                        if (rhs > lhs) {
                            return 1;
                        } else if (rhs.longValue() == lhs.longValue()) {
                            return 0;
                        }
                        return -1;
                    }
                });
                for (Long time : times) {
                    recordedUsernames.add(map.get(time));
                }
            } catch (JSONException e) {
                YdLogger.logDebug("JSONException :" + e.getMessage());
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The listener is not kept in the arguments, so a fragment whose setLoginFragmentListener
        // was never called fails here at once.
        if (loginFragmentListener == null) {
            throw new RuntimeException("onLoginFragmentListener can not null");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // autoLogin reads only preferences, so it can run before the layout is inflated.
        autoLogin();
        // sdkClient is fetched from LoginSDKActivity each time the view is created; the close
        // button reports the cancel to it.
        sdkClient = LoginSDKActivity.getLoginCallback();
        if(getArguments() != null){
            orientation = getArguments().getInt("orientation");
        }
        //获取显示方向，加载登录布局
        if(orientation == YDAccount.ORIENTATION_PORTRAIT) {
            loginView = inflater.inflate(ResourceHelper.getLayoutId("yd_login"), container, false);
        }else if(orientation == YDAccount.ORIENTATION_LANDSCAPE){
            loginView = inflater.inflate(ResourceHelper.getLayoutId("yd_login_l"), container, false);
        }else{
            loginView = inflater.inflate(ResourceHelper.getLayoutId("yd_login_f"), container, false);
        }

        loginButton = loginView.findViewById(ResourceHelper.getId("login"));
        closeButton = loginView.findViewById(ResourceHelper.getId("iv_close"));
        quickRegisterButton = loginView.findViewById(ResourceHelper.getId("quick_register"));
        registerView = loginView.findViewById(ResourceHelper.getId("register"));
        retrievePasswordView = loginView.findViewById(ResourceHelper.getId("retrieve_password"));
        autoLoginCheckBox = loginView.findViewById(ResourceHelper.getId("autologin"));
        usernameEdit = loginView.findViewById(ResourceHelper.getId("username"));
        passwordEdit = loginView.findViewById(ResourceHelper.getId("password"));
        recordedUsernameButton = loginView.findViewById(ResourceHelper.getId("recoreded_username"));

        // Scans the recorded entries for the largest loginTime. Ties keep the first entry
        // iterated, and entries whose loginTime is 0 or missing are never picked. For entries a at
        // 100 and b at 250, b is shown.
        String accountPasswordStr = PrefsUtils.getString("account_password", "");
        if (!TextUtils.isEmpty(accountPasswordStr)) {
            String lastUsername = "";
            long lastLoginTime = 0;
            try {
                JSONObject accountPasswordObj = new JSONObject(accountPasswordStr);
                Iterator<String> keys = accountPasswordObj.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    JSONObject jsonObject = accountPasswordObj.optJSONObject(key);
                    if(jsonObject != null){
                        long loginTime = jsonObject.optLong("loginTime");
                        if (loginTime > lastLoginTime) {
                            lastLoginTime = loginTime;
                            lastUsername = jsonObject.optString("userName");
                        }
                    }
                }
                usernameEdit.setText(lastUsername);
                // The placeholder password marks the fields as a recorded account for the login
                // handler.
                if (!TextUtils.isEmpty(lastUsername)) {
                    String password = DisplayUtils.getDefaultPassword();
                    passwordEdit.setText(password);
                }
            } catch (Exception e) {
                // If parsing fails, the fields are left empty and the view still builds.
                e.printStackTrace();
            }


        }

        boolean isAutoLogin = PrefsUtils.getBoolean("auto_logined", false);
        // The checkbox mirrors "auto_logined", whereas the login button writes "auto_logining".
        autoLoginCheckBox.setChecked(isAutoLogin);

        //usernames下拉列表
        usernameListView = (WrapListView) LayoutInflater.from(getActivity())
                .inflate(ResourceHelper.getLayoutId("yd_pop_view"), null);
        // bindListeners runs last because every listener uses views looked up above, including
        // usernameListView.
        bindListeners();
        return loginView;
    }

}
