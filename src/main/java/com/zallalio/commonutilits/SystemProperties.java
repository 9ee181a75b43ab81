/*
 * Reads Android system properties by calling the hidden android.os.SystemProperties class through
 * reflection. Each method looks up the matching static getter, invokes it and keeps the result
 * only when it has the expected type. Any failure, such as the class or method being missing, is
 * printed and the fallback is returned.
 */
package com.zallalio.commonutilits;

import java.lang.reflect.Method;

public class SystemProperties {

    /**
     * Returns null when the reflective call fails or does not return a String.
     */
    public static String get(String key) {
        String value = null;
        try {
            Class c = Class.forName("android.os.SystemProperties");
            Method get;
            get = c.getMethod("get", String.class);
            get.setAccessible(true);
            // The getter is static, so the first argument to invoke is ignored.
            Object object = get.invoke(c, key);
            if (object != null && object instanceof String) {
                value = (String) object;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }


    /**
     * def is returned both when the property is unset and when reflection fails. For example, with
     * a missing class, get("x", "y") returns "y".
     */
    public static String get(String key, String def) {
        String value = def;
        try {
            Class c = Class.forName("android.os.SystemProperties");
            Method get;
            get = c.getMethod("get", String.class, String.class);
            get.setAccessible(true);
            Object object = get.invoke(c, key, def);
            if (object != null && object instanceof String) {
                value = (String) object;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }


    /**
     * Works the same way as the two-argument get. The primitive def is boxed for invoke and the
     * result is unboxed only when it is a Boolean.
     */
    public static boolean getBoolean(String key, boolean def) {
        boolean value = def;
        try {
            Class c = Class.forName("android.os.SystemProperties");
            Method get;
            get = c.getMethod("getBoolean", String.class, boolean.class);
            get.setAccessible(true);
            Object object = get.invoke(c, key, def);
            if (object != null && object instanceof Boolean) {
                value = (Boolean) object;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Returns def on any reflection failure or a non-Integer result.
     */
    public static int getInt(String key, int def) {
        int value = def;
        try {
            Class c = Class.forName("android.os.SystemProperties");
            Method get;
            get = c.getMethod("getInt", String.class, int.class);
            get.setAccessible(true);
            Object object = get.invoke(c, key, def);
            if (object != null && object instanceof Integer) {
                value = (Integer) object;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }
}
