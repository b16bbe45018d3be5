package com.dataeye.ydaccount.util;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceIdUtils {

    /**
     * These are tried in order by the factory. "SpreadDoubleSim" is not a service name; it makes
     * the factory ask PhoneFactory for the second "phone" service name.
     */
    private static String[] simServiceNames = {"phone", "phone1", "phone2", "SpreadDoubleSim"};

    private static TelephonyManager getTelephonyManager(Context context, String serviceName) {
        TelephonyManager ret;
        if (context == null) {
            ret = null;
        } else {
            Object object = context.getSystemService(serviceName);
            if (object instanceof TelephonyManager) {
                ret = (TelephonyManager) object;
            } else {
                ret = null;
            }
            return ret;
        }
        return ret;
    }

    /**
     * Collects device ids from the plain services and from four reflective multi-SIM routes. It
     * returns each distinct valid id once, in HashMap order, not discovery order. The result is
     * never null; it is empty when no route gives a valid id.
     */
    public static List<String> getDeviceIds(Context context) {

        Map<String, String> ret_map = new HashMap<String, String>();
        List<String> ret = new ArrayList<String>();

        List<String> deviceId_list = new ArrayList<String>();
        // A failure in one service ends this loop, but the reflective routes below still run.
        try {

            for (String simServiceName : simServiceNames) {

                TelephonyManager tm = TelephonyManagerFactory.create(context, simServiceName);
                if (tm != null) {
                    String deviceId = tm.getDeviceId();
                    if ((deviceId != null) && (isValidImei(deviceId.trim()))) {
                        deviceId_list.add(deviceId);
                    }
                }
            }
        } catch (Exception e) {
        }

        // Mode 0 asks each route for device ids; getSubscriberIds uses mode 1.
        List<String> deviceId_mSim = getMSimIds(context, 0);
        if ((deviceId_mSim != null) && (deviceId_mSim.size() > 0)) {
            deviceId_list.addAll(deviceId_mSim);
        }

        List<String> deviceId_gemini = getGeminiIds(context, 0);
        if ((deviceId_gemini != null) && (deviceId_gemini.size() > 0)) {
            deviceId_list.addAll(deviceId_gemini);
        }

        List<String> deviceId_method = getDefaultIds(context, 0);
        if ((deviceId_method != null) && (deviceId_method.size() > 0)) {
            deviceId_list.addAll(deviceId_method);
        }

        List<String> deviceId_other = getPhoneConstantsIds(context, 0);
        if ((deviceId_other != null) && (deviceId_other.size() > 0)) {
            deviceId_list.addAll(deviceId_other);
        }

        // Every value is checked again here, because ids from the service loop were only trimmed
        // for the check and are stored untrimmed.
        for (String v : deviceId_list) {
            if ((v == null) || (!isValidImei(v.trim()))) {
                continue;
            }
            // The map is used as a set, so an id reported by several routes appears once.
            ret_map.put(v, "");
        }

        for (String v : ret_map.keySet()) {
            ret.add(v);
        }
        return ret;
    }

    /**
     * Same as getDeviceIds, but collects subscriber ids. These pass through the same isValidImei
     * length and digit filter.
     */
    public static List<String> getSubscriberIds(Context context) {

        Map<String, String> ret_map = new HashMap<String, String>();
        List<String> ret = new ArrayList<String>();

        List<String> subscriberId_list = new ArrayList<String>();
        try {

            for (String simServiceName : simServiceNames) {

                TelephonyManager tm = TelephonyManagerFactory.create(context, simServiceName);
                if (tm != null) {
                    String subscriberId = tm.getSubscriberId();
                    if ((subscriberId != null) && (isValidImei(subscriberId.trim()))) {
                        subscriberId_list.add(subscriberId);
                    }
                }
            }
        } catch (Exception e) {
        }

        List<String> subscriberId_mSim = getMSimIds(context, 1);
        if ((subscriberId_mSim != null) && (subscriberId_mSim.size() > 0)) {
            subscriberId_list.addAll(subscriberId_mSim);
        }

        List<String> subscriberId_gemini = getGeminiIds(context, 1);
        if ((subscriberId_gemini != null) && (subscriberId_gemini.size() > 0)) {
            subscriberId_list.addAll(subscriberId_gemini);
        }

        List<String> subscriberId_method = getDefaultIds(context, 1);
        if ((subscriberId_method != null) && (subscriberId_method.size() > 0)) {
            subscriberId_list.addAll(subscriberId_method);
        }

        List<String> subscriberId_other = getPhoneConstantsIds(context, 1);
        if ((subscriberId_other != null) && (subscriberId_other.size() > 0)) {
            subscriberId_list.addAll(subscriberId_other);
        }

        for (String v : subscriberId_list) {
            if ((v == null) || (!isValidImei(v.trim()))) {
                continue;
            }
            ret_map.put(v, "");
        }

        for (String v : ret_map.keySet()) {
            ret.add(v);
        }
        return ret;
    }

    /**
     * Mode 0 reads device ids and mode 1 reads subscriber ids for slots 0 and 1. Any other mode
     * returns an empty list. It returns null when the class or service is not there or when any
     * call fails, including a null id for either slot.
     */
    public static List<String> getMSimIds(Context context, int mode) {
        List<String> ret = null;
        String idSlope1;
        String idSlope2;

        try {
            Class<?> cls = Class.forName("android.telephony.MSimTelephonyManager");
            Object msm = context.getSystemService("phone_msim");
            if (msm == null) {
                return null;
            }

            Method m1;
            if (mode == 0) {

                m1 = cls.getMethod("getDeviceId", new Class[]{Integer.TYPE});
                // If either slot returns null, trim throws and the whole result becomes null, so a
                // valid id in the other slot is lost too.
                idSlope1 = ((String) m1.invoke(msm, new Object[]{0})).trim();
                idSlope2 = ((String) m1.invoke(msm, new Object[]{1})).trim();
            } else if (mode == 1) {

                m1 = cls.getMethod("getSubscriberId", new Class[]{Integer.TYPE});
                idSlope1 = ((String) m1.invoke(msm, new Object[]{0})).trim();
                idSlope2 = ((String) m1.invoke(msm, new Object[]{1})).trim();

            } else {
                idSlope1 = "";
                idSlope2 = "";
            }

            ret = new ArrayList<String>();
            if (isValidImei(idSlope1)) {
                ret.add(idSlope1);
            }
            if (isValidImei(idSlope2)) {
                ret.add(idSlope2);
            }

        } catch (Exception e) {
            ret = null;
        }

        return ret;
    }

    /**
     * Slot numbers come from Phone.GEMINI_SIM_1/2. If they cannot be read, 0 and 1 are used. It
     * returns null on any failure, as getMSimIds does.
     */
    private static List<String> getGeminiIds(Context context, int mode) {
        List<String> ret = null;
        String idGemini1;
        String idGemini2;

        try {
            TelephonyManager tm = getDefaultTelephonyManager(context);
            if (tm == null) {
                return null;
            }

            Class<?> cls = Class.forName("com.android.internal.telephony.Phone");
            int geminiSIM_1 = 0;
            int geminiSIM_2 = 1;
            try {
                Field fields1 = cls.getField("GEMINI_SIM_1");
                fields1.setAccessible(true);
                geminiSIM_1 = (Integer) fields1.get(null);

                Field fields2 = cls.getField("GEMINI_SIM_2");
                fields2.setAccessible(true);
                geminiSIM_2 = (Integer) fields2.get(null);
            } catch (Exception localException) {
                geminiSIM_1 = 0;
                geminiSIM_2 = 1;
            }

            Method m1;
            if (mode == 0) {
                String methodName = "getDeviceIdGemini";
                // getDeclaredMethod finds only methods declared on TelephonyManager itself, not
                // inherited ones.
                m1 = TelephonyManager.class.getDeclaredMethod(methodName, new Class[]{Integer.TYPE});
                idGemini1 = ((String) m1.invoke(tm, new Object[]{Integer.valueOf(geminiSIM_1)})).trim();
                idGemini2 = ((String) m1.invoke(tm, new Object[]{Integer.valueOf(geminiSIM_2)})).trim();

            } else if (mode == 1) {
                String methodName = "getSubscriberIdGemini";
                m1 = TelephonyManager.class.getDeclaredMethod(methodName, new Class[]{Integer.TYPE});
                idGemini1 = ((String) m1.invoke(tm, new Object[]{Integer.valueOf(geminiSIM_1)})).trim();
                idGemini2 = ((String) m1.invoke(tm, new Object[]{Integer.valueOf(geminiSIM_2)})).trim();

            } else {
                idGemini1 = "";
                idGemini2 = "";
            }

            ret = new ArrayList<String>();
            if (isValidImei(idGemini1)) {
                ret.add(idGemini1);
            }
            if (isValidImei(idGemini2)) {
                ret.add(idGemini2);
            }

        } catch (Exception e) {
            ret = null;
        }

        return ret;
    }

    private static TelephonyManager getDefaultTelephonyManager(Context context) {
        TelephonyManager ret;
        if (context == null) {
            ret = null;
        } else {
            Object object = context.getSystemService("phone");
            if (object instanceof TelephonyManager) {
                ret = (TelephonyManager) object;
            } else {
                ret = null;
            }
            return ret;
        }
        return ret;
    }

    /**
     * Asks TelephonyManager.getDefault(int) for one manager per slot, then reads ids from each. A
     * null manager or id throws, and the result is then null.
     */
    private static List<String> getDefaultIds(Context context, int mode) {
        List<String> ret = null;
        String idDefault1;
        String idDefault2;

        try {
            TelephonyManager tm = getDefaultTelephonyManager(context);
            if (tm == null) {
                return null;
            }

            Class<?> cls = Class.forName("com.android.internal.telephony.Phone");
            int geminiSIM_1 = 0;
            int geminiSIM_2 = 1;
            try {
                Field fields1 = cls.getField("GEMINI_SIM_1");
                fields1.setAccessible(true);
                geminiSIM_1 = (Integer) fields1.get(null);

                Field fields2 = cls.getField("GEMINI_SIM_2");
                fields2.setAccessible(true);
                geminiSIM_2 = (Integer) fields2.get(null);
            } catch (Exception localException) {
                geminiSIM_1 = 0;
                geminiSIM_2 = 1;
            }

            String methodName = "getDefault";
            Class[] arrayOfClass = new Class[1];
            arrayOfClass[0] = Integer.TYPE;
            Method getDefault = TelephonyManager.class.getMethod(methodName, arrayOfClass);
            // getDefault is called on an instance; if it is static, the tm receiver is ignored.
            TelephonyManager telephonyManager1 = (TelephonyManager) getDefault.invoke(tm, new Object[]{Integer.valueOf(geminiSIM_1)});
            TelephonyManager telephonyManager2 = (TelephonyManager) getDefault.invoke(tm, new Object[]{Integer.valueOf(geminiSIM_2)});

            if (mode == 0) {
                idDefault1 = telephonyManager1.getDeviceId().trim();
                idDefault2 = telephonyManager2.getDeviceId().trim();
            } else if (mode == 1) {
                idDefault1 = telephonyManager1.getSubscriberId().trim();
                idDefault2 = telephonyManager2.getSubscriberId().trim();
            } else {
                idDefault1 = "";
                idDefault2 = "";
            }

            ret = new ArrayList<String>();
            if (isValidImei(idDefault1)) {
                ret.add(idDefault1);
            }
            if (isValidImei(idDefault2)) {
                ret.add(idDefault2);
            }

        } catch (Exception e) {
            ret = null;
        }

        return ret;
    }

    /**
     * Same pattern as the other routes, with slot numbers from PhoneConstants.SIM_ID_1/2 and the
     * int overloads of getDeviceId and getSubscriberId.
     */
    private static List<String> getPhoneConstantsIds(Context context, int mode) {
        List<String> ret = null;
        String idPhoneConstants1;
        String idPhoneConstants2;

        try {
            TelephonyManager tm = getDefaultTelephonyManager(context);
            if (tm == null) {
                return null;
            }

            Class<?> cls = Class.forName("com.android.internal.telephony.PhoneConstants");
            int geminiSIM_1 = 0;
            int geminiSIM_2 = 1;
            try {
                Field fields1 = cls.getField("SIM_ID_1");
                fields1.setAccessible(true);
                geminiSIM_1 = (Integer) fields1.get(null);

                Field fields2 = cls.getField("SIM_ID_2");
                fields2.setAccessible(true);
                geminiSIM_2 = (Integer) fields2.get(null);
            } catch (Exception localException) {
                geminiSIM_1 = 0;
                geminiSIM_2 = 1;
            }

            if (mode == 0) {
                String methodName = "getDeviceId";
                Method m1 = TelephonyManager.class.getDeclaredMethod(methodName, new Class[]{Integer.TYPE});
                idPhoneConstants1 = ((String) m1.invoke(tm, new Object[]{geminiSIM_1})).trim();
                idPhoneConstants2 = ((String) m1.invoke(tm, new Object[]{geminiSIM_2})).trim();
            } else if (mode == 1) {
                String methodName = "getSubscriberId";
                Method m1 = TelephonyManager.class.getDeclaredMethod(methodName, new Class[]{Integer.TYPE});
                idPhoneConstants1 = ((String) m1.invoke(tm, new Object[]{geminiSIM_1})).trim();
                idPhoneConstants2 = ((String) m1.invoke(tm, new Object[]{geminiSIM_2})).trim();
            } else {
                idPhoneConstants1 = "";
                idPhoneConstants2 = "";
            }

            ret = new ArrayList<String>();
            if (isValidImei(idPhoneConstants1)) {
                ret.add(idPhoneConstants1);
            }
            if (isValidImei(idPhoneConstants2)) {
                ret.add(idPhoneConstants2);
            }

        } catch (Exception e) {
            ret = null;
        }

        return ret;
    }

    /**
     * True when every character equals the first, for example "000000000000000". An empty string
     * also gives true; null gives false.
     */
    private static Boolean isRepeatedDigits(String value) {
        Boolean numRet = false;
        if (value != null) {
            char digit = '0';
            if (value.length() > 0) {
                digit = value.charAt(0);
            }
            numRet = true;
            for (int i = 0; i < value.length(); i++) {
                if (digit != value.charAt(i)) {
                    numRet = false;
                    break;
                }
            }
        }
        return numRet;
    }

    /**
     * Accepts a length of 11 to 19 characters, for example 15 for an IMEI, unless all characters
     * are the same. Digits are not checked, so any 11 to 19 character string passes. The length is
     * taken before trimming, but the repeat check uses the trimmed value.
     */
    private static Boolean isValidImei(String idValue) {
        if (idValue == null) {
            return false;
        }
        Integer iLength = idValue.length();
        if ((iLength > 10) && (iLength < 20) && (!isRepeatedDigits(idValue.trim()).booleanValue())) {
            return true;
        }
        return false;
    }

    private static class TelephonyManagerFactory {

        /**
         * Returns null instead of throwing when reflection fails or the service is not a
         * TelephonyManager.
         */
        public static TelephonyManager create(Context context, String serviceName) {
            TelephonyManager ret;

            try {
                if (serviceName.equals("SpreadDoubleSim")) {
                    Class<?> clsPhoneFactory = Class.forName("com.android.internal.telephony.PhoneFactory");
                    Method clsPhoneFactoryM1 = clsPhoneFactory.getMethod("getServiceName", new Class[]{String.class, Integer.TYPE});
                    // getServiceName is static, so the receiver argument is ignored. Index 1
                    // selects the second phone service name.
                    Object object = clsPhoneFactoryM1.invoke(clsPhoneFactory, new Object[]{"phone", Integer.valueOf(1)});
                    ret = getTelephonyManager(context, (String) object);
                } else {
                    ret = getTelephonyManager(context, serviceName);
                }
            } catch (Exception e) {
                YdLogger.logIfEnabled("Invoke TelephonyManagerFactory factory fail");
                ret = null;
            }
            return ret;
        }
    }
}
