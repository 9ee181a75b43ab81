package com.zallalio.qa.appkey;

import android.content.Context;

public class ScreenUtil {

    /** dp to px, rounded to the nearest pixel. */
    public static int dp2pxInt(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
