/*
 * Declares a static light-control entry point taking device, type and color.
 */
package com.solvedex;

public class SolveDexCtrl {
    /**
     * 灯控制
     */
    public static void ledCtrl(String dev, int type, int color) {}
}
