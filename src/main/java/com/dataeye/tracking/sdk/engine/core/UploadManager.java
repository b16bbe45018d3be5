/*
 * Builds and sends the analytics report: a record carrying app and device fields, an optional
 * online-duration event and the events cached in the local database, posted as binary data over
 * HTTP to a host chosen through HostManager. uploadAsync runs on the database task queue, where
 * uploadPending builds and posts the current report and, only if that succeeds, uploadHistory
 * posts earlier saved reports one at a time. A current report that cannot be sent is saved as
 * history, and a history report is deleted only after its own upload succeeds. The static
 * failureCount shared by upload and handleUploadFailure decides when to switch hosts after
 * repeated failures.
 */
package com.dataeye.tracking.sdk.engine.core;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.text.TextUtils;

import com.dataeye.tracking.model.EventRecord;
import com.dataeye.tracking.model.HistoryRecord;
import com.dataeye.tracking.data.BinaryPayload;
import com.dataeye.tracking.data.DataCodec;
import com.dataeye.tracking.sdk.engine.AppInfo;
import com.dataeye.tracking.sdk.engine.DcSdk;
import com.dataeye.tracking.sdk.device.CampaignInfo;
import com.dataeye.tracking.sdk.device.DeviceIdCollector;
import com.dataeye.tracking.sdk.device.DeviceInfo;
import com.dataeye.tracking.sdk.device.PackageInfo;
import com.dataeye.tracking.sdk.device.SdkUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class UploadManager {

	/**
	 * Every provider's params are merged into the online record by buildOnlineRecord in list
	 * order, so a later provider overwrites an earlier one's key, and any provider can overwrite
	 * trackTime or onlineTime because they are merged after those are set.
	 */
	public static ArrayList<ParamsProvider> dataProviders = new ArrayList<ParamsProvider>();
	/**
	 * Optional; when set, its log is added to each report under the "invokelog" key.
	 */
	public static InvokeLog invokeLog = null;

    /**
     * Counts consecutive failures against the current host; it is reset to 0 only by a successful
     * upload and is read and written only by upload and handleUploadFailure.
     */
    private static int failureCount = 0;

	/**
	 * The online record is added before the cached events, so when both are present it comes first
	 * in events; the whole packet is logged as hex before it is returned.
	 */
	public static HistoryRecord buildReport(Context context, SQLiteDatabase database) {
		HistoryRecord historyPacket = new HistoryRecord();
		fillCommonParams(context, historyPacket);
		addOnlineRecord(historyPacket);
		attachCachedRecords(context, database, historyPacket);
		DcLogger.logMessage("PJ dcsync hexstr： " + DataCodec.toHexString(historyPacket.toBytes()));
		return historyPacket;
	}

	private static void attachCachedRecords(Context context, SQLiteDatabase database, HistoryRecord historyPacket) {
		// The shared pendingIds list is cleared before the query and again after the delete, so
		// the delete acts only on ids gathered in between; the cached rows are removed here,
		// before any upload, and if sending fails doUpload keeps them by saving the whole packet
		// as history.
		EventLogStore.clearIds();
		ArrayList<EventRecord> cachedEvents = EventLogStore.getInstance().queryAgendaLogs(context, database);
		if (cachedEvents != null && cachedEvents.size() > 0) {
			if (historyPacket.events == null) {
				historyPacket.events = new ArrayList<EventRecord>();
			}
			historyPacket.events.addAll(cachedEvents);
			// Clearing the returned list is safe because addAll has already copied its elements
			// into the packet's events.
			cachedEvents.clear();
		}
		EventLogStore.getInstance().deleteAgenda(context, database, EventLogStore.pendingIds);
		EventLogStore.clearIds();
	}

	private static void fillCommonParams(Context context, HistoryRecord historyPacket) {
		historyPacket.appId = AppInfo.getAppId(context);
		historyPacket.channel = AppInfo.getChannel(context);
		historyPacket.appVersion = AppInfo.getAppVersion(context);
		historyPacket.sdkVersion = AppInfo.getSdkVersion();
		historyPacket.uid = UidManager.getUid();
		
		// A new map is created on each call, so no key from an earlier report carries over.
		historyPacket.extras = new HashMap<String, String>();
		
		// When DcSdk.disableDeviceIds is set, the mac, IMEI, IMSI and operator keys are all left
		// out; the fields below are sent either way.
		if(!DcSdk.disableDeviceIds){
		
			historyPacket.extras.put("mac", DeviceInfo.getMacAddress(context));
			
			List<String> imeiList = DeviceIdCollector.getImeiList(context);
			String imei1 = imeiList != null && imeiList.size() > 0 ? imeiList.get(0) : "";
			// The second IMEI is taken only when the list holds exactly two entries; for a list of
			// three it stays "" and is not sent, and empty values are never put into the map.
			String imei2 = imeiList != null && imeiList.size() == 2 ? imeiList.get(1) : "";
			if (!TextUtils.isEmpty(imei1)) {
				historyPacket.extras.put("imei1", imei1);
			}
			if (!TextUtils.isEmpty(imei2)) {
				historyPacket.extras.put("imei2", imei2);
			}
			List<String> imsiList = DeviceIdCollector.getImsiList(context);
			String imsi1 = imsiList != null && imsiList.size() > 0 ? imsiList.get(0) : "";
			// Same rule as for IMEI: the second IMSI is read only when the list has exactly two
			// entries.
			String imsi2 = imsiList != null && imsiList.size() == 2 ? imsiList.get(1) : "";
			if (!TextUtils.isEmpty(imsi1)) {
				historyPacket.extras.put("imsi1", imsi1);
			}
			if (!TextUtils.isEmpty(imsi2)) {
				historyPacket.extras.put("imsi2", imsi2);
			}
			
			historyPacket.extras.put("operISO", DeviceIdCollector.getSimOperator(context));
			historyPacket.extras.put("oper", DeviceIdCollector.getNetworkOperatorName(context));
			
		}
		
		if (invokeLog != null) {
			historyPacket.extras.put("invokelog", invokeLog.getLog());
		}
		// The + "" concatenation turns each value into a string, so a null result becomes the text
		// "null" instead of a missing key.
		historyPacket.extras.put("sessionTime", DcSdk.getSessionTime() + "");
		historyPacket.extras.put("tz", DeviceInfo.getTimeZone() + "");
		historyPacket.extras.put("pkg", PackageInfo.getPackageName(context) + "");
		historyPacket.extras.put("appId", AppInfo.getAppId(context) + "");
		historyPacket.extras.put("sign", PackageInfo.getSignature(context));
		
		// 仅在上报间隔不是默认的60秒时上报
		if (DcSdk.uploadIntervalMs != 60000L) {
			// For example, an interval of 30000 ms adds uploadInterval "30000", while 60000 ms
			// adds nothing.
			historyPacket.extras.put("uploadInterval", DcSdk.uploadIntervalMs + "");
		}
		
		if (AppInfo.locationConfig != null && !TextUtils.isEmpty(AppInfo.locationConfig.latitude)
				&& !TextUtils.isEmpty(AppInfo.locationConfig.longitude)) {
			historyPacket.extras.put("lat", "");// 纬度
			historyPacket.extras.put("lon", "");// 经度
		}
		historyPacket.extras.put("net", DeviceInfo.getNetworkType(context) + "");
		historyPacket.extras.put("brand", DeviceInfo.getBrand() + "");
		historyPacket.extras.put("model", DeviceInfo.getModel() + "");
		historyPacket.extras.put("screen", DeviceInfo.getScreenSize(context) + "");
		historyPacket.extras.put("lang", DeviceInfo.getLanguage(context) + "");
		
		historyPacket.extras.put("adrId", DeviceInfo.getAndroidId(context) + "");
		historyPacket.extras.put("os", DeviceInfo.getOsVersion() + "");
		historyPacket.extras.put("manu", DeviceInfo.getManufacturer() + "");
		historyPacket.extras.put("cpu", DeviceInfo.getCpuInfo() + "");
		historyPacket.extras.put("root", DeviceInfo.isRooted() + "");

		historyPacket.extras.put("sdkVer", AppInfo.getSdkVersion() + "");
		if (!TextUtils.isEmpty(AppInfo.advertisingId)) {
			historyPacket.extras.put("AdvertisingID",AppInfo.advertisingId);
		}
		// The key is spelled "compaignId" in the payload; the server reads it under that exact
		// spelling.
		historyPacket.extras.put("compaignId", CampaignInfo.getCampaignId(context));
	}

	private static void addOnlineRecord(HistoryRecord historyPacket) {
		// An online record is added only when online tracking is enabled and a track time has been
		// recorded; otherwise the reason is only logged and events is left as it was.
		if (!DcSdk.trackOnlineEnabled) {
			DcLogger.logMessage("not track online , need invoke DCAgent.trackOnline");
		} else if (0 == DcSdk.lastTrackOnlineTime) {
			DcLogger.logMessage("not track online , lastTrackOnlineTime = 0");
		} else {
			if (historyPacket.events == null) {
				historyPacket.events = new ArrayList<EventRecord>();
			}
			EventRecord onlineRecord = buildOnlineRecord();
			DcLogger.logMessage("online:" + onlineRecord.params.toString());
			historyPacket.events.add(onlineRecord);
		}
	}

	public static EventRecord buildOnlineRecord() {
		// Converts the millisecond timestamp to seconds; onlineTime counts both ends inclusively,
		// so lastTrackOnlineTime 1000500 ms gives trackTime 1000, and if the current time is 1059
		// s then onlineTime is 1059 - 1000 + 1 = 60.
		int trackTime = (int) (DcSdk.lastTrackOnlineTime / 1000);
		int onlineTime = SdkUtils.currentTimeSeconds() - trackTime + 1;

		EventRecord rec = new EventRecord();
		rec.eventId = "_DESelf_Online";
		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("trackTime", "" + trackTime);
		paramsMap.put("onlineTime", "" + onlineTime);

		if (dataProviders != null && dataProviders.size() != 0) {
			for (int i = 0; i < dataProviders.size(); i++) {
				ParamsProvider dataProvider = dataProviders.get(i);
				paramsMap.putAll(dataProvider.getParams());
			}
		}
		rec.params = paramsMap;
		// The start and end times are read with two separate calls, so they can differ by one
		// second when a second boundary falls between them.
		rec.startTime = SdkUtils.currentTimeSeconds();
		rec.endTime = SdkUtils.currentTimeSeconds();

		return rec;
	}



	/**
	 * Returns the response body only for HTTP 200 and returns "" for any other status;
	 * IOExceptions reach the caller, and the finally block shuts down the connection manager on
	 * every path so each call releases its own client.
	 */
	public static String postData(String uploadUrl, BinaryPayload payload) throws IOException {
		String responseText = "";

		DefaultHttpClient client = null;
		try {
			HttpParams httpParams = new BasicHttpParams();
			
			int timeoutConnection = 10000;// 连接超时
			HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);
			int timeoutSocket = 10000;// 请求超时
			HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);

			// 设置HTTP Header信息
			String ua = HttpProtocolParams.getUserAgent(httpParams);
			// UA标识 X-Tracking/on/off
			HttpProtocolParams.setUserAgent(httpParams, (ua == null ? "" : ua + " ") + "X-Tracking/" + (DcSdk.xTrackingEnabled ? "on" : "off"));

			// A proxy is set only when proxying is enabled and the active network's APN matches a
			// known prefix; in every other case the client connects directly.
			if (DcSdk.proxyEnabled) {
				Context context = DcSdk.getContext();
				String extraInfo = getNetworkExtraInfo(context);
				HttpHost proxy = getProxyHost(extraInfo);
				if (proxy != null) {
					httpParams.setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
				}
			}

			client = new DefaultHttpClient(httpParams);
			// The retry handler below allows at most three executions of the POST when an
			// IOException occurs.
			client.setHttpRequestRetryHandler(retryHandler); // 设置retryHandler
			HttpPost httpPost = new HttpPost(uploadUrl);
			httpPost.setHeader("Content-Type", "acme-binary-data");

			// 增加X-Tracking HTTP Header信息
			httpPost.setHeader("X-Tracking", DcSdk.xTrackingEnabled ? "on" : "off");

			ByteArrayEntity requestEntity = new ByteArrayEntity(payload.toBytes());
			HttpResponse response = null;

			httpPost.setEntity(requestEntity);
			response = client.execute(httpPost);

			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				DcLogger.logMessage("response.getEntity():" + response.getEntity().getContentLength());
				responseText = EntityUtils.toString(response.getEntity(), "UTF-8");
				DcLogger.logMessage("responseStr:" + responseText);
			}
		} catch (IOException e) {
			throw e;
		} finally {
			if (null != client && client.getConnectionManager() != null) {
				client.getConnectionManager().shutdown();
			}
		}
		return responseText;
	}

	// HTTP链接异常重试
	static HttpRequestRetryHandler retryHandler = new HttpRequestRetryHandler() {

		// Apache HttpClient counts executions from 1, so counts 1 and 2 return true and the
		// request is retried twice before the third failure is given up.
		@Override
		public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
			if (executionCount < 3) {
				return true;
			}
			return false;
		}
	};

	/**
	 * The host replaces the %1$s placeholder in the format; an empty or null host falls back to
	 * the fixed default host.
	 */
	public static String buildUploadUrl(String uploadUrlFormat, String host) {
		String uploadUrl;
        if (!TextUtils.isEmpty(host)) {
            uploadUrl = String.format(uploadUrlFormat, host);
        } else {
            uploadUrl = String.format(uploadUrlFormat, "collector.example");
        }
		return uploadUrl;
	}

	// 根据APN名称选择运营商WAP代理
	private static HttpHost getProxyHost(String extraInfo) {
		// Matching is on lower-cased prefixes of the APN extra info; the first two branches give
		// the same proxy, and an unmatched or empty value returns null, meaning no proxy.
		HttpHost proxy = null;
		if (!TextUtils.isEmpty(extraInfo)) {
			extraInfo = extraInfo.toLowerCase();
			if (extraInfo.startsWith("uniwap") || extraInfo.startsWith("3gwap")) {
				proxy = new HttpHost("10.0.0.172", 80);
			} else if (extraInfo.startsWith("cmwap")) {
				proxy = new HttpHost("10.0.0.172", 80);
			} else if (extraInfo.startsWith("ctwap")) {
				proxy = new HttpHost("10.0.0.200", 80);
			}
		}
		return proxy;
	}

	private static String getNetworkExtraInfo(Context context) {
		// Returns "" when there is no active network or it is unavailable; getExtraInfo can itself
		// return null, and getProxyHost treats that the same as empty.
		String ret = "";
		try {
			// connectivity是ConnectivityManager类的对象
			ConnectivityManager connectivity = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = connectivity.getActiveNetworkInfo();
			if (info == null) {
			} else {
				if (info.isAvailable()) {
					ret = info.getExtraInfo();
				}
			}
		} catch (Exception e) {
			DcLogger.logException("invoke DCUtils.getNetworkState error, reason:" + e.getMessage(), e);
		}
		return ret;
	}

	/**
	 * A null context or no active network counts as unavailable.
	 */
	public static boolean isNetworkAvailable(Context context) {
		if (context != null) {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			if (info != null) {
				return info.isAvailable();
			}
		}
		return false;
	}

    // 上报数据，失败时保存为历史数据
	private static boolean doUpload(Context context, HistoryRecord historyPacket, SQLiteDatabase database,String uploadHost) {

        // Every failure path (no network, a false result or an exception) saves the packet as
        // history, whose cached events were already deleted while the report was built, so the
        // events are kept only in history form.
        boolean sync = false;
		if (!UploadManager.isNetworkAvailable(context)) {
			DcLogger.logMessage("Invoke CacheFactory.doUpload terminate, reason: network not connected ");
            EventLogStore.getInstance().saveHistory(context, database, historyPacket);
        } else {
            boolean isWifiConnected = UploadManager.isWifiConnected(context);
            boolean ok = false;
            try {
                ok = UploadManager.upload(context, uploadHost, historyPacket);
                if (ok) {
                    // elapsedRealtime is time since boot, so lastUploadTime does not move with
                    // wall-clock changes.
                    DcSdk.lastUploadTime = SystemClock.elapsedRealtime();
                    sync = true;
                }else{
                    EventLogStore.getInstance().saveHistory(context, database, historyPacket);
                }
            } catch (Throwable e) {
                DcLogger.logException("Invoke CacheFactory.doUpload error, reason:" + e.getMessage(), e);
                EventLogStore.getInstance().saveHistory(context, database, historyPacket);
            }

		}
        return sync;
	}

    /**
     * Unlike doUpload, nothing is saved on failure, because the packet already exists as a history
     * row and uploadHistory deletes that row only when this returns true.
     */
    private static boolean doUploadHistory(Context context, HistoryRecord historyPacket, String uploadHost) {
        boolean sync = false;
        if (!UploadManager.isNetworkAvailable(context)) {
            DcLogger.logMessage("Invoke CacheFactory.doUploadHistory terminate, reason: network not connected ");
        } else {
            boolean isWifiConnected = UploadManager.isWifiConnected(context);
            boolean ok = false;
            try {
                ok = UploadManager.upload(context, uploadHost, historyPacket);
                if (ok) {
                    DcSdk.lastUploadTime = SystemClock.elapsedRealtime();
                    sync = true;
                }
            } catch (Throwable e) {
                DcLogger.logException("Invoke CacheFactory.doUploadHistory error, reason:" + e.getMessage(), e);
            }
        }
        return sync;
    }

	public static boolean upload(Context context, String uploadHost,BinaryPayload payload) {
		boolean uploadSuccess = false;

        // currentHost is the host stored before this upload; comparing it with uploadHost decides
        // both whether to save the host on success and how handleUploadFailure reacts.
        String uploadUrl = buildUploadUrl(UploadManager.uploadUrlFormat,uploadHost);
        String currentHost=  HostManager.initCurrentHost(context);
		try {
			String responseStr = postData(uploadUrl, payload);
			// An empty response (a non-200 status) returns false without touching failureCount or
			// the host.
			if (!TextUtils.isEmpty(responseStr)) {
				String expected = "{\"code\":0}";
				// Success requires the body to equal {"code":0} exactly; any other text, even with
				// different spacing, is treated as a failure.
				if (!expected.equals(responseStr)) {
                    handleUploadFailure(uploadHost, currentHost);
				} else {
					if (!currentHost.equals(uploadHost)) {
						// 更新本地地址，保证跟服务端地址一致
						HostManager.saveCurrentHost(uploadHost);
					}

					// 本次上传成功，将失败的次数重新设置为0
                    failureCount = 0;
					uploadSuccess = true;
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
            handleUploadFailure(uploadHost, currentHost);
		}

		return uploadSuccess;
	}

    /**
     * When the failed host differs from the stored one, the host is switched at once; otherwise
     * failureCount climbs, and from the fourth consecutive failure on, every further failure
     * switches again until a success resets the count.
     */
    private static void handleUploadFailure(String uploadHost, String currentHost) {
        // 本次上传地址与当前地址不同，则切换地址
        if (!currentHost.equals(uploadHost)) {
           HostManager.switchHost();
        } else {
            // 当前地址连续失败达到4次，则切换到其他地址
            failureCount++;
            if (failureCount >= 4) {
                HostManager.switchHost();
            }
        }
    }

	/**
	 * True only for an active network that is both connected and of Wi-Fi type.
	 */
	public static boolean isWifiConnected(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		if (networkInfo != null) {
			return networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;

		}
		return false;
	}

	public static void uploadAsync(final Context context) {
		DcLogger.logMessage("Invoke CacheFactory.uploadAsync start [A]");
		try {
			// The work runs inside a DbTaskQueue callback that supplies the database; history is
			// sent only if the current report went through, and exceptions thrown while queuing
			// are only logged.
			DbTaskQueue.postCallback(new DbTaskQueue.ResultCallback<Object>() {
				@Override
				public void onResult(Object result, SQLiteDatabase database) {
					//先上传当前数据
					if (uploadPending(context, database)) {
						//上传成功，再上传其他
						uploadHistory(context, database);
					}
				}
			});
		} catch (Throwable e) {
			DcLogger.logException("Acme SDK upload data error(A) , reason" + e.getMessage(), e);
		}
	}

	public static void uploadHistoryDataWhenNetworkChange(final Context context) {
		DcLogger.logMessage("Invoke CacheFactory.uploadHistoryDataWhenNetworkChange start [N]");
        SQLiteDatabase database = null;
		try {
            // Unlike uploadAsync, this path opens its own database and sends only stored history,
            // not a new report.
            database = EventLogStore.getDbHelper().openDatabase();
            uploadHistory(context, database);
            EventLogStore.getDbHelper().closeDatabase(database);
		} catch (Throwable e) {
			DcLogger.logException("Acme SDK upload data error(N) , reason" + e.getMessage(), e);
        } finally {
            try {
                if (database != null) {
                    EventLogStore.getDbHelper().closeDatabase(database);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
	}

	private static boolean uploadPending(Context context, SQLiteDatabase database) {
		boolean ret = false;
		try {
            // The host is read again on each upload, so a switch made by handleUploadFailure
            // applies to the next attempt.
            String uploadHost = HostManager.initCurrentHost(context);
			ret = doUpload(context, UploadManager.buildReport(context, database), database, uploadHost);
			if (ret) {
				DcLogger.logInfo("Acme SDK upload data success!(A)");
			} else {
				DcLogger.logInfo("Acme SDK upload data fail!(A)");
			}
		} catch (Throwable e) {
			DcLogger.logException("Acme SDK upload data error(A) , reason:" + e.getMessage(), e);
		}
		return ret;
	}

	private static boolean uploadHistory(Context context, SQLiteDatabase database) {
		// History reports are sent in the map's iteration order, and each one is deleted by its
		// key right after its own upload succeeds.
		HashMap<Integer, HistoryRecord> map = EventLogStore.getInstance().queryHistoryLogs(context, database);
		if (map.size() == 0) {
			return false;
		}
		Set<Entry<Integer, HistoryRecord>> set = map.entrySet();
		for (Entry<Integer, HistoryRecord> e : set) {
			Integer fileId = e.getKey();
			HistoryRecord historyPacket = e.getValue();
            String uploadHost = HostManager.initCurrentHost(context);
			boolean ret = doUploadHistory(context, historyPacket, uploadHost);
            if (ret) {
                EventLogStore.getInstance().deleteHistory(context, database, fileId);
                DcLogger.logInfo("Acme SDK upload data success!(H)");
            } else {
                DcLogger.logInfo("Acme SDK upload data fail!(H)");
                // The first failure stops the loop, so the remaining history stays stored for the
                // next call.
                return false;
            }
        }
        return false;
    }

	/**
	 * Read by upload on each call, so changing this public field alters the endpoint for later
	 * uploads.
	 */
	public static String uploadUrlFormat = "https://%1$s/tracking/async";

}
