/*
 * Posts work to the main thread through one lazily created shared Handler. Each runnable is
 * wrapped so that anything it throws is logged instead of escaping into the main thread's message
 * loop.
 */
package com.zallalio.aging.engine;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class TaskUtils {

	private static Handler mHandler;

	public static Handler handler() {
		if (mHandler == null)
			mHandler = new Handler(Looper.getMainLooper());
		else {
			// The cached handler is rebuilt if its looper is ever not the main looper, so posted
			// work always targets the main thread.
			if (mHandler.getLooper() != Looper.getMainLooper())
				mHandler = new Handler(Looper.getMainLooper());
		}
		return mHandler;
	}

	public static boolean runOnUiThread(Runnable runnable) {
		return handler().post(new RunnableAdapter(runnable));
	}

	public static class RunnableAdapter implements Runnable {

		private Runnable runnable;

		public RunnableAdapter(Runnable runnable) {
			this.runnable = runnable;
		}

		@Override
		public void run() {
			// Throwable is caught, not just Exception, so even errors are only logged.
			try {
				runnable.run();
			} catch (Throwable e) {
				Log.e("RunnableAdapter", "running task occurs exception:", e);
			}
		}
	}
}
