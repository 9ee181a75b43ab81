/*
 * Runs a Timer that, starting at once and then every 2000 ms, asks a shared MobileNetSpeed for the
 * current rate string and posts it to the given Handler as a Message with what set to 10086.
 * startSpeedTimer makes a new Timer on each call, and stopSpeedTimer cancels both the task and the
 * timer.
 */
package com.zallalio.qa;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.util.Timer;
import java.util.TimerTask;

public class MobileNetTimer {
    private Context mContext;
    private Handler handler;
    private MobileNetSpeed mobileNetSpeed;
    private SpeedTimerTask speedTimerTask;
    private Timer timer;
    /**
     * Periodically posts the mobile network speed to the given handler.
     */
    public MobileNetTimer(Context context, Handler handler, MobileNetSpeed mobileNetSpeed) {
        mContext = context;
        this.handler = handler;
        this.mobileNetSpeed = mobileNetSpeed;
    }

    public void startSpeedTimer() {
        timer = new Timer();
        speedTimerTask = new SpeedTimerTask(mContext, handler, mobileNetSpeed);
        // Because the delay is zero, the first reading covers the time since the MobileNetSpeed
        // object was created or last read.
        timer.schedule(speedTimerTask, 0, 2000);
    }

    public void stopSpeedTimer() {
        // This guard makes a stop before any start do nothing; otherwise both the task and the
        // Timer are cancelled, which ends the timer thread.
        if(speedTimerTask != null) {
            speedTimerTask.cancel();
            timer.cancel();
        }
    }

    private static class SpeedTimerTask extends TimerTask {
        private Handler mHandler;
        private MobileNetSpeed mSpeed;
        private Context mContext;

        public SpeedTimerTask(Context context, Handler handler, MobileNetSpeed speed) {
            this.mContext = context;
            this.mHandler = handler;
            this.mSpeed = speed;
        }

        /**
         * Runs on the Timer's thread, and sendMessage hands the string to the Handler, which
         * handles it on the thread of its Looper.
         */
        @Override
        public void run() {
            Message message = mHandler.obtainMessage();
            message.what = 10086;
            message.obj = mSpeed.getMobileSpeed(mContext.getApplicationInfo().uid);
            mHandler.sendMessage(message);
        }
    }

}
