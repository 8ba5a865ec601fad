/*
 * Keeps process-wide static state about which activity is in front and which scan threads are
 * live, so other code can query it without a service reference. trackActivity adds each activity
 * to a list, makes it the current record and installs a callback wrapper on its window.
 * postStartTask reads that current record and the running and hintPending flags to post a
 * StartScanTask to the main-thread handler. onCreate must run before postStartTask or
 * onStartCommand, because it creates both handlers those calls use. Thread control swaps
 * ScanThread entries under a lock on the threads list, and currentActivity reads the resumed
 * activity out of the framework by reflection.
 */
package com.pelranor.tvconnector.sdk.service;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.view.Window;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PelranorScanService extends Service {
	static PelranorScanService instance;
	static MainHandler mainHandler;
	private static Handler uiHandler;
    
	static ActivityRecord currentRecord;
	static List records = new ArrayList();
	
	static boolean ready = true;
	static boolean running = false;
	/**
	 * Set when a StartScanTask is posted and cleared only by clearHintPending or finishAllRecords;
	 * while it is true, postStartTask posts nothing.
	 */
	static boolean hintPending = false;
	
	static List threads = new ArrayList();
	/**
	 * Finishes each tracked activity that is not already finishing, skipping null entries, then
	 * resets both flags so postStartTask can post again; the records themselves stay in the list.
	 */
	public static void finishAllRecords() {
		for (int i = 0; i <records.size(); i++) {
			ActivityRecord r = (ActivityRecord) records.get(i);
			if (r != null && r.activity != null && !r.activity.isFinishing()) {
				r.activity.finish();
			}
		}
		running = false;
		hintPending = false;
	}

	// Makes the activity the current record and wraps its window callback once
	static void trackActivity(Activity activity) {
		ActivityRecord record = null;
		// Each record visited is marked inactive, but the loop stops at the match, so records
		// after it keep whatever active flag they had.
		for (int i = 0; i < records.size(); i++) {
			ActivityRecord r = (ActivityRecord) records.get(i);
			r.active = false;
			if (r.activity != null && r.activity == activity) {
				record = r;
				break;
			}
		}
		if (record == null) {
			record = new ActivityRecord();
			records.add(record);
		}
		record.activity = activity;
		Window.Callback callback = activity.getWindow().getCallback();
		// The wrapper is reused only if the window still holds the exact instance installed
		// earlier; on a first visit, or if the callback was replaced since, the current callback
		// is wrapped again.
		if (record.callbackWrapper != null && record.callbackWrapper == callback) {
			record.active = true;
			currentRecord = record;
		} else {
			record.callbackWrapper = new WindowCallbackWrapper(callback);
			activity.getWindow().setCallback(record.callbackWrapper);
			record.active = true;
			currentRecord = record;
		}
	}
    
    public static void postStartTask() {
    	if (running) return;
    	if (hintPending) return;
    	
    	// Passes when no activity is tracked or the tracked one is active; the next check then
    	// blocks any activity whose simple class name contains LoadCfgActivity.
    	if ((currentRecord != null && currentRecord.active) || currentRecord == null) {
	        if (currentRecord == null || !currentRecord.activity.getClass().getSimpleName().contains("LoadCfgActivity")) {
	    		hintPending = true;
	    		uiHandler.post(new StartScanTask());
	        }
    	}
    }
    public static boolean isOnHintScreen(){
    	// Matching is by substring of the full class name, not equality, so any name containing
    	// this text counts.
    	return currentRecord!=null && currentRecord.activity.getClass().getName().contains("com.pelranor.tvconnector.sdk.ui.HintActivity");
    }
    
    public static boolean isOnPelranorScreen(){
    	return currentRecord!=null && currentRecord.activity.getClass().getName().contains("com.pelranor");
    }
    
    public static boolean isOnScanScreen(){
    	boolean isOnScanScreen=false;
    	if(currentRecord!=null){
    		String nameClass=currentRecord.activity.getClass().getName();
    		// Exact name matches; the hint screen also counts as a scan screen.
    		if(nameClass.equals("com.pelranor.tvconnector.sdk.ui.ScanHandle") || nameClass.equals("com.pelranor.tvconnector.sdk.ui.PelranorVHandle")|| nameClass.equals("com.pelranor.tvconnector.sdk.ui.HintActivity")){
    			isOnScanScreen=true;
    		}
    	}
    	return isOnScanScreen;
    }

	static void clearCurrentRecord() {
		currentRecord = null;
	}

	static void stopThreads() {
		// The lock keeps restartThread from adding a thread between flagging and clearing; threads
		// are only flagged through stopped here, not interrupted or joined.
		synchronized (threads) {
			for (int i = 0; i < threads.size(); i++) {
				((ScanThread) threads.get(i)).stopped = true;
			}
			threads.clear();
		}
	}

	static void clearHintPending() {
		hintPending = false;
	}

	// Stops all running threads and starts a fresh one
	static void restartThread() {
		synchronized (threads) {
			for (int i = 0; i < threads.size(); i++) {
				((ScanThread) threads.get(i)).stopped = true;
			}
			threads.clear();
			// Start and add both happen inside the lock, so the list never holds a thread from
			// before the restart.
			ScanThread thread = new ScanThread();
			thread.start();
			threads.add(thread);
		}
	}
	
	static Activity currentActivity() {
		try {
			// Walks the framework's map of activity records by reflection and returns the first
			// one whose isResumed gives true; the map's iteration order decides ties, and any
			// reflective failure prints a trace and yields null, as does finding no resumed
			// activity.
			Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
			Class<?> activityClientRecordClass = Class.forName("android.app.ActivityThread$ActivityClientRecord");
			Field activityField = activityClientRecordClass.getDeclaredField("activity");
			activityField.setAccessible(true);
			Method currentActivityThreadMethod = activityThreadClass.getDeclaredMethod("currentActivityThread");
			Object currentActivityThread = currentActivityThreadMethod.invoke(currentActivityThreadMethod);
			Field mActivitiesField = activityThreadClass.getDeclaredField("mActivities");
			mActivitiesField.setAccessible(true);
			Map<Object, Object> mActivities = (Map<Object,Object>) mActivitiesField.get(currentActivityThread);
			for (Iterator iterator = mActivities.keySet().iterator(); iterator.hasNext();) {
				Object activityRecord = mActivities.get(iterator.next());
				Activity activity = (Activity)activityField.get(activityRecord);
				boolean isResumed = (Boolean) Activity.class.getDeclaredMethod("isResumed").invoke(activity);
				if(isResumed) {
					return activity;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	@Override
	public IBinder onBind(Intent intent) {		
		return null;
	}

	@Override
	public void onCreate() {
		instance = this;
		ready = true;
		super.onCreate();
		// Both handlers use the main looper, so tasks posted through them run on the UI thread.
		mainHandler = new MainHandler(getMainLooper());
		uiHandler = new Handler(getMainLooper());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();		
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Each start command sends message 0 to mainHandler, so repeated starts deliver repeated
		// messages.
		mainHandler.obtainMessage(0).sendToTarget();
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
	}
	
	
	
}
