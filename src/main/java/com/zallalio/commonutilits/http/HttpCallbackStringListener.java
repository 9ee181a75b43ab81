/*
 * Receives a finished request's body text, or the exception that ended it.
 */
package com.zallalio.commonutilits.http;

public interface HttpCallbackStringListener {
    public void onSuccess(String response);
    public void onError(Exception  e);
}
