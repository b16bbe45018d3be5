/*
 * Shows the registration form and sends a regist request through LoginSDKActivity.accountApi once
 * the input passes local checks. onCreateView inflates one of three layouts chosen by the
 * orientation argument. initViews then looks up the widgets and bindListeners attaches the
 * handlers, in that order because the handlers use those fields. Back and go-to-login are handed
 * to the LoginFragmentListener, which has to be set before onCreate.
 */
package com.dataeye.ydaccount.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dataeye.ydaccount.YDAccount;
import com.dataeye.ydaccount.activity.LoginSDKActivity;
import com.dataeye.ydaccount.util.DisplayUtils;
import com.dataeye.ydaccount.util.ResourceHelper;
import com.dataeye.ydaccount.util.SystemUtils;
import com.dataeye.ydaccount.util.YdLogger;
import com.dataeye.ydaccount.util.crypto.PasswordEncoder;
import com.dataeye.ydaccount.listener.LoginFragmentListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册Fragment
 */

public class RegisterFragment extends BaseFragment{

    private View rootView;

    private EditText usernameEdit;

    private EditText passwordEdit;

    private EditText repeatPasswordEdit;

    private TextView backView;

    private TextView gotoLoginView;

    private String username = "";

    private Button registerButton;

    /**
     * Puts the orientation into the arguments that onCreateView reads; the listener still has to
     * be set on its own.
     */
    public static RegisterFragment newInstance(int orientation){
        RegisterFragment fragment = new RegisterFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("orientation",orientation);
        fragment.setArguments(bundle);
        return fragment;
    }

    public void initViews(){
        backView = rootView.findViewById(ResourceHelper.getId("tv_header_back"));
        gotoLoginView = rootView.findViewById(ResourceHelper.getId("goto_login"));
        usernameEdit = rootView.findViewById(ResourceHelper.getId("user"));
        passwordEdit = rootView.findViewById(ResourceHelper.getId("password"));
        repeatPasswordEdit = rootView.findViewById(ResourceHelper.getId("password_temp"));
        registerButton = rootView.findViewById(ResourceHelper.getId("btn_regist"));
    }

    public void setLoginFragmentListener(LoginFragmentListener listener) {
        this.loginFragmentListener = listener;
    }

    public void bindListeners(){
        backView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Passes false to handleBack, where the login screen's close button passes true.
                loginFragmentListener.handleBack(false);
            }
        });
        gotoLoginView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // This LoginFragment only names the screen: startFragment shows the activity's own
                // one, built with newInstance(orientation) and given the listener.
                loginFragmentListener.startFragment(new LoginFragment());
            }
        });
        registerButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(final View v) {
                SystemUtils.hideKeyboard(getActivity(),v);
                String username = usernameEdit.getText().toString();
                String password = passwordEdit.getText().toString();
                String repeatPassword = repeatPasswordEdit.getText().toString();
                // The checks stop at the first failure and put the error and the focus on that
                // field: empty username, username format via isValidPassword, empty password,
                // password format via isValidUsername, empty repeat, then equality with the
                // repeat.
                if (TextUtils.isEmpty(username)) {
                    usernameEdit.setError("请输入账号");
                    usernameEdit.requestFocus();
                } else if (!DisplayUtils.isValidPassword(username)) {
                        usernameEdit.setError("账号输入有误：6-16位字母或者字母数字组合");
                        usernameEdit.requestFocus();
                    } else if (TextUtils.isEmpty(password)) {
                    passwordEdit.setError("请输入密码");
                    passwordEdit.requestFocus();
                }  else if (!DisplayUtils.isValidUsername(password)) {
                    passwordEdit.setError("密码输入有误：6-35位字母、数字");
                    passwordEdit.requestFocus();
                } else if (TextUtils.isEmpty(repeatPassword)) {
                    repeatPasswordEdit.setError("请再次输入密码");
                    repeatPasswordEdit.requestFocus();
                }else if (!DisplayUtils.isValidUsername(password)) {
                    repeatPasswordEdit.setError("密码输入有误：6-16位字母、数字");
                    repeatPasswordEdit.requestFocus();
                }else if(!password.equals(repeatPassword)){
                    repeatPasswordEdit.setError("二次密码不一致");
                    repeatPasswordEdit.requestFocus();
                }
                else {
                    // Both the password and its repeat are encoded and sent, as passwd and
                    // checkPass, so the request carries the confirmation as well.
                    String passwordStr = PasswordEncoder.encode(password);
                    String checkPassword = PasswordEncoder.encode(repeatPassword);
                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("userName",username);
                        jsonObject.put("passwd",passwordStr);
                        jsonObject.put("checkPass",checkPassword);
                        // Only the username is logged, never the password.
                        YdLogger.logIfEnabled("onClick userName : "+username);
                        LoginSDKActivity.accountApi.regist(jsonObject.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Throws when setLoginFragmentListener was not called before the fragment is created.
        if (loginFragmentListener == null) {
            throw new RuntimeException("onLoginFragmentListener can not null");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        sdkClient = LoginSDKActivity.getLoginCallback();
        // getArguments must be non-null here, so the fragment relies on the arguments that
        // newInstance sets.
        int orientation = getArguments().getInt("orientation");
        if(orientation == YDAccount.ORIENTATION_PORTRAIT) {
            rootView = inflater.inflate(ResourceHelper.getLayoutId("yd_regist"), container, false);
        }else if(orientation == YDAccount.ORIENTATION_LANDSCAPE){
            rootView = inflater.inflate(ResourceHelper.getLayoutId("yd_regist_l"), container, false);
        }else{
            rootView = inflater.inflate(ResourceHelper.getLayoutId("yd_regist_f"), container, false);
        }
        // initViews has to come before bindListeners, which uses the fields it fills.
        initViews();
        bindListeners();
        return  rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
