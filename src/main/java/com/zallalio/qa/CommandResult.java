/*
 * Pairs a command's output text with a success flag, defaulting to null and false.
 */
package com.zallalio.qa;

public class CommandResult {

    public String result = null;
    public boolean isSuccess = false;

    public CommandResult() {
    }

    public CommandResult(boolean isSuccess, String result) {
        this.isSuccess = isSuccess;
        this.result = result;
    }
}
