/*
 * Runs a checkout screen: onCreate checks SDK setup and intent extras, PayRequests.getAllPayWay
 * fetches the payable channels, and launchCallback builds one clickable row per channel. A row
 * click calls PayRequests.submitOrder; submitOrderCallback reads wapOrApp, payWay and pay_channel
 * from the response to start the Alipay SDK, a WeChat PayReq, PayPlugin, a web page, a QR screen
 * or a weixin link. Outcomes arriving via the Alipay thread, the broadcast receiver,
 * onActivityResult and an order query all pass through sendCallbackMessage to payResultHandler,
 * which reports to YdPay.onPayResult. The static dialog fields are created in onCreate and cleared
 * in onDestroy.
 */
package com.bravitor.pay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.switfpass.pay.MainApplication;
import com.switfpass.pay.activity.PayPlugin;
import com.switfpass.pay.bean.RequestMsg;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.bravitor.pay.network.ResponseHandler;
import com.bravitor.pay.utils.MoneyFormat;
import com.dataeye.ydaccount.util.ResourceHelper;
import com.dataeye.ydaccount.util.YdLogger;
import com.bravitor.pay.utils.PayResult;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YdCheckoutActivity extends Activity implements View.OnClickListener {
    /**
     * Static so the static dialog handler can ask whether the checkout is finishing; onCreate
     * assigns the current instance, and the loading dialog is built on it.
     */
    private static Context hostActivity;
    /**
     * Shared with the static dialog handler; onDestroy dismisses it and sets it to null, so the
     * handler's null checks skip late messages.
     */
    private static ProgressDialog loadingDialog;
    /**
     * Receives show (what 1) and dismiss (what 0) requests for the loading dialog; it is null
     * after onDestroy, which is why every sender checks it first.
     */
    private static Handler dialogHandler;

    private String orderId;
    private String userId;
    private String productNo;
    /**
     * Starts as the price extra (0 when absent) and is replaced by the server's amount in
     * launchCallback, which is what the price label, the order submit, the QR screen and every
     * reported result use.
     */
    private int amount = 0;
    private String orderName;
    private String userPara;

    /**
     * Raw JSON array text from the launch response's content field, kept until initViews parses it
     * into channel rows.
     */
    private String channelsJson;

    private TextView titleView;
    private TextView priceView;
    private TextView orderNameView;
    private TextView noticeView;

    private LinearLayout channelListLayout;

    private LayoutInflater inflater;

    /**
     * Time of the last accepted channel click in epoch milliseconds, shared by all rows so a quick
     * click on a second channel is also dropped.
     */
    private long lastClickTime = 0;

    /**
     * Turns WeChat result broadcasts into callback codes: WX_OK gives 9000, WX_FAIL 7000 and
     * WX_CANCEL 6001, each tagged with the pay-way name for code 4; any other PAY_RESULT value is
     * ignored.
     */
    private BroadcastReceiver payResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            YdLogger.logIfEnabled("payResultBroadcastReciver recevice the info, start finish checkout!");
            if (intent.getAction().equals(YdPay.PAY_RESULT_ACTION)) {
                String resultMsg = intent.getStringExtra("PAY_RESULT");
                if (resultMsg.equals("WX_OK")) {
                    sendCallbackMessage("9000", getPayWayName(4));
                } else if (resultMsg.equals("WX_FAIL")) {
                    sendCallbackMessage("7000", getPayWayName(4));
                } else if (resultMsg.equals("WX_CANCEL")) {
                    sendCallbackMessage("6001", getPayWayName(4));
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFullScreen();
        // Runs before every ResourceHelper id lookup below, including the ones in the failure
        // toasts.
        ResourceHelper.setPackageName(this, Contants.PACKAGE_NAME);
        hostActivity = this;
        // A checkout needs YdPay set up first; otherwise a toast is shown and the activity is
        // asked to finish.
        if (!YdPay.checkSdkInit()) {
            Toast.makeText(this,
                    ResourceHelper.getStringId("ydpay_launch_checkout_failure_init_notice"),
                    Toast.LENGTH_SHORT).show();
            finish();
        }
        // Missing or invalid order extras likewise end the checkout with a toast.
        if (!parseIntentParams()) {
            Toast.makeText(this,
                    ResourceHelper.getStringId("ydpay_launch_checkout_failure_param_notice"),
                    Toast.LENGTH_SHORT).show();
            finish();
        }
        setContentView(ResourceHelper.getLayoutId("ydpay_activity_checkout"));
        // Built on this instance through hostActivity; launchCallback shows and hides it through
        // dialogHandler.
        loadingDialog = new ProgressDialog(hostActivity);
        // Must run before getAllPayWay, because launchCallback.onStart posts the loading message
        // to dialogHandler and does nothing while it is null.
        createDialogHandler();
        try {
            // Asks the server for the channels this product and amount can use; an exception
            // thrown while issuing the request is only printed.
            PayRequests.getAllPayWay(YdPay.APPID, productNo, amount, YdPay.DEVELOPER_KEY,
                    launchCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(YdPay.PAY_RESULT_ACTION);
        // From Android 13 (TIRAMISU) on, the receiver is registered as not exported, so other apps
        // cannot deliver PAY_RESULT_ACTION to it; older versions use the plain two-argument form.
        // onDestroy unregisters it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(payResultReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(payResultReceiver, filter);
        }
    }

    /**
     * Checks the launch extras in order and returns false at the first failure: orderId,
     * orderName, userId and productNo must be non-empty, price defaults to 0 and only a negative
     * value fails, and userpara is optional and may stay null. Example: price -1 fails; price 0
     * passes here, but the server amount must later be above 0.
     */
    private boolean parseIntentParams() {
        Intent intent = getIntent();
        orderId = intent.getStringExtra("orderId");
        if (TextUtils.isEmpty(orderId)) {
            return false;
        }
        orderName = intent.getStringExtra("orderName");
        if (TextUtils.isEmpty(orderName)) {
            return false;
        }
        userId = intent.getStringExtra("userId");
        if (TextUtils.isEmpty(userId)) {
            return false;
        }
        productNo = intent.getStringExtra("productNo");
        if (TextUtils.isEmpty(productNo)) {
            return false;
        }
        amount = intent.getIntExtra("price", 0);
        if (amount < 0) {
            return false;
        }
        userPara = intent.getStringExtra("userpara");
        return true;
    }

    /**
     * Handles the channel-list request: onStart shows the loading dialog with the launching
     * notice, onError toasts and dismisses it, and onSuccess either builds the channel rows or
     * ends the checkout.
     */
    ResponseHandler launchCallback = new ResponseHandler() {
        @Override
        public void onStart() {
            // dialogHandler is null once onDestroy has run, so a response arriving after the
            // activity is gone skips the dialog.
            if (dialogHandler != null) {
                Message message = dialogHandler.obtainMessage();
                message.what = 1;
                Bundle bundle = new Bundle();
                bundle.putString("dialogMsg",
                        getString(ResourceHelper.getStringId("ydpay_checkout_launching_notice")));
                message.setData(bundle);
                dialogHandler.sendMessage(message);
            }
        }

        @Override
        public void onError(int errorCode) {
            YdLogger.logIfEnabled("getAllPayWay onFailure errorCode:" + errorCode);
            Toast.makeText(
                    hostActivity,
                    ResourceHelper.getStringId("ydpay_launch_checkout_failure_notice"),
                    Toast.LENGTH_SHORT).show();
            if (dialogHandler != null) {
                dialogHandler.sendEmptyMessage(0);
            }
        }

        @Override
        public void onSuccess(String response) {
            YdLogger.logIfEnabled("getAllPayWay onSuccess response:" + response);
            try {
                JSONObject responseJson = new JSONObject(response);
                // Only statusCode 200 with an amount above 0 builds the rows. Example: statusCode
                // 200 and amount 600 set amount to 600 and call initViews; an amount of 0, a
                // missing amount (optInt yields 0) or any other status falls through to the toast
                // and finish below.
                if (responseJson.getInt("statusCode") == 200) {
                    // The server amount overrides the price extra from here on.
                    amount = responseJson.optInt("amount");
                    if (amount > 0) {
                        channelsJson = responseJson.getString("content");
                        initViews();
                        // Returning from inside try still runs the finally block, so the loading
                        // dialog is dismissed on success as well.
                        return;
                    } else {
                        YdLogger.logDebug("收银台启动失败， 原因：支付金额异常， 请检查设置金额是否正确");
                    }
                }
                Toast.makeText(hostActivity,
                        ResourceHelper.getStringId("ydpay_launch_checkout_failure_notice"),
                        Toast.LENGTH_SHORT).show();
                finish();
            } catch (Exception e) {
                // A missing statusCode or content, or bad JSON, lands here: the error is logged,
                // the activity is not finished, and the finally block still hides the dialog.
                YdLogger.logDebug("Acme checkout start failure, caused by "
                        + (e == null ? "" : e.getMessage()));
            } finally {
                if (dialogHandler != null) {
                    dialogHandler.sendEmptyMessage(0);
                }
            }
        }
    };

    /**
     * Reads the order query issued for request code 64: the first entry of orders decides the
     * result, with status 0 reported as 6001, 1 as 9000 and 2 as 7000, all under the code 4
     * pay-way name. An empty orders array, another status, a non-200 reply or a parse error
     * reports nothing.
     */
    final ResponseHandler wxQueryCallback = new ResponseHandler() {

        @Override
        public void onStart() {

        }

        @Override
        public void onSuccess(String responseInfo) {
            try {
                YdLogger.logIfEnabled("glWXHandler response : " + responseInfo);
                JSONObject responseJson = new JSONObject(responseInfo);
                if (responseJson.getInt("statusCode") == 200) {
                    JSONArray orders = responseJson.getJSONArray("orders");
                    if (orders.length() > 0) {
                        JSONObject order = orders.getJSONObject(0);
                        String statusInfo = order.optString("status");
                        if (statusInfo.equals("0")) {
                            sendCallbackMessage("6001", getPayWayName(4));
                        } else if (statusInfo.equals("1")) {
                            sendCallbackMessage("9000", getPayWayName(4));
                        } else if (statusInfo.equals("2")) {
                            sendCallbackMessage("7000", getPayWayName(4));
                        }
                    }
                } else {
                    YdLogger.logDebug("GL WX Query Pay Result Failure!");
                }
            } catch (Exception e) {
                YdLogger.logDebug("GL WX Query Pay Result Failure!");
            }
        }

        @Override
        public void onError(int errorCode) {
            YdLogger.logIfEnabled("glWXHandler onFailure errorCode:" + errorCode);
        }
    };

    /**
     * Turns the submit-order response into a payment launch. getString throws when pay_channel,
     * payWay, wapOrApp or a field a branch needs is missing, which ends in the failure toast of
     * the catch block. A combination that matches no branch does nothing.
     */
    final ResponseHandler submitOrderCallback = new ResponseHandler() {
        @Override
        public void onStart() {
        }

        @Override
        public void onSuccess(String response) {
            try {
                YdLogger.logIfEnabled("submitOrderHandler response : " + response);
                JSONObject responseJson = new JSONObject(response);
                if (responseJson.getInt("statusCode") == 200) {
                    String payChannel = responseJson.getString("pay_channel");
                    String payWay = responseJson.getString("payWay");
                    String wapOrApp = responseJson.getString("wapOrApp");
                    // APP mode: Z goes to Alipay with reqParam, W with pay_channel WEAP builds a
                    // WeChat PayReq from the response fields, and any other W channel goes through
                    // PayPlugin using token_id and appID.
                    if (wapOrApp.equalsIgnoreCase("APP")) {
                        // 支付宝
                        if (payWay.equalsIgnoreCase("Z")) {
                            String payInfo = responseJson.getString("reqParam");
                            payWithAlipay(payInfo);
                        } else if (payWay.equalsIgnoreCase("W")) {
                            // 微信
                            if (payChannel.equalsIgnoreCase("WEAP")) {
                                String appId = responseJson.getString("appId");
                                // The app id is recorded on YdPay.getInstance() before the request
                                // is sent.
                                YdPay.getInstance().setWXAppId(appId);
                                IWXAPI wxApi = WXAPIFactory.createWXAPI(YdCheckoutActivity.this, appId, false);
                                PayReq request = new PayReq();
                                request.appId = appId;
                                request.partnerId = responseJson.getString("partnerid");
                                request.prepayId = responseJson.getString("prepayid");
                                request.packageValue = responseJson.getString("pack");
                                request.nonceStr = responseJson.getString("noncestr");
                                request.timeStamp = responseJson.getString("timestamp");
                                request.sign = responseJson.getString("sign");
                                wxApi.sendReq(request);
                            } else {
                                // PayPlugin 微信支付
                                RequestMsg msg = new RequestMsg();
                                msg.setTokenId(responseJson.getString("token_id"));
                                msg.setTradeType(MainApplication.WX_APP_TYPE);
                                msg.setAppId(responseJson.getString("appID"));
                                YdPay.getInstance().setWXAppId(responseJson.getString("appID"));
                                PayPlugin.unifiedAppPay(YdCheckoutActivity.this, msg);
                            }
                        }
                    } else if (wapOrApp.equalsIgnoreCase("WAP")) {
                        // WAP mode: Z and B open the returned url in YdWebPayActivity, while W and
                        // Q pass token_id to PayPlugin's H5 flow with the WeChat or QQ WAP trade
                        // type.
                        if (payWay.equalsIgnoreCase("Z")
                                || payWay.equalsIgnoreCase("B")) {
                            String url = responseJson.getString("url");
                            Intent intent = new Intent(YdCheckoutActivity.this,
                                    YdWebPayActivity.class);
                            intent.putExtra("url", url);
                            intent.putExtra("payWay", payWay);
                            intent.putExtra("action", "pay");
                            // Request code 2 makes onActivityResult report the result under the
                            // code 2 pay-way name, the one payWithAlipay also uses, even when
                            // payWay is B.
                            startActivityForResult(intent, 2);
                        } else if (payWay.equalsIgnoreCase("W")) {
                            RequestMsg msg = new RequestMsg();
                            msg.setTokenId(responseJson.getString("token_id"));
                            msg.setTradeType(MainApplication.PAY_WX_WAP);
                            YdPay.getInstance().setWXAppId(responseJson.getString("appID"));
                            PayPlugin.unifiedH5Pay(YdCheckoutActivity.this, msg);
                        } else if (payWay.equalsIgnoreCase("Q")) {
                            RequestMsg msg = new RequestMsg();
                            msg.setTokenId(responseJson.getString("token_id"));
                            msg.setTradeType(MainApplication.PAY_QQ_WAP);
                            PayPlugin.unifiedH5Pay(YdCheckoutActivity.this, msg);
                        }
                    } else if (wapOrApp.equalsIgnoreCase("QR")) {
                        // QR mode passes the pay-way code as the request code: Z uses 2, W 4 and Q
                        // 8, so onActivityResult can name the channel.
                        if (payWay.equalsIgnoreCase("Z")) {
                            openQrCodeActivity(responseJson, 2);
                        } else if (payWay.equalsIgnoreCase("W")) {
                            openQrCodeActivity(responseJson, 4);
                        } else if (payWay.equalsIgnoreCase("Q")) {
                            openQrCodeActivity(responseJson, 8);
                        }
                    } else if (wapOrApp.equalsIgnoreCase("WXAPP")) {
                        // WXAPP creates the API without an app id and registers it afterwards, and
                        // takes the signature from selfSign instead of sign as the WEAP branch
                        // does.
                        String wxAppId = responseJson.getString("appId");
                        YdPay.getInstance().setWXAppId(wxAppId);
                        IWXAPI wxApi = WXAPIFactory.createWXAPI(YdCheckoutActivity.this, null);
                        wxApi.registerApp(wxAppId);
                        PayReq request = new PayReq();
                        request.appId = wxAppId;
                        request.partnerId = responseJson.getString("partnerid");
                        request.prepayId = responseJson.getString("prepayid");
                        request.packageValue = responseJson.getString("pack");
                        request.nonceStr = responseJson.getString("noncestr");
                        request.timeStamp = responseJson.getString("timestamp");
                        request.sign = responseJson.getString("selfSign");
                        wxApi.sendReq(request);
                    } else if (wapOrApp.equalsIgnoreCase("WXWAP")) {
                        String url = responseJson.getString("url");
                        if (url.startsWith("weixin://wap/pay")) {
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                startActivityForResult(intent, 4);
                            } catch (Exception e) {

                            }
                        } else {
                            Intent intent = new Intent(YdCheckoutActivity.this,
                                    YdWebPayActivity.class);
                            intent.putExtra("url", url);
                            intent.putExtra("payWay", payWay);
                            intent.putExtra("action", "pay");
                            // GLWX uses request code 64, so onActivityResult queries the order on
                            // the server instead of reading the returned intent; other channels
                            // use code 4.
                            if (payChannel.equals("GLWX")) {
                                startActivityForResult(intent, 64);
                            } else {
                                startActivityForResult(intent, 4);
                            }
                        }
                    }
                } else {
                    // A non-200 submit reply only shows a toast, and the checkout stays open.
                    Toast.makeText(
                            YdCheckoutActivity.this,
                            ResourceHelper.getStringId("ydpay_goto_pay_failure_notice"),
                            Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(
                        YdCheckoutActivity.this,
                        ResourceHelper.getStringId("ydpay_goto_pay_failure_notice"),
                        Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onError(int errorCode) {
            // A network failure on submit is only logged; no toast and no result callback follow.
            YdLogger.logIfEnabled("submitOrderHandler onFailure errorCode:" + errorCode);
        }
    };

    /**
     * Created on the main thread through the no-argument constructor, so results posted from the
     * Alipay worker thread are handled there. Status 9000 reports 200 and finishes the checkout,
     * 6001 reports 203, and anything else (7000, other Alipay codes, null) reports 201, leaving
     * the checkout open.
     */
    @SuppressLint("HandlerLeak")
    private Handler payResultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    // Every message reaching this handler comes from sendCallbackMessage, so obj
                    // is always the map with resultStatus and result keys.
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    String resultInfo = payResult.getResult();
                    String resultStatus = payResult.getResultStatus();
                    if (TextUtils.equals(resultStatus, "9000")) {
                        //支付成功
                        YdPay.getInstance().onPayResult(200, resultInfo);
                        finish();
                    } else if (TextUtils.equals(resultStatus, "6001")) {
                        //用户中途取消
                        YdPay.getInstance().onPayResult(203, resultInfo);
                    } else {
                        //其他原因
                        YdPay.getInstance().onPayResult(201, resultInfo);
                    }
                    break;
                }
            }
        }
    };

    /**
     * Maps the numeric pay-way codes 2, 4, 8 and 16, which double as request codes, to display
     * names; any other code, such as 64, gives an empty string.
     */
    private String getPayWayName(int payWay) {
        String name = "";
        if (payWay == 2) {
            name = "支付宝";
        } else if (payWay == 4) {
            name = "微信";
        } else if (payWay == 8) {
            name = "手Q";
        } else if (payWay == 16) {
            name = "银联";
        }
        return name;
    }

    /**
     * Builds a map with resultStatus set to code and result set to a JSON string of price,
     * productNo, orderId, userId and payWay, then posts it to payResultHandler. Example: code 9000
     * with amount 600 gives result with price 600 plus the order fields and the given name.
     * Posting a Message is what lets the Alipay worker thread call this.
     */
    private void sendCallbackMessage(String code, String payWayName) {
        Map<String, String> resultMap = new HashMap<String, String>();
        resultMap.put("resultStatus", code);
        JSONObject resultJson = new JSONObject();
        try {
            resultJson.put("price", amount);
            resultJson.put("productNo", productNo);
            resultJson.put("orderId", orderId);
            resultJson.put("userId", userId);
            resultJson.put("payWay", payWayName);
        } catch (JSONException e) {
            YdLogger.logDebug("YdCheckoutActivity onActivityResult JSONObject Failure!");
        }
        YdLogger.logIfEnabled("sendCallbackMessage result : " + resultJson.toString());
        resultMap.put("result", resultJson.toString());
        Message msg = new Message();
        msg.what = 1;
        msg.obj = resultMap;
        payResultHandler.sendMessage(msg);
    }

    /**
     * Opens the QR screen with the response's payWay string, the order name, the current amount
     * and codeImgUrl under the extra key codeImageUrl; a missing payWay or codeImgUrl throws
     * JSONException to submitOrderCallback's catch.
     */
    private void openQrCodeActivity(JSONObject responseJson, int payWay) throws JSONException {
        String payWayName = responseJson.getString("payWay");
        String codeImgUrl = responseJson.getString("codeImgUrl");
        Intent intent = new Intent(this, YdQrActivity.class);
        intent.putExtra("payWay", payWayName);
        intent.putExtra("orderName", orderName);
        intent.putExtra("price", amount);
        intent.putExtra("codeImageUrl", codeImgUrl);
        // The numeric pay-way code is the request code, which onActivityResult turns back into a
        // name.
        startActivityForResult(intent, payWay);
    }

    /**
     * Maps a channel's pcode, case-insensitively, to its drawable id; an unknown code returns -1,
     * which initViews treats as an error and skips that row.
     */
    private int getChannelIcon(String channelCode) {
        int icon = -1;
        if (channelCode.equalsIgnoreCase("Z")) {
            icon = ResourceHelper.getDrawableId("ydpay_alipay");
        } else if (channelCode.equalsIgnoreCase("W")) {
            icon = ResourceHelper.getDrawableId("ydpay_wechatpay");
        } else if (channelCode.equalsIgnoreCase("U")) {
            icon = ResourceHelper.getDrawableId("ydpay_app");
        } else if (channelCode.equalsIgnoreCase("B")) {
            icon = ResourceHelper.getDrawableId("ydpay_bankpay");
        } else if (channelCode.equalsIgnoreCase("Q")) {
            icon = ResourceHelper.getDrawableId("ydpay_qqpay");
        } else if (channelCode.equalsIgnoreCase("C")) {
            icon = ResourceHelper.getDrawableId("ydpay_czkpay");
        }
        return icon;
    }

    /**
     * Static handler rebuilt by each onCreate: what 0 dismisses the loading dialog and what 1
     * shows it with the dialogMsg text. Both are skipped once hostActivity is finishing, because
     * showing or dismissing a dialog of a finishing activity can throw; any remaining exception is
     * caught and logged.
     */
    private static void createDialogHandler() {
        dialogHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    if (msg.what == 0) {
                        if (null != hostActivity
                                && ((Activity) hostActivity).isFinishing() == false) {
                            if (loadingDialog != null && loadingDialog.isShowing()) {
                                loadingDialog.dismiss();
                            }
                        }
                    } else if (msg.what == 1) {
                        if (loadingDialog != null) {
                            Bundle bundle = msg.getData();
                            if (bundle == null) {
                                return;
                            }
                            String dialogInfo = bundle.getString("dialogMsg");
                            if (null != hostActivity
                                    && ((Activity) hostActivity).isFinishing() == false) {
                                if (loadingDialog != null) {
                                    loadingDialog.setMessage(dialogInfo);
                                    loadingDialog.show();
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    YdLogger.logDebug("dialogHandler showDialog or dismissDialog is failure!");
                }
            }
        };
    }

    private void setFullScreen() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    private void initViews() {
        titleView = findViewById(ResourceHelper.getId("title_text"));
        // A null or empty YdPay.PAY_TITLE falls back to the default title.
        if (YdPay.PAY_TITLE != null && !YdPay.PAY_TITLE.equals("")) {
            titleView.setText(YdPay.PAY_TITLE);
        } else {
            titleView.setText(Contants.DEFAULT_PAY_TITLE);
        }
        priceView = findViewById(ResourceHelper.getId("activity_user_order_info_price"));
        try {
            // Formats the amount for display and appends the currency unit string; if formatting
            // throws, the label shows the error string resource instead.
            String moneyString = MoneyFormat.formatAmount(amount);
            priceView.setText(moneyString
                    + this.getString(ResourceHelper.getStringId("ydpay_rmb_unit")));
        } catch (Exception e) {
            priceView.setText(ResourceHelper.getStringId("ydpay_rmb_exception_notice"));
        }
        orderNameView = findViewById(ResourceHelper.getId("activity_user_order_info_name"));
        orderNameView.setText("" + orderName);

        noticeView = findViewById(ResourceHelper.getId("activity_user_order_info_notice"));
        noticeView.setOnClickListener(this);

        channelListLayout = findViewById(ResourceHelper.getId("activity_user_order_info_channel_list"));
        inflater = getLayoutInflater();
        JSONArray channels = parseChannels();

        // Each entry needs pcode and name; a failure on one entry, including an unknown pcode, is
        // caught inside the loop so that entry is left out and the rest still appear.
        for (int i = 0; i < channels.length(); i++) {
            try {
                View channelItem = inflater.inflate(ResourceHelper.getLayoutId("ydpay_item_checkout_channel"), null);
                ImageView icon = channelItem
                        .findViewById(ResourceHelper.getId("activity_user_order_info_channel_item_icon"));
                TextView name = channelItem
                        .findViewById(ResourceHelper.getId("activity_user_order_info_channel_item_name"));
                JSONObject channelJson = channels.getJSONObject(i);
                String payCode = channelJson.getString("pcode");
                int res = getChannelIcon(payCode);
                if (res == -1) {
                    throw new Exception(this
                            .getString(ResourceHelper.getStringId("ydpay_launch_checkout_failure_pic")));
                }
                icon.setBackgroundResource(res);
                name.setText(channelJson.getString("name"));
                name.setTextColor(Color.BLACK);
                channelItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A click counts only when more than WAIT_FOR_PAY_TIME (200 ms) has passed
                        // since the last accepted one. Example: with clicks at 1000, 1150 and 1250
                        // ms, the second is dropped (150 is not above 200) and the third goes
                        // through (250 since 1000), because dropped clicks do not move
                        // lastClickTime.
                        long currentTime = System.currentTimeMillis();
                        if (currentTime - lastClickTime > Contants.WAIT_FOR_PAY_TIME) {
                            lastClickTime = currentTime;
                            try {
                                // Submits the order with the amount as a decimal string and this
                                // row's pcode; submitOrderCallback handles the reply.
                                PayRequests.submitOrder(YdPay.APPID, YdPay.DEVELOPER_KEY, orderId,
                                        userId,
                                        productNo,
                                        amount + "", payCode, userPara, submitOrderCallback);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
                channelListLayout.addView(channelItem);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Returns null when channelsJson cannot be parsed as a JSON array; the exception is only
     * printed.
     */
    private JSONArray parseChannels() {
        JSONArray result = null;
        try {
            result = new JSONArray(channelsJson);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * PayTask.payV2 blocks until the Alipay flow ends, so it runs on a new thread; its
     * resultStatus (for example 9000 or 6001) is passed unchanged to sendCallbackMessage under the
     * code 2 name, and payResultHandler moves the outcome back to the main thread.
     */
    public void payWithAlipay(final String payinfo) {
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                PayTask alipay = new PayTask(YdCheckoutActivity.this);
                Map<String, String> result = alipay.payV2(payinfo, true);
                YdLogger.logIfEnabled("ZFBA result : " + result.toString());
                String resultStatus = result.get("resultStatus");
                String payWayName = getPayWayName(2);
                sendCallbackMessage(resultStatus, payWayName);
            }
        };
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    /**
     * Request codes are the pay-way codes 2, 4, 8 and 16 (2 also for the agreement page) or 64 for
     * the GLWX order query. A code-64 return queries the server, finishes and returns; if starting
     * the query throws, handling falls through with an empty pay-way name. Otherwise a resultCode
     * of 2 on a pay-way code reports 9000, and a returned intent reports 9000 when its resultCode
     * extra is success in any case, 6001 for any other or missing value.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        YdLogger.logIfEnabled("YdCheckoutActivity onActivityResult, requestCode=" + requestCode + ";resultCode="
                + resultCode);
        String payWayName = getPayWayName(requestCode);
        if (requestCode == 64) {
            try {
                PayRequests.queryOrder(YdPay.APPID, YdPay.DEVELOPER_KEY, orderId, wxQueryCallback);
                // The order status arrives later through wxQueryCallback, after this finish call.
                finish();
                return;
            } catch (Exception e) {
                YdLogger.logDebug("orderResultQuery failure");
            }
        }
        if ((requestCode == 2
                || requestCode == 4
                || requestCode == 8
                || requestCode == 16)
                && resultCode == 2) {
            sendCallbackMessage("9000", payWayName);
        }
        if (data != null) {
            String respCode = data.getExtras().getString("resultCode");
            YdLogger.logIfEnabled("respCode = " + respCode);
            if (!TextUtils.isEmpty(respCode) && respCode.equalsIgnoreCase("success")) {
                sendCallbackMessage("9000", payWayName);
            } else {
                sendCallbackMessage("6001", payWayName);
            }
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The back press is reported as a cancel (6001) with no pay-way name, which
        // payResultHandler turns into code 203.
        sendCallbackMessage("6001", "");
    }

    @Override
    public void onClick(View v) {
        // Only the notice view registers this listener; it opens the agreement page in
        // YdWebPayActivity with action agreement under request code 2.
        if (v.getId() == ResourceHelper.getId("activity_user_order_info_notice")) {
            Intent intent = new Intent(this, YdWebPayActivity.class);
            intent.putExtra("action", "agreement");
            intent.putExtra("url", Contants.agreementUrl);
            startActivityForResult(intent, 2);
        }
    }

    @Override
    public void onDestroy() {
        // Dismissing the dialog before the window goes away avoids a leaked window; nulling the
        // static dialog and handler makes late network callbacks skip them, and pending dialog
        // messages are dropped. The receiver registered in onCreate is unregistered here.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        loadingDialog = null;
        dialogHandler.removeCallbacksAndMessages(null);
        dialogHandler = null;
        unregisterReceiver(payResultReceiver);
        super.onDestroy();
    }
}
