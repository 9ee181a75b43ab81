/*
 * Read-only holder of an int code, a message string and a BoxTable payload, exposed only through
 * getters.
 */
package com.zallalio.qa.constants;

public class BoxRoot2 {

    private int code;

    private String msg;

    private BoxTable data;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public BoxTable getData() {
        return data;
    }
}
