/*
 * Turns hex text into a String built from the bytes it encodes.
 */
package com.zallalio.qa;

import java.util.Locale;

public class CHexConver {

    private static final String digital = "0123456789ABCDEF";

    /**
     * Hex数据转换成String字符
     **/
    public static String hexStr2Str(String bytes) {
        bytes = bytes.trim();
        bytes = bytes.replace(" ", "").toUpperCase(Locale.US);

        int iLen = bytes.length();
        // An odd trailing digit is ignored, so "41F" gives one byte.
        int iNum = iLen / 2;
        byte[] b2 = new byte[iNum];
        char[] strChar = bytes.toCharArray();

        for (int i = 0; i < iNum; i++) {
            int p = 2 * i;
            // High digit shifted left four bits OR low digit: "41" gives 4<<4 | 1 = 65.
            b2[i] = (byte) (digital.indexOf(strChar[p]) << 4 | digital.indexOf(strChar[p + 1]));// 负值会出错
        }
        // The bytes are decoded with the platform default charset.
        return new String(b2);
    }
}
