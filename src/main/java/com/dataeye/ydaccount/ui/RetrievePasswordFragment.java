/*
 * Password-reset screen: the user enters a phone number, asks for a verification code, and submits
 * a new password twice. Sending the code posts the phone with codeType 1 to
 * accountApi.getVerifyCode, whose result comes back through codeHandler. On success, a 60-second
 * countdown disables the send button and shows the seconds left. Confirm checks the fields in
 * order and stops at the first bad one with an inline error. When all pass, it encodes both
 * passwords with PasswordEncoder and calls resetPasswd. A LoginFragmentListener must be set before
 * onCreate, and the orientation from newInstance picks one of three layouts.
 */
package com.dataeye.ydaccount.ui;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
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
import com.dataeye.ydaccount.listener.LoginFragmentListener;
import com.dataeye.ydaccount.net.HttpResult;
import com.dataeye.ydaccount.util.DisplayUtils;
import com.dataeye.ydaccount.util.RegexUtils;
import com.dataeye.ydaccount.util.ResourceHelper;
import com.dataeye.ydaccount.util.SystemUtils;
import com.dataeye.ydaccount.util.ToastUtils;
import com.dataeye.ydaccount.util.YdLogger;
import com.dataeye.ydaccount.util.crypto.PasswordEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 找回密码界面
 */
public class RetrievePasswordFragment extends BaseFragment {

    // 根视图
    private View rootView;

    // 返回按钮
    private TextView backView;

    // 手机号文本框
    private EditText phoneEdit;

    // 手机验证码
    private EditText verifyCodeEdit;

    // 密码输入框
    private EditText passwordEdit;

    // 再次输入密码
    private EditText passwordAgainEdit;

    // 发送验证码
    private Button sendCodeButton;

    // 确定按钮
    private Button confirmButton;

    private String cachedPhone = "";

    /**
     * Created in onCreateView and cancelled in onDestroy.
     */
    private CountDownTimer countDownTimer;

    /**
     * Created with the no-argument constructor, so it posts results to the Looper of the thread
     * that builds the fragment.
     */
    private Handler codeHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {

            Object obj = msg.obj;
            // Messages whose obj is not an HttpResult are ignored.
            if(obj instanceof HttpResult) {

                HttpResult r = (HttpResult) obj;
                if (r.isSuccess()) {
                    // The timer exists only after onCreateView, so a result that arrives earlier
                    // starts no countdown.
                    if(countDownTimer != null){
                        countDownTimer.start();
                    }
                } else {
                    ToastUtils.showShort(getActivity(), "获取业务码失败：" + r.getErrorMsg());
                }
            }
        }
    };

    /**
     * Orientation travels in the arguments so onCreateView can read it.
     */
    public static RetrievePasswordFragment newInstance(int orientation) {
        RetrievePasswordFragment fragment = new RetrievePasswordFragment();

        Bundle bundle = new Bundle();
        bundle.putInt("orientation", orientation);
        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * Must run after rootView is inflated; bindListeners relies on these fields.
     */
    public void initViews() {
        backView = rootView.findViewById(ResourceHelper.getId("tv_header_back"));
        sendCodeButton = rootView.findViewById(ResourceHelper.getId("btn_code"));
        phoneEdit = rootView.findViewById(ResourceHelper.getId("phone"));
        verifyCodeEdit = rootView.findViewById(ResourceHelper.getId("verifyCode"));
        passwordEdit = rootView.findViewById(ResourceHelper.getId("password"));
        passwordAgainEdit = rootView.findViewById(ResourceHelper.getId("password_temp"));
        confirmButton = rootView.findViewById(ResourceHelper.getId("btn_confirm"));
    }

    public void setOnLoginFragmentListener(LoginFragmentListener listener) {
        loginFragmentListener = listener;
    }

    public void bindListeners() {

        /**
         * 返回登陆界面
         */
        backView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cannot be null here, because onCreate throws when no listener was set.
                loginFragmentListener.onBackToLogin();
            }
        });

        sendCodeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                String phone = phoneEdit.getText().toString();
                if (TextUtils.isEmpty(phone)) {
                    phoneEdit.setError("手机不能为空");
                    phoneEdit.requestFocus();
                } else if (!TextUtils.isEmpty(phone) && !RegexUtils.isMobileNumber(phone)) {

                    phoneEdit.setError("手机号格式有误");
                    phoneEdit.requestFocus();
                } else {

                    try {

                        JSONObject jsonObject = new JSONObject();
                        if (!TextUtils.isEmpty(phone)) {
                            jsonObject.put("tel", phone);
                        }
                        jsonObject.put("codeType", 1);
                        YdLogger.logIfEnabled("onClick jsonObject : " + jsonObject.toString());
                        // The request is asynchronous. The button stays enabled until codeHandler
                        // sees success, so each tap before then sends another request.
                        LoginSDKActivity.accountApi.getVerifyCode(jsonObject.toString(), codeHandler);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        /**
         * 完成
         */
        confirmButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                SystemUtils.hideKeyboard(getActivity(), v);
                String phone = phoneEdit.getText().toString();
                String verifyCode = verifyCodeEdit.getText().toString();
                String password = passwordEdit.getText().toString();
                String passwordAgain = passwordAgainEdit.getText().toString();
                // Checks run in a fixed order and stop at the first failure. A valid phone with an
                // empty code, for example, shows only the verification code error.
                if (TextUtils.isEmpty(phone) || !RegexUtils.isMobileNumber(phone)) {
                    phoneEdit.setError("请输入正确的手机号");
                    phoneEdit.requestFocus();
                } else if (TextUtils.isEmpty(verifyCode)) {
                    verifyCodeEdit.setError("请输入验证码");
                    verifyCodeEdit.requestFocus();
                } else if (TextUtils.isEmpty(password)) {
                    passwordEdit.setError("请输入密码");
                    passwordEdit.requestFocus();
                } else if (!DisplayUtils.isValidUsername(password)) {
                    passwordEdit.setError("密码输入有误：6-35位字字母、数字");
                    passwordEdit.requestFocus();
                } else if (TextUtils.isEmpty(passwordAgain)) {
                    passwordAgainEdit.setError("请再次输入密码");
                    passwordAgainEdit.requestFocus();
                } else if (!DisplayUtils.isValidUsername(passwordAgain)) {
                    passwordAgainEdit.setError("密码输入有误：6-35位字字母、数字");
                    passwordAgainEdit.requestFocus();
                } else if (!password.equals(passwordAgain)) {
                    passwordAgainEdit.setError("二次密码不一致");
                    passwordAgainEdit.requestFocus();
                } else {

                    // Both entries are encoded, and the server gets the encoded values as "passwd"
                    // and "checkPass".
                    password = PasswordEncoder.encode(password);
                    passwordAgain = PasswordEncoder.encode(passwordAgain);

                    try {

                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("tel", phone);
                        jsonObject.put("passwd", password);
                        jsonObject.put("verifyCode", verifyCode);
                        jsonObject.put("checkPass", passwordAgain);

                        YdLogger.logIfEnabled("onClick jsonObject : " + jsonObject.toString());

                        // Called without a Handler, so this fragment does not handle the reset
                        // result.
                        LoginSDKActivity.accountApi.resetPasswd(jsonObject.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (loginFragmentListener == null) {
            // Enforces that setOnLoginFragmentListener runs before the fragment is created.
            throw new RuntimeException("onLoginFragmentListener can not null");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        sdkClient = LoginSDKActivity.getLoginCallback();
        // Landscape uses "yd_retrieve_l" and portrait uses "yd_retrieve". Any other value,
        // including one that is neither constant, uses "yd_retrieve_f". Portrait is the default
        // when the key is absent.
        int orientation = getArguments().getInt("orientation", YDAccount.ORIENTATION_PORTRAIT);
        switch (orientation) {

            case YDAccount.ORIENTATION_LANDSCAPE:
                rootView = inflater.inflate(ResourceHelper.getLayoutId("yd_retrieve_l"), container, false);
                break;
            case YDAccount.ORIENTATION_PORTRAIT:
                rootView = inflater.inflate(ResourceHelper.getLayoutId("yd_retrieve"), container, false);
                break;
            default:
                rootView = inflater.inflate(ResourceHelper.getLayoutId("yd_retrieve_f"), container, false);
                break;
        }

        // Runs 60 seconds with a tick each second. It only starts after a successful code request.
        countDownTimer = new CodeCountDownTimer(60 * 1000, 1000);

        initViews();
        bindListeners();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (countDownTimer != null) {
            // Cancelled so no further ticks update the button after the fragment is destroyed.
            countDownTimer.cancel();
        }

    }

    class CodeCountDownTimer extends CountDownTimer {

        public CodeCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // Restores the label and re-enables the button so the user can ask for a new code.
            sendCodeButton.setText("发送业务码");
            sendCodeButton.setEnabled(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            sendCodeButton.setEnabled(false);
            // Integer division gives whole seconds: 59500 ms left shows "59秒".
            sendCodeButton.setText((millisUntilFinished / 1000) + "秒");
        }
    }
}
