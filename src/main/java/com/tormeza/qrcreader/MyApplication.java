/*
 * Makes one DBHelper and one analytics Tracker per process, each on first request. The getters are
 * synchronized, so concurrent first calls still share a single instance.
 */
package com.tormeza.qrcreader;

import android.app.Application;
import android.content.Context;

import com.google.android.gms.analytics.Tracker;

/**
 * Holds the app-wide database helper and analytics tracker, both made on first use.
 */
public class MyApplication extends Application {

	private DBHelper dbHelper;
	private Tracker mTracker;

	public static MyApplication getInstance(Context context) {
		// Any context can be passed, since the cast goes through its application context.
		return (MyApplication) context.getApplicationContext();
	}

	public synchronized DBHelper getDbHelper() {
		if (dbHelper == null) {
			dbHelper = new DBHelper(this);
		}
		return dbHelper;
	}

	public synchronized Tracker getDefaultTracker() {
		if (mTracker == null) {
			mTracker = new Tracker();
		}
		return mTracker;
	}
}
