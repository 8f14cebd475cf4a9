/*
 * Forwards each connectivity broadcast to the Lua handle held in AInf.connectionChangeLuaFun and
 * skips it while that handle is 0. The state goes as JSON built by AUtils.map2Json and is
 * delivered through AInf.s_instance.runOnGLThread.
 */
package com.vellalia.mrjjfb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.HashMap;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

/**
 * 网络状态变化时通知Lua
 */
public class ConnChgReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		final int luaCallbackFunction = AInf.connectionChangeLuaFun;
		if (luaCallbackFunction == 0) {
			return;
		}
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		HashMap<String, Object> map = new HashMap<String, Object>();
		// No active network gives null and counts as down: Wi-Fi up sends
		// {"connected":true,"type":"WIFI"}, while no network sends {"connected":false} with no
		// type key.
		boolean connected = info != null && info.isConnected();
		map.put("connected", connected);
		if (connected) {
			map.put("type", info.getTypeName());
		}
		final String state = AUtils.map2Json(map);
		// 不释放Lua回调，之后的变化还要用它
		AInf.s_instance.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaCallbackFunction, state);
			}
		});
	}
}
