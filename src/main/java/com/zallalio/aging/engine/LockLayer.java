/*
 * Prepares window layout parameters for a full-screen overlay. The constructor stores the given
 * activity and immediately runs initialize, which fills a private LayoutParams field sized to
 * match the whole screen.
 */
package com.zallalio.aging.engine;

import android.app.Activity;
import android.view.WindowManager;

public class LockLayer{

        private WindowManager.LayoutParams mLockViewLayoutParams;
        private Activity mActivty;

        public LockLayer(Activity activity) {
            mActivty = activity;
            initialize();
        }

        private void initialize() {
            mActivty.getWindowManager();
            WindowManager mWindowManager = (WindowManager) mActivty.getApplicationContext().getSystemService(Activity.WINDOW_SERVICE);
            mLockViewLayoutParams = new WindowManager.LayoutParams();
            mLockViewLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            mLockViewLayoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
            // FLAG_FULLSCREEN hides the status bar while such a window shows, and
            // FLAG_KEEP_SCREEN_ON stops the display from sleeping; the two flags are ORed into a
            // single mask.
            mLockViewLayoutParams.flags = WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        }
    }
