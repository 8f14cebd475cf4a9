package com.vellalia.mrjjfb;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.ViewGroup;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each job called as the game's Lua calls it, its answer read from the Lua bridge stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MRJJTest {
	private static MRJJ start() {
		return Robolectric.buildActivity(MRJJ.class).create().start().resume().get();
	}

	private static boolean receiverRegistered() {
		return !shadowOf(RuntimeEnvironment.getApplication())
				.getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)).isEmpty();
	}

	@Test
	public void startSetsUpGame() {
		MRJJ activity = start();
		assertTrue(activity.getApplication() instanceof MyApplication);
		assertSame(activity, AInf.s_instance);
		assertEquals(1, BMgr.isPayInit());
		ViewGroup content = activity.findViewById(android.R.id.content);
		assertTrue(content.getChildAt(0) instanceof Cocos2dxGLSurfaceView);
		assertTrue(receiverRegistered());
	}
}
