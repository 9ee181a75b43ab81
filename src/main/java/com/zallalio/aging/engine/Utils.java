package com.zallalio.aging.engine;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class Utils {
    /** The aging screens are laid out for a screen 540 dp high. */
    private static final float DESIGN_HEIGHT_DP = 540f;
    private static float sAppDensity;

    /** Remembers the application's own density, which the screens are scaled from. */
    public static void setDensity(Application application) {
        sAppDensity = application.getResources().getDisplayMetrics().density;
    }

    /** Scales the activity's density so that its "height" (or width) spans the design size. */
    public static void setOrientation(Activity activity, String orientation) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        float pixels = "height".equals(orientation) ? metrics.heightPixels : metrics.widthPixels;
        float density = pixels / ("height".equals(orientation) ? DESIGN_HEIGHT_DP : DESIGN_HEIGHT_DP * 16 / 9);
        metrics.scaledDensity = metrics.scaledDensity * density / (sAppDensity > 0 ? sAppDensity : metrics.density);
        metrics.density = density;
        metrics.densityDpi = (int) (density * DisplayMetrics.DENSITY_DEFAULT);
    }

    public static boolean isEthernetOn(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
        return info != null && info.isConnected();
    }

    /** The first IPv4 address that is not loopback, or "" when there is none. */
    public static String getLocalIpAddress() {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            return "";
        }
        return "";
    }
}
