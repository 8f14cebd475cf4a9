/*
 * Prints the application class, the launcher activity, its first content view and
 * BMgr.isPayInit(), so startup can be inspected without assertions.
 */
package com.vellalia.mrjjfb;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the game as Android would: the launcher intent from the package manager, then create,
 * start and resume. Run it with mvn -q test -Dtest=Launch.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// This is null when the manifest declares no launcher activity, and the next line then
		// throws NullPointerException.
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// asSubclass throws ClassCastException if the launcher class is not an Activity.
		Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, intent).create().start().resume().get();
		System.out.println("application: " + app.getClass().getName());
		System.out.println("activity: " + activity.getClass().getName());
		ViewGroup content = activity.findViewById(android.R.id.content);
		// Child 0 of android.R.id.content is the view set in onCreate, which Cocos2dxActivity
		// makes a Cocos2dxGLSurfaceView.
		System.out.println("content view: " + content.getChildAt(0).getClass().getName());
		System.out.println("BMgr.isPayInit(): " + BMgr.isPayInit());
	}
}
