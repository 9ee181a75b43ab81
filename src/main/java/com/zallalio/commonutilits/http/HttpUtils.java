/*
 * Sends a JSON string as an HTTP POST body and reports the outcome to a listener. doPost logs the
 * request and queues the work on one shared single-thread executor, so the call returns at once
 * and requests run one at a time in submission order. A 200 response is read into one string and
 * passed to ResponseCall.doSuccess. Another status, or a thrown exception when a listener is
 * given, goes to doFail. ResponseCall then delivers the result on the main thread of the given
 * Context.
 */
package com.zallalio.commonutilits.http;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HttpUtils {
    private final static String TAG = HttpUtils.class.getSimpleName();
    /**
     * One worker thread is shared by every call, so a slow request delays all requests queued
     * behind it.
     */
    static ExecutorService threadPool = Executors.newSingleThreadExecutor();

    /**
     * http post请求(json格式)
     *
     * @param address  请求地址
     * @param jsonStr json格式数据
     */
    public static void doPost(Context context, final String address, final String jsonStr, final HttpCallbackStringListener listener) {
        Log.d(TAG, "do post request ->");
        Log.d(TAG, "url = " + address);
        Log.d(TAG, "request params -> " + jsonStr);
        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                // Declared outside the try so the finally block can disconnect it even when a
                // later step throws.
                HttpURLConnection conn = null;
                try {
                    URL url = new URL(address);
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestProperty("accept", "*/*");
                    conn.setRequestProperty("connection", "Keep-Alive");
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                    // The connect must finish within 5 s and each read wait within 8 s; a timeout
                    // surfaces as an IOException in the catch below.
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(8000);
                    conn.setDoInput(true);
                    // Output must be enabled before getOutputStream is called, or the body cannot
                    // be written.
                    conn.setDoOutput(true);
                    // 获取URLConnection对象对应的输出流
                    PrintWriter out = new PrintWriter(conn.getOutputStream());
                    // 发送请求参数
                    out.write(jsonStr);
                    // flush输出流的缓冲
                    out.flush();
                    out.close();
                    // Only 200 counts as success, so a 201 or 204 takes the error branch.
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStream is = conn.getInputStream();
                        BufferedReader reader = new BufferedReader(
                                new InputStreamReader(is, "UTF-8"));
                        StringBuffer sb = new StringBuffer();
                        String temp = null;
                        // readLine strips line terminators, so a body "a\nb" arrives as "ab".
                        while ((temp = reader.readLine()) != null) {
                            sb.append(temp);
                        }
                        reader.close();
                        is.close();
                        Log.d(TAG, "response -> ");
                        Log.d(TAG, sb.toString());
                        // This runs on the worker thread; ResponseCall hands the text to the main
                        // looper, where the listener runs.
                        new ResponseCall(context, listener).doSuccess(sb.toString());
                    } else {
                        Log.e(TAG, "error code -> " + conn.getResponseCode());
                        // The status code becomes the exception message so onError can show it.
                        new ResponseCall(context, listener).doFail(new NetworkErrorException("response err code:"+conn.getResponseCode()));
                    }
                } catch (MalformedURLException e) {
                    // The three catches act alike; with a null listener the failure is not
                    // reported.
                    if (listener != null) {
                        new ResponseCall(context, listener).doFail(e);
                    }
                } catch (IOException e) {
                    if (listener != null) {
                        new ResponseCall(context, listener).doFail(e);
                    }
                } catch (Exception e) {
                    if (listener != null) {
                        new ResponseCall(context, listener).doFail(e);
                    }
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        });

    }
}
