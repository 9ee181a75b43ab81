/*
 * Moves request results from a worker thread to the main thread of a Context and calls the
 * listener there. Each instance builds a Handler on the main looper. doSuccess and doFail post
 * messages with what set to 0 or 1. handleMessage maps 0 to onSuccess with the object's toString,
 * and 1 to onError with the cast exception.
 */
package com.zallalio.commonutilits.http;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

public class ResponseCall<T> {
    Handler mHandler;

    public ResponseCall(Context context, final HttpCallbackStringListener listener){
        mHandler = new Handler(context.getMainLooper()){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if(msg.what == 0){
                    listener.onSuccess( msg.obj.toString());
                }else if (msg.what == 1){
                    listener.onError((Exception)msg.obj);
                }
            }
        };
    }


    public void doSuccess(T obj) {
        Message msg = Message.obtain();
        msg.obj = obj;
        msg.what = 0;
        mHandler.sendMessage(msg);
    }

    public void doFail(Exception e){
        Message msg = Message.obtain();
        msg.obj = e;
        msg.what = 1;
        mHandler.sendMessage(msg);
    }
}
