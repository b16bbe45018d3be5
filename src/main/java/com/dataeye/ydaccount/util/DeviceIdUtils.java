/*
 * Gathers device IDs (mode 0, getDeviceId) or subscriber IDs (mode 1, getSubscriberId) for up to
 * two SIM slots by trying several telephony access routes, because the route that works differs
 * between devices. getDeviceIds and getSubscriberIds first query a TelephonyManager for each name
 * in simServiceNames. They then add the results of getMSimIds, getGeminiIds, getDefaultIds and
 * getPhoneConstantsIds, each of which returns null when its route fails. Every candidate must pass
 * isValidImei, and a HashMap removes duplicates.
 */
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
     * Names tried in order by the first loop of both public collectors. "SpreadDoubleSim" is not a
     * service; TelephonyManagerFactory.create turns it into a name obtained from PhoneFactory for
     * slot 1.
     */
    private static String[] simServiceNames = {"phone", "phone1", "phone2", "SpreadDoubleSim"};

    /**
     * Returns null for a null context or for a service that is not a TelephonyManager, so callers
     * need only a null check.
     */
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
     * The result is in HashMap iteration order, not discovery order, and is empty rather than null
     * when nothing is found.
     */
    public static List<String> getDeviceIds(Context context) {

        Map<String, String> distinctIds = new HashMap<String, String>();
        List<String> ret = new ArrayList<String>();

        List<String> deviceIds = new ArrayList<String>();
        // One try wraps the whole loop, so an exception for one name skips the remaining names,
        // while the reflection routes below still run.
        try {

            for (String simServiceName : simServiceNames) {

                TelephonyManager tm = TelephonyManagerFactory.create(context, simServiceName);
                if (tm != null) {
                    String deviceId = tm.getDeviceId();
                    if ((deviceId != null) && (isValidImei(deviceId.trim()))) {
                        deviceIds.add(deviceId);
                    }
                }
            }
        } catch (Exception e) {
        }

        // A null list (route unavailable) and an empty list (route worked, nothing valid) both add
        // nothing.
        List<String> msimIds = getMSimIds(context, 0);
        if ((msimIds != null) && (msimIds.size() > 0)) {
            deviceIds.addAll(msimIds);
        }

        List<String> geminiIds = getGeminiIds(context, 0);
        if ((geminiIds != null) && (geminiIds.size() > 0)) {
            deviceIds.addAll(geminiIds);
        }

        List<String> defaultIds = getDefaultIds(context, 0);
        if ((defaultIds != null) && (defaultIds.size() > 0)) {
            deviceIds.addAll(defaultIds);
        }

        List<String> phoneConstantsIds = getPhoneConstantsIds(context, 0);
        if ((phoneConstantsIds != null) && (phoneConstantsIds.size() > 0)) {
            deviceIds.addAll(phoneConstantsIds);
        }

        // Candidates are checked again before the map keys drop duplicates, so an ID reported by
        // both the "phone" service and getDefaultIds is kept once.
        for (String v : deviceIds) {
            if ((v == null) || (!isValidImei(v.trim()))) {
                continue;
            }
            distinctIds.put(v, "");
        }

        for (String v : distinctIds.keySet()) {
            ret.add(v);
        }
        return ret;
    }

    /**
     * Same flow as getDeviceIds with mode 1, so subscriber IDs must also be 11 to 19 characters
     * and not one repeated character.
     */
    public static List<String> getSubscriberIds(Context context) {

        Map<String, String> distinctIds = new HashMap<String, String>();
        List<String> ret = new ArrayList<String>();

        List<String> subscriberIds = new ArrayList<String>();
        try {

            for (String simServiceName : simServiceNames) {

                TelephonyManager tm = TelephonyManagerFactory.create(context, simServiceName);
                if (tm != null) {
                    String subscriberId = tm.getSubscriberId();
                    if ((subscriberId != null) && (isValidImei(subscriberId.trim()))) {
                        subscriberIds.add(subscriberId);
                    }
                }
            }
        } catch (Exception e) {
        }

        List<String> msimIds = getMSimIds(context, 1);
        if ((msimIds != null) && (msimIds.size() > 0)) {
            subscriberIds.addAll(msimIds);
        }

        List<String> geminiIds = getGeminiIds(context, 1);
        if ((geminiIds != null) && (geminiIds.size() > 0)) {
            subscriberIds.addAll(geminiIds);
        }

        List<String> defaultIds = getDefaultIds(context, 1);
        if ((defaultIds != null) && (defaultIds.size() > 0)) {
            subscriberIds.addAll(defaultIds);
        }

        List<String> phoneConstantsIds = getPhoneConstantsIds(context, 1);
        if ((phoneConstantsIds != null) && (phoneConstantsIds.size() > 0)) {
            subscriberIds.addAll(phoneConstantsIds);
        }

        for (String v : subscriberIds) {
            if ((v == null) || (!isValidImei(v.trim()))) {
                continue;
            }
            distinctIds.put(v, "");
        }

        for (String v : distinctIds.keySet()) {
            ret.add(v);
        }
        return ret;
    }

    /**
     * Reads slots 0 and 1 through the hidden MSimTelephonyManager behind the "phone_msim" service.
     * Returns null if the class or the service is missing, the context is null or any reflective
     * call fails. Otherwise returns zero to two valid, trimmed IDs.
     */
    public static List<String> getMSimIds(Context context, int mode) {
        List<String> ret = null;
        String idSlot1;
        String idSlot2;

        try {
            Class<?> cls = Class.forName("android.telephony.MSimTelephonyManager");
            Object msm = context.getSystemService("phone_msim");
            if (msm == null) {
                return null;
            }

            Method m1;
            if (mode == 0) {

                m1 = cls.getMethod("getDeviceId", int.class);
                // Both slots are read before either is kept, so a null from slot 1 makes trim
                // throw and the method returns null, losing slot 0's ID too.
                idSlot1 = ((String) m1.invoke(msm, 0)).trim();
                idSlot2 = ((String) m1.invoke(msm, 1)).trim();
            } else if (mode == 1) {

                m1 = cls.getMethod("getSubscriberId", int.class);
                idSlot1 = ((String) m1.invoke(msm, 0)).trim();
                idSlot2 = ((String) m1.invoke(msm, 1)).trim();

            } else {
                // Any other mode gives empty strings, which fail isValidImei, so the result is an
                // empty list rather than null.
                idSlot1 = "";
                idSlot2 = "";
            }

            ret = new ArrayList<String>();
            if (isValidImei(idSlot1)) {
                ret.add(idSlot1);
            }
            if (isValidImei(idSlot2)) {
                ret.add(idSlot2);
            }

        } catch (Exception e) {
            ret = null;
        }

        return ret;
    }

    /**
     * Reads both slots with getDeviceIdGemini or getSubscriberIdGemini on the default manager,
     * using slot numbers from Phone.GEMINI_SIM_1/2. Returns null if the manager, the Phone class
     * or the method is missing.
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
            } catch (Exception e) {
                // Both values fall back together: if only GEMINI_SIM_2 is missing, slots 0 and 1
                // are used.
                geminiSIM_1 = 0;
                geminiSIM_2 = 1;
            }

            Method m1;
            if (mode == 0) {
                String methodName = "getDeviceIdGemini";
                // getDeclaredMethod finds only methods declared on TelephonyManager itself. If the
                // method is absent, the outer catch returns null.
                m1 = TelephonyManager.class.getDeclaredMethod(methodName, int.class);
                idGemini1 = ((String) m1.invoke(tm, geminiSIM_1)).trim();
                idGemini2 = ((String) m1.invoke(tm, geminiSIM_2)).trim();

            } else if (mode == 1) {
                String methodName = "getSubscriberIdGemini";
                m1 = TelephonyManager.class.getDeclaredMethod(methodName, int.class);
                idGemini1 = ((String) m1.invoke(tm, geminiSIM_1)).trim();
                idGemini2 = ((String) m1.invoke(tm, geminiSIM_2)).trim();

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

    /**
     * Same as getTelephonyManager with the name fixed to "phone".
     */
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
     * Obtains a per-slot manager from TelephonyManager.getDefault(int), using slot numbers
     * resolved as in getGeminiIds, and reads the ID from each manager.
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
            } catch (Exception e) {
                geminiSIM_1 = 0;
                geminiSIM_2 = 1;
            }

            String methodName = "getDefault";
            Method getDefault = TelephonyManager.class.getMethod(methodName, int.class);
            // If getDefault returns null for either slot, the ID read below throws and the method
            // returns null.
            TelephonyManager telephonyManager1 = (TelephonyManager) getDefault.invoke(tm, geminiSIM_1);
            TelephonyManager telephonyManager2 = (TelephonyManager) getDefault.invoke(tm, geminiSIM_2);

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
     * Calls getDeviceId(int) or getSubscriberId(int) with PhoneConstants.SIM_ID_1/2, which default
     * to 0 and 1 if either constant is missing.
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
            int simId1 = 0;
            int simId2 = 1;
            try {
                Field fields1 = cls.getField("SIM_ID_1");
                fields1.setAccessible(true);
                simId1 = (Integer) fields1.get(null);

                Field fields2 = cls.getField("SIM_ID_2");
                fields2.setAccessible(true);
                simId2 = (Integer) fields2.get(null);
            } catch (Exception e) {
                simId1 = 0;
                simId2 = 1;
            }

            if (mode == 0) {
                String methodName = "getDeviceId";
                Method m1 = TelephonyManager.class.getDeclaredMethod(methodName, int.class);
                idPhoneConstants1 = ((String) m1.invoke(tm, simId1)).trim();
                idPhoneConstants2 = ((String) m1.invoke(tm, simId2)).trim();
            } else if (mode == 1) {
                String methodName = "getSubscriberId";
                Method m1 = TelephonyManager.class.getDeclaredMethod(methodName, int.class);
                idPhoneConstants1 = ((String) m1.invoke(tm, simId1)).trim();
                idPhoneConstants2 = ((String) m1.invoke(tm, simId2)).trim();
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
     * Compares characters, not only digits: "111111111111" and "" give true, "111111111112" gives
     * false, and null gives false.
     */
    private static boolean isRepeatedDigits(String value) {
        boolean numRet = false;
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
     * Accepts 11 to 19 characters that are not all the same: "123456789012345" passes, a
     * 10-character string fails and "000000000000000" fails. Length is measured as passed, but
     * repetition is tested on the trimmed value.
     */
    private static boolean isValidImei(String idValue) {
        if (idValue == null) {
            return false;
        }
        int length = idValue.length();
        if ((length > 10) && (length < 20) && (!isRepeatedDigits(idValue.trim()))) {
            return true;
        }
        return false;
    }

    /**
     * Catches every failure, so a bad name yields null instead of breaking the caller's loop.
     */
    private static class TelephonyManagerFactory {

        public static TelephonyManager create(Context context, String serviceName) {
            TelephonyManager ret;

            try {
                if (serviceName.equals("SpreadDoubleSim")) {
                    Class<?> clsPhoneFactory = Class.forName("com.android.internal.telephony.PhoneFactory");
                    Method getServiceName = clsPhoneFactory.getMethod("getServiceName", String.class, int.class);
                    // The receiver is ignored for a static method. The call maps "phone" and slot
                    // 1 to that slot's service name, which is then resolved like an ordinary name.
                    Object object = getServiceName.invoke(clsPhoneFactory, "phone", 1);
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
