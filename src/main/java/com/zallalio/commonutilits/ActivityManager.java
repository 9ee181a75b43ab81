package com.zallalio.commonutilits;

import android.app.Activity;

import java.util.Stack;

/**
 * The app's own stack of open screens, so that a screen can close those above another one.
 */
public class ActivityManager {
    private static final ActivityManager sInstance = new ActivityManager();
    private final Stack<Activity> mActivities = new Stack<>();

    public static ActivityManager getActivityManager() {
        return sInstance;
    }

    public void addActivity(Activity activity) {
        mActivities.push(activity);
    }

    public void removeActivity(Activity activity) {
        mActivities.remove(activity);
    }

    /**
     * Finishes every activity above the latest one of the given class, the caller included. Does
     * nothing when no activity of that class is open.
     */
    public void removeActivityTo(Class<?> cls) {
        int target = -1;
        for (int i = mActivities.size() - 1; i >= 0 && target < 0; i--) {
            if (mActivities.get(i).getClass() == cls) {
                target = i;
            }
        }
        while (target >= 0 && mActivities.size() > target + 1) {
            mActivities.pop().finish();
        }
    }

    public void removeAllActivity() {
        while (!mActivities.isEmpty()) {
            mActivities.pop().finish();
        }
    }
}
