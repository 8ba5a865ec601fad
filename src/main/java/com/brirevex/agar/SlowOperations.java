/*
 * Runs Runnables one at a time on a single lowest-priority daemon HandlerThread, optionally
 * delayed by a number of seconds. The thread is created on demand. It quits itself once no run is
 * pending ThreadTimeOut seconds after the latest scheduled run, and the next call rebuilds it.
 * mRunning and mLastRan show which task is running or ran last.
 */
package com.brirevex.agar;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;

class SlowOperations {
	static final int ThreadTimeOut = 30;

	private static final int OP_TIMEOUT = 1;
	private static final int OP_RUN = 0;
	
	static Runnable mRunning;
	static Runnable mLastRan;
	private static Handler mHandler = null;
	static HandlerThread mHandlerThread = null;
	private static long last_scheduled_event = 0;
	
	private static Object syncpoint = new Object();
	
	static void call(Runnable runnable) {
		call(runnable, 0, false);
	}
	
	/**
	 * The delay is in seconds. With ifabsent set, nothing is posted when the same Runnable is
	 * already queued, whatever its time.
	 */
	static void call(Runnable runnable, int howlongfromnow, boolean ifabsent) {
		synchronized(syncpoint){
			ensureThread();
			if(!(ifabsent && mHandler.hasMessages(OP_RUN, runnable)))
			{
				long when = updateTimeout(howlongfromnow);
				mHandler.sendMessageAtTime(mHandler.obtainMessage(OP_RUN, runnable), when);
			}
		}
	}

	
	private static void ensureThread() {
		synchronized(syncpoint) {
			if(mHandlerThread == null) {
				mHandlerThread = new HandlerThread("Brirevex.SlowOperations", Process.THREAD_PRIORITY_LOWEST);
				mHandlerThread.setUncaughtExceptionHandler(Agar.mUncaughtExceptionHandler);
				mHandlerThread.setDaemon(true);
				mHandlerThread.start();
			}
			if(mHandler == null) {
				mHandler = new Handler(mHandlerThread.getLooper()) {
					@Override
					public void dispatchMessage(Message msg) {
						try {
							switch(msg.what) {
							case OP_RUN:
								try {
									mRunning = (Runnable) msg.obj;
									mRunning.run();
								} finally {
									mLastRan = mRunning;
									mRunning = null;
				          		}
	
								break;
							case OP_TIMEOUT:
								synchronized(syncpoint) {
									// Pending runs keep the thread alive. Otherwise the looper
									// quits and both references are cleared, so ensureThread
									// builds a new pair.
									if(hasMessages(OP_RUN))
										break;
									mHandler.getLooper().quit();
									mHandler = null;
									mHandlerThread = null;
									
									/* Don't set last_scheduled_event = 0. */
									mLastRan = null;
								}
								break;
							}
						} catch (Exception e){Agar.reportException(e);}
					}
				};
			}
		}
	}

	static boolean hasRunnable(Runnable runnable) {
		synchronized(syncpoint) {
			return mHandler != null && mHandler.hasMessages(OP_RUN, runnable);
		}
	}
	
	static void removeRunnable(Runnable runnable) {
		synchronized(syncpoint) {
			if(mHandler != null)
				mHandler.removeMessages(OP_RUN, runnable);
		}
	}
	
	/**
	 * Only ever moves the idle timeout later. A 5 s call at uptime 10000 ms schedules 15000 with a
	 * timeout at 45000; a later 0 s call at 12000 leaves that timeout in place.
	 */
	private static long updateTimeout(long howlongfromnow) {
		long start = SystemClock.uptimeMillis();
		long scheduled = start + (howlongfromnow * 1000);
		if(scheduled > last_scheduled_event) {
			last_scheduled_event = scheduled;
			// Cancel existing messages
			mHandler.removeMessages(OP_TIMEOUT);
			// Post the new message at future scheduled time + timeout time
			mHandler.sendEmptyMessageAtTime(OP_TIMEOUT, last_scheduled_event + (ThreadTimeOut * 1000));
		}
		return start + (howlongfromnow * 1000);
	}

}
