/*
 * Main cocos2d-x activity that loads the native game library, wires up the helper classes and owns
 * the payment SDK lifecycle. onCreate creates BMgr and sets AInf.s_instance before the SDK and
 * network helpers start, so Lua calls into either class find the activity. A connectivity receiver
 * is registered on create and unregistered on destroy or in the exit flow.
 */
package com.vellalia.mrjjfb;

import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;

import cn.egame.terminal.paysdk.EgameExitListener;
import cn.egame.terminal.paysdk.EgamePay;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.utils.PSNative;
import org.cocos2dx.utils.PSNetwork;

public class MRJJ extends Cocos2dxActivity {
	protected Cocos2dxActivity activity;
	static {
		// Loaded when the class initialises, before any instance exists.
		System.loadLibrary("game");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new BMgr(this);
		AInf.s_instance = this;
		activity = this;
		PSNative.init(this);
		PSNetwork.init(this);
		
		// 注册应用网络状态广播接收器
		registerReceiver();
		EgamePay.init(this);
	}
	
    @Override
    public Cocos2dxGLSurfaceView onCreateView() {
    	Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
    	// MRJJ should create stencil buffer
    	glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
        return glSurfaceView;
    }
    
    private ConnChgReceiver connectionChangeReceiver;
	/**
	 * 注册应用网络状态广播接收器
	 */
	private void registerReceiver() {
		// 注册网络加测广播接收器
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		connectionChangeReceiver = new ConnChgReceiver();
		registerReceiver(connectionChangeReceiver, filter);
	}
	
	@Override
	protected void onDestroy() {
		unregisterReceiver(connectionChangeReceiver);
		super.onDestroy();
	}
	
	public void onExit(final int luaCallback) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The exit callback unregisters the receiver, finishes the activity and kills the
				// process. Cancel leaves the game running and releases the Lua callback uncalled.
				EgamePay.exit(activity, new EgameExitListener() {

					@Override
					public void exit() {
						Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaCallback, "");
						Cocos2dxLuaJavaBridge.releaseLuaFunction(luaCallback);
						activity.unregisterReceiver(connectionChangeReceiver);
						activity.finish();
						System.exit(0);
					}

					@Override
					public void cancel() {
						// 取消退出游戏，只释放回调
						Cocos2dxLuaJavaBridge.releaseLuaFunction(luaCallback);
					}
				});
			}
		});
	}
	
	public void moreGame() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Opens the SDK's more-games screen with this activity.
				EgamePay.moreGame(MRJJ.this);
			}
		});
	}
}
