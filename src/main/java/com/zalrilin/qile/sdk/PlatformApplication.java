/*
 * At application start, copies seven values read through getParam into public static fields so
 * that other classes, such as PlatformSDK, can read them later. An empty function name falls back
 * to "bravitor".
 */
package com.zalrilin.qile.sdk;

import com.zalrilin.qile.CrashApplication;
import com.zalrilin.qile.util.IsEmpty;

public class PlatformApplication extends CrashApplication {
	private static final String TAG = "PlatformApplication";
	public static String app_tracking_appId;
	public static String app_tracking_channelId;
	public static String app_id;
	public static String app_openKey;
	public static String app_productNo;
	public static String app_functionName;
	public static String app_server_ip;



	@Override
	public void onCreate() {
		super.onCreate();
		app_tracking_appId = getParam("app_tracking_appId");
		app_tracking_channelId = getParam("app_tracking_channelId");
		app_id = getParam("app_id");
		app_openKey = getParam("app_openKey");
		app_productNo = getParam("app_productNo");
		app_functionName = getParam("app_functionName");
		app_server_ip = getParam("app_server_ip");
		if(IsEmpty.isEmpty(app_functionName)){
			app_functionName= "bravitor";
		}
	}
}
