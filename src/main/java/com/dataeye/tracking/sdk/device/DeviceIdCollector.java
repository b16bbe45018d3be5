/*
 * Gathers the device's hardware ids and subscriber ids by trying several telephony lookups in
 * turn. It first asks the standard service and the alternate service names, then makes reflective
 * calls for dual-SIM variants that each probe the slot indexes for SIM 1 and SIM 2. getImeiList
 * and getImsiList run the same sequence of sources, passing type 0 for device ids and 1 for
 * subscriber ids, and merge every candidate into HashMap keys to drop duplicates. Each source
 * catches its own failures and yields null or an empty list, so one absent hidden API does not
 * stop the rest.
 */
package com.dataeye.tracking.sdk.device;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.dataeye.tracking.sdk.engine.core.DcLogger;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DeviceIdCollector {
	/**
	 * System-service names tried one by one by both list methods; "SpreadDoubleSim" is not looked
	 * up directly but resolved to another name by TelephonyManagerFactory.
	 */
	private static String[] telephonyServiceNames = new String[]{"phone", "phone1", "phone2", "SpreadDoubleSim"};

	/**
	 * Returns null when given an Activity that ActivityStateChecker reports as not ready, or when
	 * no source yields a valid id. When more than one distinct id is found and at least one is 15
	 * characters long, only the 15-character ids are returned; e.g. "123456789012345" and
	 * "12345678901234" give just the first. With a single distinct id it is returned whatever its
	 * length. Order follows HashMap iteration, so it is not stable between runs.
	 */
	public static List<String> getImeiList(Context context) {
		if (context instanceof Activity && !ActivityStateChecker.isActivityReady((Activity) context)) {
			return null;
		}
		List<String> imeiList = new ArrayList<String>();
		Map<String, String> distinctImeiMap = new HashMap<String, String>();
		List<String> shortImeiList = new ArrayList<String>();
		List<String> longImeiList = new ArrayList<String>();
		// An exception from any service aborts the remaining names in this loop, but the
		// reflective sources below still run.
		try {
			for (String name : telephonyServiceNames) {
				TelephonyManager tm = TelephonyManagerFactory.createTelephonyManager(context, name);
				if (tm != null) {
					String curImei = tm.getDeviceId();
					if (curImei != null && isValidImei(curImei.trim())) {
						// Validity is checked on the trimmed value, but the string is stored as
						// the service returned it.
						imeiList.add(curImei);
					}
				}
			}
		} catch (Exception ex) {
			DcLogger.logInfo("Get Imeis exception!");
		}
		// Each helper returns null or an empty list when its API is absent, and these guards skip
		// both cases.
		List<String> msimDeviceIds = getMsimDeviceIds(context, 0);
		if (msimDeviceIds != null && msimDeviceIds.size() > 0) {
			imeiList.addAll(msimDeviceIds);
		}
		msimDeviceIds = getMtkDeviceIds(context, 0);
		if (msimDeviceIds != null && msimDeviceIds.size() > 0) {
			imeiList.addAll(msimDeviceIds);
		}
		msimDeviceIds = getGeminiDeviceIds(context, 0);
		if (msimDeviceIds != null && msimDeviceIds.size() > 0) {
			imeiList.addAll(msimDeviceIds);
		}
		msimDeviceIds = getDualSimDeviceIds(context, 0);
		if (msimDeviceIds != null && msimDeviceIds.size() > 0) {
			imeiList.addAll(msimDeviceIds);
		}
		// Using every id as a map key collapses duplicates that several sources report for the
		// same slot.
		if (imeiList != null && imeiList.size() > 0) {
			for (String imei : imeiList) {
				distinctImeiMap.put(imei, "");
			}
		}
		// With several distinct ids, 15-character ones are preferred
		if (distinctImeiMap.size() > 1) {
			for (String key : distinctImeiMap.keySet()) {
				if (key.length() == 15) {
					longImeiList.add(key);
				} else {
					shortImeiList.add(key);
				}
			}
		} else {
			// With zero or one distinct id there is nothing to prefer, so the length split is
			// skipped.
			for (String key : distinctImeiMap.keySet()) {
				shortImeiList.add(key);
			}
		}
		if (longImeiList.size() > 0) {
			return longImeiList;
		} else if (shortImeiList.size() > 0) {
			return shortImeiList;
		} else {
			return null;
		}
	}

	/**
	 * Reads the slot indexes from PhoneConstants.SIM_ID_1 and SIM_ID_2, then calls the hidden
	 * getDeviceId(int) (type 0) or getSubscriberId(int) (type 1) on the default manager for both
	 * slots. Returns null if the phone service or PhoneConstants is missing or any call throws,
	 * including trimming a null result. Otherwise it returns the zero to two values that pass
	 * isValidImei. Any other type leaves both results empty, giving an empty list.
	 */
	private static List<String> getDualSimDeviceIds(Context context, int type) {
		List<String> imeiList = null;
		try {
			TelephonyManager mTelephonyManager = getPhoneManager(context);
			if (mTelephonyManager == null) {
				return null;
			}

			Class<?> phoneClass = Class.forName("com.android.internal.telephony.PhoneConstants");

			int SIM_ID_1 = 0;
			int SIM_ID_2 = 1;
			try {
				Field fields1 = phoneClass.getField("SIM_ID_1");
				fields1.setAccessible(true);
				SIM_ID_1 = (Integer) fields1.get(null);

				Field fields2 = phoneClass.getField("SIM_ID_2");
				fields2.setAccessible(true);
				SIM_ID_2 = (Integer) fields2.get(null);
			} catch (Exception e) {
				SIM_ID_1 = 0;
				SIM_ID_2 = 1;
			}

			String result1 = "";
			String result2 = "";
			if (type == 0) {
				Method getFirst = TelephonyManager.class.getDeclaredMethod("getDeviceId", int.class);
				result1 = ((String) getFirst.invoke(mTelephonyManager, SIM_ID_1)).trim();
				result2 = ((String) getFirst.invoke(mTelephonyManager, SIM_ID_2)).trim();
			} else if (type == 1) {
				Method getFirst = TelephonyManager.class.getDeclaredMethod("getSubscriberId", int.class);
				result1 = ((String) getFirst.invoke(mTelephonyManager, SIM_ID_1)).trim();
				result2 = ((String) getFirst.invoke(mTelephonyManager, SIM_ID_2)).trim();
			}
			imeiList = new ArrayList<String>();
			if (isValidImei(result1)) {
				imeiList.add(result1);
			}
			if (isValidImei(result2)) {
				imeiList.add(result2);
			}

		} catch (Exception e) {
			DcLogger.logMessage("get imei list fail on Android Double Simcard!");
		}
		return imeiList;
	}

	/**
	 * Uses the same two-slot pattern against the "phone_msim" service through MSimTelephonyManager
	 * methods, with fixed slot indexes 0 and 1. Returns null when the class or service is missing
	 * or a call fails.
	 */
	public static List<String> getMsimDeviceIds(Context context, int type) {
		List<String> imeiList = null;
		try {
			Class<?> msimClass = Class.forName("android.telephony.MSimTelephonyManager");
			Object tm = context.getSystemService("phone_msim");
			if (tm == null) {
				return null;
			}
			int m1 = 0;
			int m2 = 1;

			String result1 = "";
			String result2 = "";

			if (type == 0) {
				Method getFirst = msimClass.getMethod("getDeviceId", int.class);

				result1 = ((String) getFirst.invoke(tm, m1)).trim();
				result2 = ((String) getFirst.invoke(tm, m2)).trim();
			} else if (type == 1) {
				Method getFirst = msimClass.getMethod("getSubscriberId", int.class);

				result1 = ((String) getFirst.invoke(tm, m1)).trim();
				result2 = ((String) getFirst.invoke(tm, m2)).trim();
			}
			imeiList = new ArrayList<String>();
			if (isValidImei(result1)) {
				imeiList.add(result1);
			}
			if (isValidImei(result2)) {
				imeiList.add(result2);
			}
		} catch (Exception e) {
			DcLogger.logMessage("get imei list fail on Qualcomm Double Simcard!");
		}
		return imeiList;
	}

	/**
	 * Uses the Phone.GEMINI_SIM_1 and GEMINI_SIM_2 slot indexes (default 0 and 1) with the hidden
	 * getDeviceIdGemini(int) or getSubscriberIdGemini(int). A type other than 0 or 1 leaves
	 * methodName empty, so the method lookup throws and null is returned.
	 */
	private static List<String> getMtkDeviceIds(Context context, int type) {
		List<String> imeiList = null;
		try {
			TelephonyManager mTelephonyManager = getPhoneManager(context);
			if (mTelephonyManager == null) {
				return null;
			}

			Class<?> phoneClass = Class.forName("com.android.internal.telephony.Phone");

			int GEMINI_SIM_1 = 0;
			int GEMINI_SIM_2 = 1;
			try {
				Field fields1 = phoneClass.getField("GEMINI_SIM_1");
				fields1.setAccessible(true);
				GEMINI_SIM_1 = (Integer) fields1.get(null);

				Field fields2 = phoneClass.getField("GEMINI_SIM_2");
				fields2.setAccessible(true);
				GEMINI_SIM_2 = (Integer) fields2.get(null);
			} catch (Exception e) {
				GEMINI_SIM_1 = 0;
				GEMINI_SIM_2 = 1;
			}

			String result1 = "";
			String result2 = "";

			String methodName = "";
			if (type == 0) {
				methodName = "getDeviceIdGemini";
			} else if (type == 1) {
				methodName = "getSubscriberIdGemini";
			}
			Method getFirst = TelephonyManager.class.getDeclaredMethod(methodName, int.class);
			result1 = ((String) getFirst.invoke(mTelephonyManager, GEMINI_SIM_1)).trim();
			result2 = ((String) getFirst.invoke(mTelephonyManager, GEMINI_SIM_2)).trim();

			imeiList = new ArrayList<String>();
			if (isValidImei(result1)) {
				imeiList.add(result1);
			}
			if (isValidImei(result2)) {
				imeiList.add(result2);
			}

		} catch (Exception e) {
			DcLogger.logMessage("get imei list fail on mtk!");
		}
		return imeiList;
	}

	/**
	 * Obtains a separate TelephonyManager per slot through the hidden getDefault(int), then reads
	 * the public getDeviceId or getSubscriberId on each. Slot indexes come from the same Phone
	 * fields as in getMtkDeviceIds.
	 */
	private static List<String> getGeminiDeviceIds(Context context, int type) {
		List<String> imeiList = null;
		try {
			TelephonyManager mTelephonyManager = getPhoneManager(context);
			if (mTelephonyManager == null) {
				return null;
			}
			Class<?> phoneClass = Class.forName("com.android.internal.telephony.Phone");
			int GEMINI_SIM_1 = 0;
			int GEMINI_SIM_2 = 1;
			try {
				Field fields1 = phoneClass.getField("GEMINI_SIM_1");
				fields1.setAccessible(true);
				GEMINI_SIM_1 = (Integer) fields1.get(null);

				Field fields2 = phoneClass.getField("GEMINI_SIM_2");
				fields2.setAccessible(true);
				GEMINI_SIM_2 = (Integer) fields2.get(null);
			} catch (Exception e) {
				GEMINI_SIM_1 = 0;
				GEMINI_SIM_2 = 1;
			}

			String result1 = "";
			String result2 = "";

			// The receiver passed to invoke is ignored if getDefault is static, as reflection
			// requires no instance for static methods.
			Method getDefault = TelephonyManager.class.getMethod("getDefault", int.class);
			TelephonyManager tm1 = (TelephonyManager) getDefault.invoke(mTelephonyManager, GEMINI_SIM_1);
			TelephonyManager tm2 = (TelephonyManager) getDefault.invoke(mTelephonyManager, GEMINI_SIM_2);

			if (type == 0) {
				result1 = tm1.getDeviceId().trim();
				result2 = tm2.getDeviceId().trim();
			} else if (type == 1) {
				result1 = tm1.getSubscriberId().trim();
				result2 = tm2.getSubscriberId().trim();
			}
			imeiList = new ArrayList<String>();
			if (isValidImei(result1)) {
				imeiList.add(result1);
			}
			if (isValidImei(result2)) {
				imeiList.add(result2);
			}
		} catch (Exception e) {
			DcLogger.logMessage("get imei list fail on mtk!");
		}
		return imeiList;
	}

	/**
	 * Returns "" when the phone service is unavailable; otherwise returns whatever the manager
	 * reports.
	 */
	public static String getSimOperator(Context context) {
		TelephonyManager manager = getPhoneManager(context);
		if (manager == null) {
			return "";
		}
		return manager.getSimOperator();
	}

	/**
	 * Uses the same "" fallback as getSimOperator.
	 */
	public static String getNetworkOperatorName(Context context) {
		TelephonyManager manager = getPhoneManager(context);
		if (manager == null) {
			return "";
		}
		return manager.getNetworkOperatorName();
	}

	/**
	 * Unlike getImeiList, this method accepts non-digit ids, because isValidDeviceId skips the
	 * digit check, and it prefers no length. It returns an empty list rather than null when
	 * nothing is found, but still returns null for an Activity that is not ready.
	 */
	public static List<String> getImsiList(Context context) {
		if (context instanceof Activity && !ActivityStateChecker.isActivityReady((Activity) context)) {
			return null;
		}
		List<String> imsiList = new ArrayList<String>();
		Map<String, String> distinctImsiMap = new HashMap<String, String>();
		List<String> imsis = new ArrayList<String>();
		// Exceptions in this loop are swallowed without logging and skip the remaining service
		// names.
		try {
			for (String name : telephonyServiceNames) {
				TelephonyManager tm = TelephonyManagerFactory.createTelephonyManager(context, name);
				if (tm != null) {
					String curImsi = tm.getSubscriberId();
					if (curImsi != null && isValidDeviceId(curImsi.trim())) {
						imsis.add(curImsi);
					}
				}
			}
		} catch (Exception ex) {
		}
		List<String> msimDeviceIds = getMsimDeviceIds(context, 1);
		if (msimDeviceIds != null && msimDeviceIds.size() > 0) {
			imsis.addAll(msimDeviceIds);
		}

		msimDeviceIds = getMtkDeviceIds(context, 1);
		if (msimDeviceIds != null && msimDeviceIds.size() > 0) {
			imsis.addAll(msimDeviceIds);
		}

		msimDeviceIds = getGeminiDeviceIds(context, 1);
		if (msimDeviceIds != null && msimDeviceIds.size() > 0) {
			imsis.addAll(msimDeviceIds);
		}

		msimDeviceIds = getDualSimDeviceIds(context, 1);
		if (msimDeviceIds != null && msimDeviceIds.size() > 0) {
			imsis.addAll(msimDeviceIds);
		}

		// Re-applies isValidDeviceId to every candidate while collapsing duplicates into the map
		// keys.
		for (String imsi : imsis) {
			if (imsi != null && isValidDeviceId(imsi.trim())) {
				distinctImsiMap.put(imsi, "");
			}
		}
		for (String key : distinctImsiMap.keySet()) {
			imsiList.add(key);
		}

		return imsiList;
	}

	/**
	 * Returns true when every character equals the first, so "0000000000000" counts as repeated.
	 * An empty string also returns true, and null returns false.
	 */
	private static boolean isRepeatedChars(String str) {
		boolean isOk = true;
		if (str != null) {
			char firstChar = '0';
			if (str.length() > 0) {
				firstChar = str.charAt(0);
			}
			for (int i = 0; i < str.length(); ++i) {
				if (firstChar != str.charAt(i)) {
					isOk = false;
					break;
				}
			}
		} else {
			isOk = false;
		}

		return isOk;
	}

	/**
	 * Returns the manager for the standard "phone" service, or null if the context is null or the
	 * service is not a TelephonyManager.
	 */
	private static TelephonyManager getPhoneManager(Context context) {
		if (context == null) {
			return null;
		}
		Object service = context.getSystemService("phone");
		if (service instanceof TelephonyManager) {
			return (TelephonyManager) service;
		}
		return null;
	}

	/**
	 * Accepts 11 to 19 characters, all ASCII digits and not all the same digit; e.g. a 10-digit
	 * string fails, and so does "11111111111". The argument must not be null, since length() is
	 * called before any check.
	 */
	private static boolean isValidImei(String curImei) {
		int imeiLen = curImei.length();
		if (imeiLen > 10 && imeiLen < 20 && !isRepeatedChars(curImei.trim()) && isAllDigits(curImei)) {
			return true;
		}
		return false;
	}

	/**
	 * An empty string counts as all digits.
	 */
	private static boolean isAllDigits(String str) {
		boolean isOk = true;
		for (int i = 0; i < str.length(); ++i) {
			char ch = str.charAt(i);
			if (ch < '0' || ch > '9') {
				isOk = false;
				break;
			}
		}
		return isOk;
	}

	/**
	 * Applies the same length and repetition rules as isValidImei, but letters are allowed and
	 * null returns false.
	 */
	private static boolean isValidDeviceId(String curImei) {
		if (curImei == null) {
			return false;
		}
		int imeiLen = curImei.length();
		if (imeiLen > 10 && imeiLen < 20 && !isRepeatedChars(curImei.trim())) {
			return true;
		}
		return false;
	}

	/**
	 * Maps a service name to a TelephonyManager, returning null if the lookup throws or the
	 * service is of another type.
	 */
	private static class TelephonyManagerFactory {
		public static TelephonyManager createTelephonyManager(Context context, String serviceName) {
			TelephonyManager telephonyManager = null;
			try {
				if (serviceName.equals("SpreadDoubleSim")) {
					// Asks the hidden PhoneFactory.getServiceName("phone", 1) for a derived
					// service name and looks that name up instead.
					Class<?> phoneFactoryClass = Class.forName("com.android.internal.telephony.PhoneFactory");
					String spreadServiceName = (String) phoneFactoryClass.getMethod("getServiceName", String.class, int.class).invoke(phoneFactoryClass, "phone", 1);
					telephonyManager = getTelephonyManager(context, spreadServiceName);
					DcLogger.logMessage("SPREAD_DOUBLE_SIM_SERVICE_NAME : " + spreadServiceName);
				} else {
					telephonyManager = getTelephonyManager(context, serviceName);
				}
			} catch (Exception ex) {
				DcLogger.logMessage("Invoke TelephonyManagerFactory factory fail");
				return null;
			}
			return telephonyManager;
		}
	}

	/**
	 * Works like getPhoneManager but takes an arbitrary service name.
	 */
	private static TelephonyManager getTelephonyManager(Context context, String name) {
		if (context == null) {
			return null;
		}
		Object service = context.getSystemService(name);
		if (service instanceof TelephonyManager) {
			return (TelephonyManager) service;
		}
		return null;
	}
}
