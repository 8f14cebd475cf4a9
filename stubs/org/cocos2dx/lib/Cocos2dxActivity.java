// Stand-in for the cocos2d-x engine's activity, which is not in this project: it shows the view
// that onCreateView() gives and, having no GL thread, runs GL-thread work on the main thread.
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(onCreateView());
	}

	public Cocos2dxGLSurfaceView onCreateView() {
		return new Cocos2dxGLSurfaceView(this);
	}

	/**
	 * cocos2d-x instead queues this on its GL view's render thread.
	 */
	public void runOnGLThread(Runnable runnable) {
		runOnUiThread(runnable);
	}
}
