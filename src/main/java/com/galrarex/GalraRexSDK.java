/*
 * Wraps three libraries behind one static facade: DCTrackingAgent and DCTrackingPoint for event
 * tracking, YDAccount for login and account switching, and YdPay for payments. init must run first
 * with a Context so tracking and YdPay are set up, and onResume/onPause pass Activity lifecycle on
 * to tracking and YDAccount. Account and payment calls wrap the caller's listener in a library
 * listener, so results come back through this class's own AccountCallback, AccountSwitchCallback
 * and YdPayListener types. Account results are copied into AccountModel before delivery, and login
 * or register successes are also reported to tracking on the way through.
 */
package com.galrarex;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.dataeye.tracking.sdk.trackingAPI.DCTrackingAgent;
import com.dataeye.tracking.sdk.trackingAPI.DCTrackingPoint;
import com.dataeye.ydaccount.YDAccount;
import com.dataeye.ydaccount.YDAccountModel;
import com.dataeye.ydaccount.YDAccountSwitchCallback;
import com.dataeye.ydaccount.listener.YDAccountCallback;
import com.bravitor.pay.OnYdPayListener;
import com.bravitor.pay.YdPay;

import java.util.Map;

public class GalraRexSDK {
    private static final String SDK_VERSION = "GALRAREX200";

    /**
     * A null Context returns false at once, before either library is touched. Otherwise tracking
     * starts first, then YdPay. The return value is only YdPay's isSDKInitSuccess(); the tracking
     * call gives no result and does not affect it.
     */
    public static boolean init(Context ctx, String trackingAppId, String trackingChannelId, String ydpayAppId, String ydpayOpenKey){
        boolean isSuccess = false;
        if (ctx==null){
            return false;
        }
        DCTrackingAgent.initWithAppIdAndChannelId(ctx,trackingAppId,trackingChannelId);

        YdPay.getInstance().init(ctx, ydpayAppId, ydpayOpenKey);

        isSuccess = YdPay.getInstance().isSDKInitSuccess();
        Log.d("GalraRexSDK", "GalraRexSDK init Successfull! SDK Version : " + SDK_VERSION + ", trackingAppId : " + trackingAppId + ", trackingChannelId : " + trackingChannelId + ", ydpayAppId : " + ydpayAppId);
        return isSuccess;
    }

    /**
     * A null activity skips both libraries alike, so tracking and YDAccount stay in step with each
     * other.
     */
    public static void onResume(Activity activity) {
        if(activity != null){
            DCTrackingAgent.resume(activity);
            YDAccount.onResume(activity);
        }
    }

    public static void onPause(Activity activity) {
        if(activity != null){
            DCTrackingAgent.pause(activity);
            YDAccount.onPause(activity);
        }
    }

    /**
     * Login and register results reach tracking before the caller hears of them. Type 0 calls
     * DCTrackingPoint.login with the uid, types 1 and 3 call createAccount, and type 2 (retrieve)
     * is forwarded with no tracking. orientation goes to YDAccount.login unchanged.
     * ydAccountCallback is called without a null check, so it must not be null.
     */
    public static void ydAccountLogin(Activity activity, String ydAccountAppId, String ydAccountOpenKey, final AccountCallback ydAccountCallback, int orientation) {
        YDAccountCallback galraRexSdkCallback = new YDAccountCallback() {
            @Override
            public void onSuccess(int callbackType, YDAccountModel accountModel) {
                if(callbackType==AccountModel.CALLBACK_TYPE_LOGIN){
                    String accountId = accountModel.getUid();
                    DCTrackingPoint.login(accountId);
                }
                else if(callbackType==AccountModel.CALLBACK_TYPE_QUICK_REGISTER || callbackType==AccountModel.CALLBACK_TYPE_REGISTER){
                    String accountId = accountModel.getUid();
                    DCTrackingPoint.createAccount(accountId);
                }
                // Copies the four fields into the package's own AccountModel, so callers never
                // handle YDAccountModel directly.
                AccountModel accountModel2 = new AccountModel();
                accountModel2.setUid(accountModel.getUid());
                accountModel2.setAccountName(accountModel.getAccountName());
                accountModel2.setPassword(accountModel.getPassword());
                accountModel2.setPhoneNumber(accountModel.getPhoneNumber());
                ydAccountCallback.onSuccess(callbackType, accountModel2);
            }

            // Cancel and error pass straight through with their arguments unchanged, and no
            // tracking event is sent for either.
            @Override
            public void onCancel() {
                ydAccountCallback.onCancel();
            }

            @Override
            public void onError(int errorCode, int callbackType, String errorMessage) {
                ydAccountCallback.onError(errorCode, callbackType, errorMessage);
            }
        };
        YDAccount.login(activity, ydAccountAppId, ydAccountOpenKey, galraRexSdkCallback, orientation);
    }

    public static void ydAccountLogout(Activity activity){
        YDAccount.logout(activity);
    }

    /**
     * Each switched account is converted to AccountModel the same way login does it. Unlike login,
     * no tracking event is sent on a switch.
     */
    public static void ydAccountRegisterSwitchUserCallback(final AccountSwitchCallback accountCallback){
        YDAccountSwitchCallback accountSwitchCallback = new YDAccountSwitchCallback() {
            @Override
            public void callback(YDAccountModel accountModel) {
                AccountModel accountModel2 = new AccountModel();
                accountModel2.setUid(accountModel.getUid());
                accountModel2.setAccountName(accountModel.getAccountName());
                accountModel2.setPassword(accountModel.getPassword());
                accountModel2.setPhoneNumber(accountModel.getPhoneNumber());
                accountCallback.callback(accountModel2);
            }
        };
        YDAccount.registerSwitchUserCallback(accountSwitchCallback);
    }

    /**
     * status and desc pass through unchanged. Nothing here maps them onto the YdPayListener CODE_
     * constants.
     */
    public static void ydPay(Context ctx, String orderId, String orderName, String userId, String productNo,int amount, String customDesc, final YdPayListener listener ) {
        OnYdPayListener ydPayListener = new OnYdPayListener() {
            @Override
            public void onPayResult(int status, String desc) {
                listener.onPayResult(status, desc);
            }
        };
        YdPay.getInstance().pay(ctx, orderId, orderName, userId, productNo, amount, customDesc, ydPayListener);
    }

    /**
     * Same flow as ydPay, but no amount is passed. The order is described only by productNo and
     * the other order fields.
     */
    public static void ydPayFixed(Context ctx, String orderId, String orderName, String userId,String productNo, String customDesc, final YdPayListener listener ) {
        OnYdPayListener ydPayListener = new OnYdPayListener() {
            @Override
            public void onPayResult(int status, String desc) {
                listener.onPayResult(status, desc);
            }
        };
        YdPay.getInstance().payFixed(ctx, orderId, orderName, userId, productNo, customDesc, ydPayListener);
    }

    public static void setPayTitle(String payTitle) {
        YdPay.getInstance().setPayTitle(payTitle);
    }

    public static interface YdPayListener {

        //支付成功
        int CODE_SUCCESS = 200;
        //支付失败
        int CODE_FAIL = 201;
        //支付启动未知
        int CODE_UNKNOW = 202;
        //支付取消
        int CODE_CANCEL = 203;

        public void onPayResult(int status, String msg);

    }

    /**
     * Reports a payment to tracking only. It is not called by ydPay, so the caller decides when to
     * send it after a successful result.
     */
    public static void trackingPaymentSuccess(String accountId,String orderId,double currencyAmount,String currencyType,String paymentType) {
        DCTrackingPoint.paymentSuccess(accountId, orderId, currencyAmount, currencyType, paymentType);
    }

    /**
     * The raw Map goes to DCTrackingPoint as given, with no copy or type check here.
     */
    public static void trackingEffectPoint(String eventId,Map eventValues) {
        DCTrackingPoint.setEffectPoint(eventId,eventValues);
    }


    /**
     * Plain holder with public fields and accessors. It also carries the callback-type constants
     * that ydAccountLogin compares against, and the orientation values.
     */
    public static class AccountModel {
        public String accountName;
        public String uid;
        public String password;
        public String phoneNumber;

        /**
         * The callback types that ydAccountLogin passes on, as YDAccount gives them.
         */
        public final static int CALLBACK_TYPE_LOGIN = 0;//登录
        public final static int CALLBACK_TYPE_REGISTER = 1;//注册
        public final static int CALLBACK_TYPE_RETRIEVE = 2;//找回密码
        public final static int CALLBACK_TYPE_QUICK_REGISTER= 3;//快速注册

        /**
         * These values are not checked here; ydAccountLogin hands its orientation int straight to
         * YDAccount.login.
         */
        public final static int ORIENTATION_LANDSCAPE = 0;//横屏
        public final static int ORIENTATION_PORTRAIT = 1;//竖屏

        /**
         * Leaves uid null. Use the four-argument form or setUid when the uid is known.
         */
        public AccountModel(String accountName, String password, String phoneNumber) {
            this.accountName = accountName;
            this.password = password;
            this.phoneNumber = phoneNumber;
        }

        public AccountModel(String uid, String accountName, String password, String phoneNumber) {
            this.uid = uid;
            this.accountName = accountName;
            this.password = password;
            this.phoneNumber = phoneNumber;
        }

        /**
         * Used by the callback wrappers, which then fill every field through the setters.
         */
        public AccountModel() {

        }

        public String getAccountName() {
            return this.accountName;
        }

        public String getPassword() {
            return this.password;
        }

        public String getPhoneNumber() {
            return this.phoneNumber;
        }

        public void setAccountName(String accountName) {
            this.accountName = accountName;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public void setPhoneNumber(String phoneNumber) {
            this.phoneNumber = phoneNumber;
        }

        public String getUid() {
            return uid;
        }

        public void setUid(String uid) {
            this.uid = uid;
        }

        public String toString() {
            return "AccountModel{" + "uid =\'" + uid + "\'"  + "accountName=\'" + this.accountName + "\', password=\'" + this.password + "\', phoneNumber=\'" + this.phoneNumber + "\'}";
        }
    }


    /**
     * Binds the game's user id through YDAccount; YdPay is not involved despite the method name.
     */
    public static void ydPayBindGameUserId(String gameUserId) {
        YDAccount.bindGameUserId(gameUserId);
    }

    public interface AccountCallback {

        /**
         * 成功
         *
         * @param callbackType 返回类型。
         *                     CALLBACK_TYPE_LOGIN :登录 ;CALLBACK_TYPE_REGISTER:注册；
         *                     CALLBACK_TYPE_RETRIEVE:找回密码；CALLBACK_TYPE_QUICK_REGISTER:快速注册。
         */
        void onSuccess(int callbackType, AccountModel accountModel);

        /**
         * 用户取消
         */
        void onCancel();

        /**
         * 发生错误
         *
         * @param errorCode    错误码
         * @param callbackType 返回类型。
         *                     CALLBACK_TYPE_LOGIN :登录 ;CALLBACK_TYPE_REGISTER:注册；
         *                     CALLBACK_TYPE_RETRIEVE:找回密码；CALLBACK_TYPE_QUICK_REGISTER:快速注册。
         * @param errorMessage 错误信息
         */
        void onError(int errorCode, int callbackType, String errorMessage);
    }

    public interface AccountSwitchCallback {
        /**
         * 切换账号回调
         */
        void callback(AccountModel accountModel);
    }

}
