/*
 * Resolves Android resource IDs from a type and a name by reflecting on the app's generated R
 * class. setPackageName must run first: it stores the application context and, on its first call
 * with a non-null name, the package whose R class is searched. If that class cannot be loaded,
 * getResourceId retries with the context's package name.
 */
package com.dataeye.ydaccount.util;

import android.content.Context;

import java.lang.reflect.Field;

/**
 * Access android resource conveniently.
 */
public class ResourceHelper {

    private static Context appContext;
    private static String packageName;

    /**
     * Picks the inner class of R whose name after '$' matches type ("layout" in "pkg.R$layout")
     * and reads the static int field named name. Returns 0 on any failure.
     */
    private static int getResourceId(String type, String name) {
        Class<?> clazz = null;
        int id = 0;
        try {
            Class<?>[] innerClazz = Class.forName(packageName + ".R").getClasses();
            for (int i = 0; i < innerClazz.length; i++) {
                String t = innerClazz[i].getName().split("\\$")[1];
                if (t.equals(type)) {
                    clazz = innerClazz[i];
                    break;
                }
            }
            Field field = clazz.getField(name);
            id = field.getInt(clazz);
        } catch (ClassNotFoundException e) {

            // retry with the package name taken from the context
            try {
                // Overwrites packageName for all later lookups, including getStyleableArray.
                packageName = PackageUtils.getPackageName(appContext);
                Class<?>[] innerClazz = Class.forName(packageName + ".R").getClasses();
                for (int i = 0; i < innerClazz.length; i++) {
                    String t = innerClazz[i].getName().split("\\$")[1];
                    if (t.equals(type)) {
                        clazz = innerClazz[i];
                        break;
                    }
                }
                Field field = clazz.getField(name);
                id = field.getInt(clazz);
            } catch (Exception ec) {
                ec.printStackTrace();
            }

        } catch (NoSuchFieldException | NullPointerException e) {
            // A NullPointerException here means R has no class for this type.
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return id;
    }

    public static int getId(String idStr) {
        return getResourceId("id", idStr);
    }

    public static int getLayoutId(String layout) {
        return getResourceId("layout", layout);
    }

    public static int getDrawableId(String drawableName) {
        return getResourceId("drawable", drawableName);
    }

    public static int getStringId(String name) {
        return getResourceId("string", name);
    }

    public static int getStyleableId(String name) {
        return getResourceId("styleable", name);
    }

    public static void setPackageName(Context context, String packageName) {
        YdLogger.logIfEnabled("set package name :" + packageName);
        appContext = context.getApplicationContext();
        // Only the first non-null name is kept; later calls update only appContext.
        if (ResourceHelper.packageName == null) {
            ResourceHelper.packageName = packageName;
        }
    }

    /**
     * Has no package fallback. Returns the int[] field, or null when the field is not found or an
     * error occurs.
     */
    public static int[] getStyleableArray(String name) {
        try {
            Class<?> clazz = Class.forName(packageName + ".R$styleable");
            Field[] resAttr = clazz.getFields();
            for (Field field : resAttr) {
                if (field.getName().equals(name)) {
                    return (int[]) field.get(null);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

}
