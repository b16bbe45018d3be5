/*
 * Hosts the account SDK's login screen and routes all of its asynchronous traffic through one
 * main-thread handler. start() stores the host activity, callback and app keys in static fields
 * and launches this activity. initView() then builds the shared float ball, web window and
 * AccountApi and shows the login fragment. Network results come back as handler message 6 and are
 * dispatched by request type in handleResult, which persists account data in PrefsUtils, chains
 * follow-up logins, picks the next fragment and finally reports to the host's YDAccountCallback.
 * Static state lives across activity instances, so start() must run before any other entry point
 * that needs appContext or accountApi.
 */
package com.dataeye.ydaccount.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;
import android.view.WindowManager;

import com.dataeye.ydaccount.YDAccount;
import com.dataeye.ydaccount.YDAccountModel;
import com.dataeye.ydaccount.YDAccountSwitchCallback;
import com.dataeye.ydaccount.jsbridge.JsCallback;
import com.dataeye.ydaccount.jsbridge.JsParam;
import com.dataeye.ydaccount.net.AccountApi;
import com.dataeye.ydaccount.net.HttpResult;
import com.dataeye.ydaccount.util.AppConfig;
import com.dataeye.ydaccount.util.DisplayUtils;
import com.dataeye.ydaccount.util.ImageDownloader;
import com.dataeye.ydaccount.util.PrefsUtils;
import com.dataeye.ydaccount.util.ResourceHelper;
import com.dataeye.ydaccount.util.ScreenUtils;
import com.dataeye.ydaccount.util.ToastUtils;
import com.dataeye.ydaccount.util.YdLogger;
import com.dataeye.ydaccount.util.crypto.PasswordEncoder;
import com.dataeye.ydaccount.listener.YDAccountCallback;
import com.dataeye.ydaccount.listener.LoginFragmentListener;
import com.dataeye.ydaccount.ui.AdvFragment;
import com.dataeye.ydaccount.ui.BaseFragment;
import com.dataeye.ydaccount.ui.BindPhoneFragment;
import com.dataeye.ydaccount.ui.FloatBallView;
import com.dataeye.ydaccount.ui.FloatWebWindow;
import com.dataeye.ydaccount.ui.LoginFragment;
import com.dataeye.ydaccount.ui.RegisterFragment;
import com.dataeye.ydaccount.ui.RetrievePasswordFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginSDKActivity extends BaseActivity implements LoginFragmentListener {

	/**
	 * Set from the launching intent in initView and passed to every fragment and the web window
	 * created afterwards.
	 */
	public static int orientation;
	

	private static YDAccountSwitchCallback switchCallback;

	/**
	 * Last activity created; startBindingPhoneFragment and startAdvFragment reach the fragment
	 * manager through it, so they need initView to have run.
	 */
	private static LoginSDKActivity instance;

	private static YDAccountCallback loginCallback;

	private static FloatBallView floatBallView;

	private static FloatWebWindow webWindow;

	/**
	 * Becomes true at the end of initView; bindGameUserId and uploadBindGameInfo do nothing until
	 * then.
	 */
	private static boolean initialized = false;

	private static Context appContext = null;
	private static Activity hostActivity = null;

	/**
	 * Decided while handling the ad configuration response (request type 8) and read by
	 * shouldShowAdv after a successful login.
	 */
	private static boolean showAdv = false;

	public static AccountApi accountApi;

	/**
	 * Bound to the main looper so fragments, AccountApi and background code can all post UI work
	 * here. what codes: 0 closes the web window and brings back the ball if logged in, 1 opens a
	 * URL, 2 shows the ball, 3 hides it, 4 runs a JS callback, 6 carries an HttpResult, 7 logs
	 * out.
	 */
	public static Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
			    webWindow.dismiss();
                if (PrefsUtils.getBoolean("login_status", false)) {
                    if (floatBallView != null) {
                        floatBallView.show();
                    }
                }
			} else if (msg.what == 1) {
			    // Sender must put the page address under the "url" key of the message data.
			    Bundle bundle = msg.getData();
			    String url = bundle.getString("url");
				webWindow.show(url);
			} else if (msg.what == 2) {
			    if (floatBallView != null) {
                    floatBallView.show();
                }
			} else if (msg.what == 3) {
			    if (floatBallView != null) {
                    floatBallView.hide();
                }
			} else if (msg.what == 7) {
				if (floatBallView != null) {
					floatBallView.destroy();
					// Nulled so later show or hide messages are skipped until initView fetches a
					// ball again.
					floatBallView = null;
				}
				PrefsUtils.putBoolean("login_status", false);
			}  else if (msg.what == 4) {
				// Message 4 expects the JsCallback as obj and the method name and argument string
				// in its data bundle.
				JsCallback js = (JsCallback) msg.obj;
				Bundle bundle = msg.getData();
				String cb = bundle.getString("callbackMethod");
				String param = bundle.getString("param");
				js.invoke(cb, new JsParam(param));
			} else if (msg.what == 6) {
				handleResult(msg);
			}
		}
	};

	/**
	 * Synchronized because the download thread fills it while the main thread checks it in
	 * shouldShowAdv. Keys are the md5 file names from the ad configuration.
	 */
	public static Map<String, Bitmap> advBitmaps = Collections.synchronizedMap(new HashMap<String, Bitmap>());

	private LoginFragment loginFragment;
	private RegisterFragment registerFragment;
	private RetrievePasswordFragment retrieveFragment;
	private BindPhoneFragment bindingPhoneFragment;
	private AdvFragment advFragment;
	private BaseFragment currentFragment;

	/**
	 * Returns the server's error text when the request failed and supplied a non-empty one,
	 * otherwise the given fallback; for example a failed result with error "" yields first.
	 */
	private static String getErrorMessage(HttpResult result, String first) {
		String msg;
		if (result.isSuccess()) {
			msg = first;
		} else {
			String errorMsg = result.getErrorMsg();
			if (errorMsg != null && !errorMsg.equals("")) {
				msg = errorMsg;
			} else {
				msg = first;
			}
		}
		return msg;
	}

	public static void hideFloatBall(Activity activity) {
		handler.sendEmptyMessage(3);
	}

	/**
	 * The separator is appended so a sibling folder sharing a prefix does not pass: for dir
	 * /x/adv, the file /x/adv2/a.png starts with /x/adv but not with /x/adv/.
	 */
	private static boolean isInsideDir(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(base);
	}

    /**
     * Static fields are filled before startActivity because the new activity's initView reads
     * hostActivity and appContext; PrefsUtils is initialised here so prefs work before that
     * activity exists.
     */
    public static void start(Activity packageContext, String appId, String appKey, YDAccountCallback callback, int orientation) {
        ResourceHelper.setPackageName(packageContext, "com.galrarex");
        Intent intent = new Intent(packageContext, LoginSDKActivity.class);
        intent.setComponent(new ComponentName(packageContext.getPackageName(), "com.dataeye.ydaccount.activity.LoginSDKActivity"));
        intent.putExtra("orientation", orientation);
        AppConfig.setAppId(appId);
        AppConfig.setAppKey(appKey);

        hostActivity = packageContext;
        appContext = packageContext.getApplicationContext();
        loginCallback = callback;
        PrefsUtils.init(appContext);
        ScreenUtils.setAppContext(appContext);
        packageContext.startActivity(intent);
    }

	public static void setSwitchCallback(YDAccountSwitchCallback switchCallback) {
		LoginSDKActivity.switchCallback = switchCallback;
	}
	
	/**
	 * Merges the logged-in user into the "account_password" JSON map keyed by uid and stores the
	 * same record as "cur_account". Runs only when the result carries its request JSON, since the
	 * password comes from the request, and marks login_status true at the end.
	 */
	private static void saveAccount(HttpResult result) {
		try {
			JSONObject reqJson = result.getRequestJson();
			JSONObject json = new JSONObject((String) result.getData());
			String userName = json.optString("userName");
			String tel = json.optString("tel");
			String uid = json.optString("uid");
			String caller = result.getCaller();
			if (reqJson != null) {
                JSONObject item;
                String accounts = PrefsUtils.getString("account_password", "{}");
                JSONObject accountJson = new JSONObject(accounts);
				// A uid not seen before gets a full record; isQR is 1 only when the login was
				// chained from a quick registration.
				if ((item = accountJson.optJSONObject(uid)) == null) {
					item = new JSONObject();
					String passwd = reqJson.optString("passwd");
					item.put("passwd", passwd);
					item.put("tel", tel);
					item.put("userName", userName);
					item.put("uid", uid);
					long time = System.currentTimeMillis();
					item.put("loginTime", time);
					if (caller != null && caller.equals("quickRegist")) {
						item.put("isQR", 1);
					} else {
						item.put("isQR", 0);
					}
					accountJson.put(uid, item);
					PrefsUtils.putString("cur_account", item.toString());
                    PrefsUtils.putJsonItem("account_password", uid, item);
				} else {
                    // After register, quick registration or password retrieval the request
                    // password replaces the stored one unconditionally.
                    if (caller != null && (caller.equals("quickRegist") || caller.equals("register") || caller.equals("retrieve"))) {
                        String passwd = reqJson.optString("passwd");
                        item.put("passwd", passwd);
                    } else if (caller != null && caller.equals("login")) {
						// On a plain login the stored password is kept when it equals the typed
						// value or its PasswordEncoder form; only a value matching neither
						// overwrites it, so an encoded entry is not replaced by the same password
						// in plain form.
						String passwdLogin = reqJson.optString("passwd");
                        String savedPasswd = item.optString("passwd");
                        if (!passwdLogin.equals(savedPasswd)) {
							if (!savedPasswd.equals(PasswordEncoder.encode(passwdLogin))) {
								item.put("passwd", passwdLogin);
							}
                        }
                    }
					item.put("tel", tel);
					long time = System.currentTimeMillis();
					item.put("loginTime", time);
					accountJson.put(uid, item);
					PrefsUtils.putString("cur_account", item.toString());
                    PrefsUtils.putJsonItem("account_password", uid, item);
                }
                PrefsUtils.putBoolean("login_status", true);
				YdLogger.logDebug("Login success save LOGINSTATUS");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }

	/**
	 * 下载广告图片
	 * 
	 * @param imageUrls
	 */
	public static void downloadAdvImages(final List<String> imageUrls,
			final List<String> fileNames) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				File file;
				Bitmap bitmap;
				String dirPath = AdvFragment.getAdvCacheDir(appContext);
				String fileName;
				String imageUrl;
				File dir = new File(dirPath);
				// The map is emptied before reloading, so until the loop finishes shouldShowAdv
				// sees only the bitmaps loaded so far.
				advBitmaps.clear();
				if (dir.exists()) {
					File[] listFiles = dir.listFiles();
					if (listFiles != null && listFiles.length > 0) {
						for (File f : listFiles) {

							if (f.getName().endsWith(".png")) {
								String cachedName = f.getName().substring(0,
										f.getName().length() - ".png".length());
								YdLogger.logIfEnabled("cache file name : "
										+ cachedName);
								if (!fileNames.contains(cachedName)) {
									f.delete();
								}
							}
						}
					}

				}
				for (int i = 0; i < imageUrls.size(); i++) {
					imageUrl = imageUrls.get(i);
					fileName = dirPath + File.separator + fileNames.get(i) + ".png";
					YdLogger.logIfEnabled("urls : " + imageUrl);
					YdLogger.logIfEnabled("fileName : " + fileName);
					file = new File(fileName);
					try {
						// File names come from the server, so a name that resolves outside the
						// cache directory is skipped.
						if (!isInsideDir(dir, file)) {
							continue;
						}
						if (!file.exists()) {
							bitmap = ImageDownloader.downloadBitmap(imageUrl);
							YdLogger.logIfEnabled("imageUrl : " + imageUrl);
							if (bitmap == null) {
								// A failed download leaves nothing on disk, so the next call tries
								// that URL again.
								continue;
							} else {
								FileOutputStream fos = new FileOutputStream(
										file);
								bitmap.compress(Bitmap.CompressFormat.PNG, 90,
										fos);
								fos.flush();
								fos.close();
							}
						} else {
							FileInputStream in = new FileInputStream(file);
							bitmap = BitmapFactory.decodeStream(in);
							in.close();
						}
						if (bitmap != null) {
							advBitmaps.put(fileNames.get(i), bitmap);
						}
					} catch (IOException e) {
						YdLogger.logDebug("save advinfo failure!");
					}
				}
			}
		}).start();
	}

	/**
	 * 绑定用户游戏内的用户名
	 * 
	 * @param gameUserId
	 *            gameuserId
	 */
	public static boolean bindGameUserId(String gameUserId) {
		JSONObject reqObject = null;
		boolean flag = false;
		YdLogger.logDebug("bindGameUserId isInitSuccess : " + initialized);
		if (!initialized) {
			YdLogger.logDebug("Please init first!");
			flag = false;
		} else {
			try {
				if (!PrefsUtils.getBoolean("login_status", false)) {
					YdLogger.logDebug("Please sdk login first!");
					return false;
				}
				String curAccount = PrefsUtils.getString("cur_account", "");
				if (curAccount.equals("")) {
					YdLogger.logDebug("Current Account is null!");
				} else {
					JSONObject json = new JSONObject(curAccount);
                    String userName = json.optString("userName");
					String uid = json.optString("uid");
					reqObject = new JSONObject();
					reqObject.put("userName", userName);
					reqObject.put("uid", uid);
					reqObject.put("gameUid", gameUserId);
					YdLogger.logDebug("bindGameUserId  reqObject: "
							+ reqObject.toString());
					accountApi.bindGameUserId(reqObject.toString());
					flag = true;
				}
			} catch (JSONException e) {
				YdLogger.logDebug("bindGameUserId JSONException!");
			}
		}
		return flag;
	}

	public static void showFloatBall(Activity context) {
		handler.sendEmptyMessage(2);
	}

	/**
	 * Dispatches one network result by request type: 0 login, 1 register, 2 password retrieval, 4
	 * quick registration, 6 game-id binding, 7 device activation, 8 ad configuration. Types 6, 7
	 * and 8 return early; the others fall through to the final block that reports success or error
	 * to loginCallback with the chosen msgType.
	 */
	private static void handleResult(Message msg) {
		Object obj = msg.obj;
		if (!(obj instanceof HttpResult)) {
			return;
		}
		HttpResult result = (HttpResult) obj;
		int requestType = result.getRequestType();
		// Stays as the register type only for request type 1; every other branch that reaches the
		// callback overrides it.
		int msgType = YDAccount.CALLBACK_TYPE_REGISTER;
		String caller = result.getCaller();
		String response = (String) result.getData();
		try {
			if (requestType == 0) {
				msgType = YDAccount.CALLBACK_TYPE_LOGIN;
				if (result.isSuccess() && response != null
						&& !response.equals("")) {
					// Must run before the fragment choice below, because it sets login_status,
					// which the ball and bindGameUserId rely on.
					saveAccount(result);
					JSONObject json = new JSONObject(response);
					// An auto-login in progress becomes "auto_logined", which makes
					// isFirstLoginToday return false so the phone-binding prompt is skipped.
					if (PrefsUtils.getBoolean("auto_logining", false)) {
						PrefsUtils.putBoolean("auto_logined", true);
						PrefsUtils.putBoolean("auto_logining", false);
					} else {
						PrefsUtils.putBoolean("auto_logined", false);
					}

					String tel = json.optString("tel");
					String userName = json.optString("userName");
					if (caller.equals("login")) {
						ToastUtils.showLong(appContext, "欢迎" + userName + "回来");
					}
					// Users with a phone number, or who already logged in today, go on to the ad
					// or straight back to the game; otherwise the phone-binding screen opens. The
					// date check is only made when tel is empty, and it records today's date when
					// it returns true.
					if ((tel != null && !tel.equals(""))|| !isFirstLoginToday()) {
						if (shouldShowAdv()) {
							startAdvFragment();
						} else {
							// The fragment that made the request is passed in the message data
							// under "activity" so its host can be closed here.
							BaseFragment baseFragment = (BaseFragment) msg.getData().getSerializable("activity");
							if (baseFragment != null && baseFragment.getActivity() != null) {
								baseFragment.getActivity().finish();
							}
							floatBallView.show();
						}
					} else {
					    startBindingPhoneFragment();
					}

                    // Retries any game-id binding that failed earlier and was kept in
                    // "bind_game_info".
                    uploadBindGameInfo();
					YdLogger.logDebug("Login success");
				} else {
					if (caller.equals("login")) {
						String errorMsg = getErrorMessage(result, "登陆失败");
						ToastUtils.showLong(appContext, errorMsg);
					}
					// Clears the auto-login flag so a failed attempt is not later counted as an
					// auto-login.
					PrefsUtils.putBoolean("auto_logining", false);
					YdLogger.logDebug("Login failure request caller : "
							+ caller);
				}
			} else if (requestType == 1) {
		
				if (result.isSuccess()) {
					JSONObject reqJson = result.getRequestJson();
					JSONObject reqObj = new JSONObject();
					reqObj.put("userName", reqJson.optString("userName"));
					reqObj.put("passwd", reqJson.optString("passwd"));
					ToastUtils.showLong(appContext, "注册成功");
					// Registration is followed by a login with the same credentials tagged
					// "register"; that login returns here as type 0, where saveAccount stores the
					// password.
					accountApi.login(reqObj.toString(), "register");
					YdLogger.logDebug("register success");
				} else {
					String errorMsg = getErrorMessage(result, "注册失败");
					ToastUtils.showLong(appContext, errorMsg);
					YdLogger.logDebug("register failure");
				}
			} else if (requestType == 2) {
		
				msgType = YDAccount.CALLBACK_TYPE_RETRIEVE;
				if (result.isSuccess()) {
					JSONObject reqJson = result.getRequestJson();
					JSONObject loginReq = new JSONObject();
					// Retrieval requests carry the phone number, which is reused as the login name
					// for the follow-up login.
					loginReq.put("userName", reqJson.getString("tel"));
					loginReq.put("passwd", reqJson.getString("passwd"));
					YdLogger.logDebug("modify password success");
					ToastUtils.showLong(appContext, "密码修改成功");
					accountApi.login(loginReq.toString(), "retrieve");
				} else {
					String errorMsg = getErrorMessage(result, "密码修改失败");
					ToastUtils.showLong(appContext, errorMsg);
					YdLogger.logDebug("modify password failure");
				}
			} else if (requestType == 4) {
		
				msgType = YDAccount.CALLBACK_TYPE_QUICK_REGISTER;
				BaseFragment baseFragment = (BaseFragment) msg.getData().getSerializable("activity");
				// Re-enables the quick-register control whether or not the request succeeded.
				if (baseFragment instanceof LoginFragment) {
					((LoginFragment) baseFragment).enableQuickRegister();
				}
				if (result.isSuccess() && response != null
						&& !response.equals("")) {
					JSONObject json = new JSONObject(response);
					JSONObject loginReq = new JSONObject();
					loginReq.put("userName", json.getString("userName"));
					loginReq.put("passwd", json.getString("passwd"));
					ToastUtils.showLong(appContext, "一键注册成功");
					PrefsUtils.putBoolean("is_quick_register", true);
					// Quick registration returns generated credentials in the response, which are
					// used at once for a login tagged "quickRegist".
					accountApi.login(loginReq.toString(), "quickRegist");
					YdLogger.logDebug("quick register success");
				} else {
					String errorMsg = getErrorMessage(result, "一键注册失败");
					YdLogger.logDebug("MessageType.QUICK_REGIST errorMsg : "
							+ errorMsg);
					ToastUtils.showLong(appContext, errorMsg);
					YdLogger.logDebug("quick register failure");
				}
			} else if (requestType == 6) {
				if (result.isSuccess()) {
                    // Success clears the pending binding; failure below stores the request so
                    // uploadBindGameInfo can send it again after the next login.
                    PrefsUtils.putString("bind_game_info", "");
                    YdLogger.logDebug("Bind Game UserId Success!");
                    return;
				} else {
					getErrorMessage(result, "Bind GameuserId Fail!");
					JSONObject reqJson = result.getRequestJson();
					if (reqJson != null) {
                        PrefsUtils.putString("bind_game_info", reqJson.toString());
					}
					YdLogger.logDebug("Bind Game UserId fail!");
					return;
				}
			} else if (requestType == 7) {
				if (result.isSuccess()) {
				    // Once set, initView stops sending the device activation request.
				    PrefsUtils.putBoolean("is_device_active", true);
				}
				return;
			} else if (requestType == 8) {
				if (result.isSuccess() && response != null && !response.equals("")) {
					JSONArray jsonArray = new JSONArray(response);
					JSONObject jsonObject;
					for (int i = 0; i < jsonArray.length(); i++) {
						jsonObject = jsonArray.getJSONObject(i);
						if (jsonObject != null) {
                            // Each array element overwrites this key, so the last configuration
                            // object is the one kept.
                            PrefsUtils.putString("adv_info", jsonObject.toString());
							JSONArray array = jsonObject.getJSONArray("urlIcons");
							if (array != null) {
								List<String> urls = new ArrayList<String>();
								List<String> fileNames = new ArrayList<String>();
								String shownAdvIds = PrefsUtils.getString("shown_adv_ids", "");
								String shownAdvDate = PrefsUtils.getString("shown_adv_date", "");
								SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
								String currentDate = sdf.format(new Date());

								showAdv = false;
								// On a new calendar day the ad is shown and the list of already
								// shown ids is reset.
								if (!shownAdvDate.equals(currentDate)) {
									showAdv = true;
									shownAdvIds = "";
								}

								int frequency = jsonObject.getInt("frequency");
								for (int j = 0; j < array.length(); j++) {
									JSONObject object = array.getJSONObject(j);
									String url = object.optString("icon");
									String md5 = object.optString("md5");
									urls.add(url);
									fileNames.add(md5);
									// frequency 1 always shows the ad; frequency 2 shows it when
									// any icon md5 is not a substring of the shown-ids string. Any
									// other value relies on the date check alone.
									if (frequency == 1) {
										showAdv = true;
									} else if (frequency == 2 && !shownAdvIds.contains(md5)) {
										showAdv = true;
									}
									YdLogger.logIfEnabled("md5 : " + md5);
								}
								if (array.length() > 0) {
									downloadAdvImages(urls,	fileNames);
								}
							}
						}
					}
				}
				return;
			} else {
				// Unknown request types are reported to the host as login results.
				msgType = YDAccount.CALLBACK_TYPE_LOGIN;
			}
			
			
			// Builds the model from the response fields; an empty response counts as an error even
			// when the request succeeded.
			if (result.isSuccess() && response != null && !response.equals("")) {
				JSONObject json = new JSONObject(response);
				YDAccountModel model = new YDAccountModel();
				String uid = json.optString("uid");
				String userName = json.optString("userName");
				String tel = json.optString("tel");
				String password = json.optString("password");
				model.setAccountName(userName);
				model.setPhoneNumber(tel);
				model.setPassword(password);
				model.setUid(uid);
				loginCallback.onSuccess(msgType, model);
			} else {
				loginCallback.onError(result.getStatusCode(), msgType, result.getErrorMsg());
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Prefs are initialised first, falling back to the caller's context when start() was never
	 * called, because message 7 writes login_status. The ball is removed later, on the main
	 * thread.
	 */
	public static void logout(Activity activity) {
		if (appContext == null) {
			PrefsUtils.init(activity.getApplicationContext());
		} else {
			PrefsUtils.init(appContext);
		}
		handler.sendEmptyMessage(7);
	}
	
	
	public static LoginSDKActivity getInstance() {
		return instance;
	}

	public static YDAccountCallback getLoginCallback() {
		return loginCallback;
	}

	public static int getOrientation() {
	    return orientation;
    }
	
	public static YDAccountSwitchCallback getSwitchCallback() {
		return switchCallback;
	}

	/**
	 * Resends a game-id binding stored after a failed type 6 result; does nothing until initView
	 * has run or when nothing is stored.
	 */
	public static void uploadBindGameInfo() {
        if (!initialized) {
            YdLogger.logDebug("Please init first!");
        } else {
            String gameInfo = PrefsUtils.getString("bind_game_info", "");
            if (gameInfo.equals("")) {
                YdLogger.logDebug("Current Game user info is null!");
            } else {
                accountApi.bindGameUserId(gameInfo);
            }
        }
    }

	/**
	 * Builds a new binding fragment each time rather than reusing the cached field, and points
	 * AccountApi's UI callbacks at it before the swap. commitAllowingStateLoss lets this run from
	 * a network result even after the activity state is saved.
	 */
	public static void startBindingPhoneFragment() {
		FragmentTransaction transaction = instance.getSupportFragmentManager().beginTransaction();
		YdLogger.logIfEnabled("startFragment BindingPhoneFragment");
		BindPhoneFragment bindingPhoneFragment = BindPhoneFragment
				.newInstance(orientation);
		bindingPhoneFragment.setListener(instance);
		bindingPhoneFragment.setHandler(handler);
		instance.currentFragment = bindingPhoneFragment;
		handler.sendEmptyMessage(3);
		accountApi.setUiCallback(instance.currentFragment);
		transaction.replace(ResourceHelper.getId("content"), bindingPhoneFragment).commitAllowingStateLoss();

	}
	
	/**
	 * Same sequence as startBindingPhoneFragment: hide the ball, route API callbacks to the new
	 * fragment, then replace the content view.
	 */
	public static void startAdvFragment() {
		FragmentTransaction transaction = instance.getSupportFragmentManager().beginTransaction();
		YdLogger.logIfEnabled("startFragment BindingPhoneFragment");
		AdvFragment advFragment = AdvFragment
				.newInstance(orientation);
		advFragment.setListener(instance);
		advFragment.setHandler(handler);
		instance.currentFragment = advFragment;
		handler.sendEmptyMessage(3);
		accountApi.setUiCallback(instance.currentFragment);
		transaction.replace(ResourceHelper.getId("content"),advFragment).commitAllowingStateLoss();

	}
	
	/**
	 * True only when the ad configuration asked for an ad and at least one image has been loaded.
	 */
	private static boolean shouldShowAdv() {
		return showAdv && !advBitmaps.isEmpty();
	}
	
	/**
	 * Returns true when the last recorded login date (yyyyMMdd) differs from today, and records
	 * today in the same step, so a second call on the same day returns false. Always false right
	 * after an auto-login.
	 */
	private static boolean isFirstLoginToday() {
		if (!PrefsUtils.getBoolean("auto_logined", false)) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
			String date = sdf.format(new Date(System.currentTimeMillis()));
			String loginDate = PrefsUtils.getString("ydaccount_login_date", "");
			if (loginDate.equals("") || !loginDate.equals(date)) {
				PrefsUtils.putString("ydaccount_login_date", date);
				return true;
			}
		}
		return false;
	}

	@Override
	public void initView() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		instance = this;

		Bundle bundle = getIntent().getExtras();
		// Reads the orientation that start() put into the intent extras.
		orientation = bundle.getInt("orientation");
		YdLogger.logIfEnabled("orientation : " + orientation);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		DisplayUtils.setOrientation(this, orientation);
		setContentView(ResourceHelper.getLayoutId("yd_activity_login"));
		if (orientation == YDAccount.ORIENTATION_LANDSCAPE) {
		    DisplayUtils.setDialogLayout(this, 0.85, 0.65);
        } else if (orientation == YDAccount.ORIENTATION_PORTRAIT) {
		    DisplayUtils.setDialogWidth(this, 0.9);
        } else {
		    DisplayUtils.setFullWidthDialog(this);
        }
		webWindow = FloatWebWindow.getInstance(hostActivity, handler);
		webWindow.setOrientation(orientation);
		floatBallView = FloatBallView.getInstance(appContext, handler);
		accountApi = AccountApi.getInstance(appContext, handler);
		
		initialized = true;

		if (!PrefsUtils.getBoolean("is_device_active", false)) {
			// Device activation is requested until a success is recorded under is_device_active.
			accountApi.deviceActive("{}");
		}
		JSONObject obj = new JSONObject();
		try {
			obj.put("rlIds", "3");
			// Asks for the game config whose answer arrives as request type 8 and drives the ad
			// images and showAdv.
			accountApi.getGameRlConfig(obj.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		showLoginFragment();
	}

	@Override
	public void startFragment(Fragment fragment) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		if (fragment instanceof LoginFragment) {
			YdLogger.logIfEnabled("startFragment LoginFragment");
			if (loginFragment == null) {
				loginFragment = LoginFragment.newInstance(orientation);
				loginFragment.setLoginFragmentListener(this);
				loginFragment.setHandler(handler);
			}
			currentFragment = loginFragment;
			fragment = loginFragment;
		} else if (fragment instanceof RegisterFragment) {
			YdLogger.logIfEnabled("startFragment RegistFragment");
			if (registerFragment == null) {
				registerFragment = RegisterFragment.newInstance(orientation);
				registerFragment.setLoginFragmentListener(this);
				registerFragment.setHandler(handler);
			}
			currentFragment = registerFragment;
			fragment = registerFragment;
		} else if (fragment instanceof RetrievePasswordFragment) {
			YdLogger.logIfEnabled("startFragment RetrieveFragment");
			if (retrieveFragment == null) {
				retrieveFragment = RetrievePasswordFragment.newInstance(orientation);
				retrieveFragment.setOnLoginFragmentListener(this);
				retrieveFragment.setHandler(handler);
			}
			currentFragment = retrieveFragment;
			fragment = retrieveFragment;
		} else if (fragment instanceof BindPhoneFragment) {
			YdLogger.logIfEnabled("startFragment BindingPhoneFragment");
			if (bindingPhoneFragment == null) {
				bindingPhoneFragment = BindPhoneFragment.newInstance(orientation);
				bindingPhoneFragment.setListener(this);
				bindingPhoneFragment.setHandler(handler);
			}
			currentFragment = bindingPhoneFragment;
			fragment = bindingPhoneFragment;
		} else if (fragment instanceof AdvFragment) {
			YdLogger.logIfEnabled("startFragment AdvFragment");
			if (advFragment == null) {
				advFragment = AdvFragment.newInstance(orientation);
				advFragment.setListener(this);
				advFragment.setHandler(handler);
			}
			currentFragment = advFragment;
			fragment = advFragment;
		}
		handler.sendEmptyMessage(3);
		accountApi.setUiCallback(currentFragment);
		transaction.replace(ResourceHelper.getId("content"), fragment).commitAllowingStateLoss();
	}


	@Override
	public void handleBack(boolean finishActivity) {
		if (currentFragment instanceof LoginFragment) {
			finish();
			handler.sendEmptyMessage(2);
		} else if (finishActivity) {
			finish();
			handler.sendEmptyMessage(2);
		} else {
			startFragment(loginFragment);
		}
	}

	@Override
	public void onLoginDismissed() {
	}

	@Override
	public void onBackToLogin() {
		showLoginFragment();
	}

	public void showLoginFragment() {
		// The new instance only selects the login branch of startFragment, which shows the cached
		// loginFragment instead.
		startFragment(LoginFragment.newInstance(orientation));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (loginFragment == null) {
			loginFragment = LoginFragment.newInstance(orientation);
		}
		loginFragment.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		if (currentFragment instanceof LoginFragment) {
			finish();
		} else {
			startFragment(loginFragment);
		}
	}

}
