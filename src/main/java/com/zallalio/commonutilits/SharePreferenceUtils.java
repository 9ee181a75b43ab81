/*
 * Gives one process-wide holder for the private "factorytest" SharedPreferences file, created
 * lazily under a class lock.
 */
package com.zallalio.commonutilits;

import android.content.Context;
import android.content.SharedPreferences;

public class SharePreferenceUtils {
    private SharePreferenceUtils(Context context) {
        sharedPreferences = context.getSharedPreferences("factorytest", Context.MODE_PRIVATE);
    }

    static SharePreferenceUtils instance;
    /**
     * Only the Context from the first call is used to open the file. Contexts passed on later
     * calls are ignored.
     */
    public static SharePreferenceUtils getInstance(Context context) {
        synchronized (SharePreferenceUtils.class) {
            if (instance == null) {
                instance = new SharePreferenceUtils(context);
            }
            return instance;
        }

    }

    SharedPreferences sharedPreferences = null;

    /**
     * Each call returns a new Editor, and its changes take effect only after commit or apply.
     */
    public SharedPreferences.Editor getEditor(){
        return sharedPreferences.edit();
    }

    public SharedPreferences get(){
        return sharedPreferences;
    }
}
