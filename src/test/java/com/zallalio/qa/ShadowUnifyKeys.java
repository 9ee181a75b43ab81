package com.zallalio.qa;

import com.zallalio.PlatformUtils;
import com.zallalio.commonutilits.CommonUtilits;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for the box's unifykeys driver behind /sys/class/unifykeys: the key name written to
 * "name" selects a key, "write" stores its value and "read" gives back the value last written.
 * Any other node is a plain file.
 */
@Implements(PlatformUtils.class)
public class ShadowUnifyKeys {
    private static final String NODE = "/sys/class/unifykeys/";
    public static final Map<String, String> KEYS = new HashMap<>();
    private static String sName;

    @Implementation
    protected static void execWriteSysFs(String path, String value) {
        if ((NODE + "name").equals(path)) {
            sName = value;
        } else if ((NODE + "write").equals(path)) {
            KEYS.put(sName, value);
        } else {
            CommonUtilits.writeFile(path, value);
        }
    }

    @Implementation
    protected static String execReadSysFs(String path) {
        String value = (NODE + "read").equals(path) ? KEYS.get(sName) : CommonUtilits.readFile(path).trim();
        return value == null || value.isEmpty() ? null : value;
    }

    @Resetter
    public static void reset() {
        KEYS.clear();
        sName = null;
    }
}
