/*
 * Abstract base for test items: subclasses give a name, say whether the device needs the test, and
 * react in onHandleMessage. setTimerTask runs this Runnable once after a delay on a pool thread.
 * run hands the stored index to a Handler, which calls onHandleMessage on the Handler's thread.
 * setTestResult saves the state in shared preferences under the concrete class's simple name and
 * then tells the callback. setContext and setCallback must come before any receiver removal or
 * result call that uses them.
 */
package com.zallalio.qa.items;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.zallalio.commonutilits.SystemProperties;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class BaseTest implements Runnable {

    private ScheduledThreadPoolExecutor mTimerTask;
    /**
     * Index given to setTimerTask and delivered to onHandleMessage as msg.arg1.
     */
    private int mIndex;
    protected BroadcastReceiver mReceiver = null;
    protected Context mContext;
    protected boolean isRegistered = false;
    public ResultCallback mCallback;
    /**
     * Starts false, so a test counts as failed until a subclass calls setPassed(true).
     */
    protected boolean isPassed = false;

    public void setCallback(ResultCallback callback) {
        this.mCallback = callback;
    }

    public boolean isPassed() {
        return isPassed;
    }

    public void setPassed(boolean passed) {
        this.isPassed = passed;
    }

    public void onHandleMessage(int arg) {

    }

    @Override
    public void run() {

        // run executes on the timer pool thread; the message moves the onHandleMessage call onto
        // the Handler's Looper thread.
        Message mes = mHandler.obtainMessage();
        mes.arg1 = mIndex;
        mHandler.sendMessage(mes);

    }

    public boolean isRegistered() {
        return isRegistered;
    }

    public void setReceiver(int index) {
        // Removing any earlier receiver first keeps repeated calls from leaving two registered.
        // Subclasses call super, then create and register their own receiver.
        unregisterUserReceiver();

        isRegistered = true;
    }


    public void unregisterUserReceiver() {
        if (mReceiver != null) {
            Log.i("BaseTest", "gcy-->mReceiver.isInitialStickyBroadcast = " + mReceiver.isInitialStickyBroadcast());
            Log.i("BaseTest", "gcy-->mReceiver.isOrderedBroadcast" + mReceiver.isOrderedBroadcast());
            isRegistered = false;
            // A non-null receiver requires mContext to be set, or this throws
            // NullPointerException.
            mContext.unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    public void setTimerTask(int index, int delayTime) {
        // Cancelling first means at most one delayed run is pending. Each call builds a new
        // one-shot executor.
        cancelTimerTask();

        mIndex = index;
        this.mTimerTask = new ScheduledThreadPoolExecutor(10);
        this.mTimerTask.schedule(this, delayTime, TimeUnit.MILLISECONDS);
    }

    public void cancelTimerTask() {
        if (mTimerTask != null) {
            mTimerTask.remove(this);
            // shutdownNow also interrupts run if it is already executing on the pool thread.
            mTimerTask.shutdownNow();
            mTimerTask = null;
        }
    }


    public abstract String getTestName();
    public abstract boolean isNeedTest(Context context);

    /**
     * Created without a Looper, this Handler binds to the Looper of the thread constructing the
     * test object.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            onHandleMessage(msg.arg1);
        }

    };

    public void setContext(Context context) {
        mContext = context;
    }


    protected static int getSystemProperties(String key, int def) {
        return SystemProperties.getInt(key, def);
    }

    protected static boolean getBooleanSystemProperties(String key, boolean def) {
        return SystemProperties.getBoolean(key, def);
    }


    protected void setTestResult(int state, int msecNextTest) {
        SharedPreferences shared = mContext.getSharedPreferences("test_prefs", Context.MODE_PRIVATE);
        String clsName = this.getClass().getSimpleName();
        // The key is the runtime class's simple name, for example "BlutoothTest", so each subclass
        // overwrites only its own entry. commit writes synchronously.
        shared.edit().putInt(clsName, state).commit();

        // mCallback must be set beforehand or this throws NullPointerException; msecNextTest is
        // passed through unchanged.
        mCallback.getResult(msecNextTest);
        Log.d("BaseTest", "setTestResult: clsName: " + clsName + ", state: " + state + ", flag: " + msecNextTest);
    }

    /**
     * No-op by default; subclasses override it to release handlers or context.
     */
    public void onDestroy() {
    }

}
