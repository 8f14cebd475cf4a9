/*
 * Loads the native library megjb when the application process starts, before any activity.
 */
package com.vellalia.mrjjfb;

import android.app.Application;

public class MyApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		System.loadLibrary("megjb");
	}
}
