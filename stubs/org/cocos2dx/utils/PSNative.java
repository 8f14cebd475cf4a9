// Stand-in for the engine's native helper, which is not in this project: it keeps the activity.
package org.cocos2dx.utils;

import android.app.Activity;

public class PSNative {
	static Activity activity;

	public static void init(Activity activity) {
		PSNative.activity = activity;
	}
}
