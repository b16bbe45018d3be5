/*
 * Sends account requests to the account server, covering login, registration, verification codes,
 * password reset, device activation, game binding and config fetch, each as a signed form POST on
 * its own background thread. Each endpoint method fixes a URL path, a request-type number and a
 * caller tag, then hands off to postRequest. postRequest builds the body through buildRequestBody
 * and buildDeviceInfo, runs the call, and folds the server reply or any failure into an
 * HttpResult. That result reaches a Handler as a Message with what set to 6. The single shared
 * instance holds the context, default handler and UI callback used by requests.
 */
package com.dataeye.ydaccount.net;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.dataeye.ydaccount.ui.BaseFragment;
import com.dataeye.ydaccount.util.AppConfig;
import com.dataeye.ydaccount.util.ChannelUtils;
import com.dataeye.ydaccount.util.DeviceIdUtils;
import com.dataeye.ydaccount.util.DeviceUtils;
import com.dataeye.ydaccount.util.DisplayUtils;
import com.dataeye.ydaccount.util.NetworkUtils;
import com.dataeye.ydaccount.util.PackageUtils;
import com.dataeye.ydaccount.util.YdLogger;
import com.bravitor.pay.network.HmacSigner;

import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountApi {
  /** Base address of the account server; every request URL is built from it. */
  public static String baseUrl = "https://login.account-host.example/";
  /**
   * Volatile so that the double-checked creation in getInstance publishes a fully constructed
   * object to other threads.
   */
  private static volatile AccountApi instance;
  private Handler handler = null;
  private Context context = null;
  /**
   * Read when each request finishes, not when it starts, so a callback set while a request is in
   * flight is the one attached to its result.
   */
  private BaseFragment uiCallback = null;

  /**
   * Applies to every later-finishing request, since the instance is shared.
   */
  public void setUiCallback(BaseFragment uiCallback) {
    this.uiCallback = uiCallback;
  }

  private AccountApi(Context context, Handler handler) {
    this.handler = handler;
    this.context = context;
  }

  /**
   * Only the first call's context and handler are kept; later calls return the same instance and
   * ignore their arguments.
   */
  public static AccountApi getInstance(Context context, Handler handler) {
    if (instance == null) {
      synchronized (AccountApi.class) {
        if (instance == null) {
          instance = new AccountApi(context, handler);
        }
      }
    }
    return instance;
  }

  /**
   * Gathers device, SIM, network and package details into one JSON string that is sent as the ext
   * form field and included in the signature.
   */
  private static String buildDeviceInfo(Context context) {
    JSONObject ext = new JSONObject();
    try {
      ext.put("sdkVersion", "USR100203");
      ext.put("osVersion", DeviceUtils.getOsVersion());
      ext.put("manufacturer", DeviceUtils.getManufacturer());
      ext.put("brand", DeviceUtils.getBrand() + "|" + DeviceUtils.getModel());
      ext.put("androidId", DeviceUtils.getAndroidId(context));
      List<String> deviceIds = DeviceIdUtils.getDeviceIds(context);
      // Exactly two ids fill both slots; any other non-empty count sends only the first, so three
      // ids give imei1 alone and an empty or null list adds neither key.
      if (deviceIds != null && !deviceIds.isEmpty()) {
        if (deviceIds.size() == 2) {
          ext.put("imei1", deviceIds.get(0));
          ext.put("imei2", deviceIds.get(1));
        } else {
          ext.put("imei1", deviceIds.get(0));
        }
      }
      List<String> subscriberIds = DeviceIdUtils.getSubscriberIds(context);
      if (subscriberIds != null && !subscriberIds.isEmpty()) {
        if (subscriberIds.size() == 2) {
          ext.put("imsi1", subscriberIds.get(0));
          ext.put("imsi2", subscriberIds.get(1));
        } else {
          ext.put("imsi1", subscriberIds.get(0));
        }
      }
      ext.put("mac", DeviceUtils.getMacAddress(context));
      ext.put("platform", 2);
      ext.put("network", NetworkUtils.getNetworkStatus(context));
      ext.put("apkSign", PackageUtils.getApkSign(context));
      ext.put("packageName", PackageUtils.getPackageName(context));
      ext.put("appVersion", PackageUtils.getAppVersion(context));
      ext.put("appVersionCode", PackageUtils.getAppVersionCode(context));
      ext.put("channelId", ChannelUtils.getChannelId(context));
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return ext.toString();
  }

  public void quickRegister(String json) {
    postRequest(json, baseUrl + "usr/registOne.do",
        4, "quickRegister", handler);
  }

  /**
   * Replies go to the handler passed here rather than the instance's handler.
   */
  public void getVerifyCode(String json, Handler handler) {
    postRequest(json, baseUrl + "common/sendVerifyCode.do",
        5, "getCode", handler);
  }

  public void login(String json, String caller) {
    postRequest(json, baseUrl + "usr/login.do",
        0, caller, handler);
  }

  /**
   * Returns at once; the result always arrives later on the handler's thread. Failures never throw
   * to the caller and instead become a status code and message in the result.
   */
  public void postRequest(final String json, final String url, final int requestType,
      final String caller, final Handler handler) {

    new Thread(new Runnable() {
      @Override public void run() {
        // what is 6 for every request, so receivers tell requests apart by the result's request
        // type and caller.
        Message message = new Message();
        message.what = 6;
        HttpResult result = new HttpResult();
        result.setRequestType(requestType);
        result.setCaller(caller);
        try {
          YdLogger.logIfEnabled("httpRequst json : " + json + ", caller: " + caller);
          // A new client is built for each request, with timeouts of 15 s to connect, 30 s to
          // write and 20 s to read.
          OkHttpClient client = new OkHttpClient().newBuilder().writeTimeout(30000L,
              TimeUnit.MILLISECONDS)
              .readTimeout(20000L, TimeUnit.MILLISECONDS)
              .connectTimeout(15000L, TimeUnit.MILLISECONDS)
              .build();
          RequestBody formBody = buildRequestBody(json);
          Request request = new Request.Builder().url(url).post(formBody).build();
          // Parsing happens after the body is built and before the call runs, so json that isn't
          // valid JSON sends nothing and ends in the catch block as a network-style error.
          result.setRequestJson(new JSONObject(json));
          YdLogger.logIfEnabled("httpRequst url:" + url);
          Response response = client.newCall(request).execute();
          if (response.isSuccessful()) {
            ResponseBody resp = response.body();
            if (resp != null) {
              String responseBody = resp.string();
              YdLogger.logIfEnabled("httpRequst ResponseBody :" + responseBody);
              JSONObject jsonObject = new JSONObject(responseBody);
              // The status code must be stored before isSuccess is checked. A reply without
              // statusCode leaves it at 0, so any content is filed as an error message.
              if (jsonObject.has("statusCode")) {
                result.setStatusCode(jsonObject.getInt("statusCode"));
              }
              if (jsonObject.has("content")) {
                if (result.isSuccess()) {
                  result.setData(jsonObject.getString("content"));
                } else {
                  result.setErrorMsg(jsonObject.getString("content"));
                }
              }
            }
            YdLogger.logDebug("httpRequst response success");

          } else {
            // Any non-2xx HTTP status becomes REQUEST_ERROR (1401), whatever the server sent.
            response.close();
            result.setStatusCode(NetErrorCodes.REQUEST_ERROR);
            result.setErrorMsg(
                NetErrorCodes.errorMessages.get(NetErrorCodes.REQUEST_ERROR));
            YdLogger.logDebug("httpRequst response failure");
          }
        } catch (Exception e) {
          YdLogger.logDebug("httpRequst exception : " + e.getMessage());
          // Covers I/O errors and JSON parse errors alike: 1401 when no network is connected,
          // otherwise 700.
          int errCode = NetErrorCodes.getNetworkErrorCode(context);
          result.setStatusCode(errCode);
          result.setErrorMsg(NetErrorCodes.errorMessages.get(errCode));
        } finally {
          // With no handler the result is dropped silently.
          if (handler != null) {
            message.obj = result;
            Bundle bundle = new Bundle();
            bundle.putSerializable("activity", uiCallback);
            message.setData(bundle);
            handler.sendMessage(message);
          }
        }
      }
    }).start();
  }

  public void getGameRlConfig(String json) {
    postRequest(json, baseUrl + "usr/getGameRlConfig.do",
        8, "requestAdvInfo", handler);
  }

  public void deviceActive(String json) {
    postRequest(json, baseUrl + "usr/deviceActive.do",
        7, "deviceActive", handler);
  }

  public void bindGameUserId(String json) {
    postRequest(json, baseUrl + "usr/bindGame.do",
        6, "bindGameUserId", handler);
  }

  /**
   * The ext string is computed once and used both in the signed text and in the form, so the
   * server receives exactly what was signed. With appId A, json J and ext E, the signed text is
   * "A&J&E", keyed by the app key.
   */
  public RequestBody buildRequestBody(String json) {
    String ext = buildDeviceInfo(context);
    String sign = HmacSigner.sign(AppConfig.getAppId()+"&" + json + "&" + ext, DisplayUtils.getAppKey());
    FormBody formBody = new FormBody.Builder().add("appID", AppConfig.getAppId())
        .add("json", json)
        .add("ext", ext)
        .add("sign", sign)
        .build();
    return formBody;
  }

  public void regist(String json) {
    postRequest(json, baseUrl + "usr/regist.do",
        1, "regist", handler);
  }

  public void resetPasswd(String json) {
    postRequest(json, baseUrl + "usr/resetPasswd.do",
        2, "retrieve", handler);
  }
}
