/*
 * Exposes static entry points that Lua scripts call through the cocos2d-x Lua bridge, mostly
 * reading device, package, storage and clipboard state. Every method reaches the activity through
 * s_instance, which must be set before any call. Methods that take a luaCallbackFunction id build
 * a map and turn it into JSON with AUtils.map2Json. They then call the Lua function on the GL
 * thread and release the id, so each id is used once. Settings live in the private gameConf
 * preferences, which also cache the IMSI for getImsi.
 */
package com.vellalia.mrjjfb;

import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.util.HashMap;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

/**
 * 此类主要处理cocos中需要提供给Lua调用的API
 */
public class AInf {

	/**
	 * Activity used for threads, preferences, package data and intents; MRJJ.onCreate assigns it,
	 * and it must be set before any method here runs.
	 */
	public static MRJJ s_instance;
	public static String TAG = "AInf";

	public static void getAppInfo(final int luaCallbackFunction) {
		// The map is built and the Lua call and release happen on the GL thread.
		s_instance.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				HashMap<String, Object> map = new HashMap<String, Object>();
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					map.put("hasSDCard", true);
					map.put("basePath", Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator);
				} else {
					map.put("hasSDCard", false);
				}
				
				// An exception here stops filling the map, but the callback still fires, so Lua
				// may get only the storage keys plus whichever fields were set before the failure.
				try {
					PackageInfo packageInfo = s_instance.getPackageManager().getPackageInfo(s_instance.getPackageName(), PackageManager.GET_META_DATA);
					map.put("versionCode", packageInfo.versionCode);
					map.put("packageName", packageInfo.packageName);
					map.put("versionName", packageInfo.versionName);
					map.put("appID", "300008910519");
					map.put("apkPath", s_instance.getApplicationInfo().sourceDir);
					ApplicationInfo appinfo = s_instance.getBaseContext().getPackageManager().getApplicationInfo(s_instance.getBaseContext().getPackageName(), PackageManager.GET_META_DATA);
					// The channel id comes from the manifest meta-data key qd; if the application
					// has no meta-data bundle this line throws, and every later key is skipped.
					map.put("channelId", appinfo.metaData.getString("qd"));
					
					boolean showMovie = appinfo.metaData.getBoolean("dservice");
					// getBoolean gives false when the key is absent, so Lua sees dservice as "1"
					// or not at all.
					if (showMovie) {
						map.put("dservice", "1");
					}
					SharedPreferences prefs = s_instance.getSharedPreferences("gameConf", Context.MODE_PRIVATE);
					// Defaults to "0" until setSkipMovie stores a value.
					String skipMovie = prefs.getString("skipMovie", "0");
					map.put("skipMovie", skipMovie);
					
					map.put("brand", android.os.Build.BRAND);  
					map.put("model", android.os.Build.MODEL);  
					map.put("systemVersion", android.os.Build.VERSION.RELEASE);
					
				} catch (Exception e) {
					e.printStackTrace();
				} 
				String info = AUtils.map2Json(map);
				Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaCallbackFunction, info);
				// Releasing frees the Lua function reference, so the id must not be used again.
				Cocos2dxLuaJavaBridge.releaseLuaFunction(luaCallbackFunction);
			}
		});
	}
	
	public static void setSkipMovie(String val) {
		SharedPreferences prefs = s_instance.getSharedPreferences("gameConf", Context.MODE_PRIVATE);  
		// commit writes synchronously, so the value is stored before this returns and a later
		// getAppInfo reads it.
		prefs.edit().putString("skipMovie", val).commit();
	}
	/**
	 * 暂时跳过
	 */
	public static void gamePause() {
	}
	
	/**
	 * 判断剩余空间是否足够
	 * 当type==1，则检查sd卡剩余空间；反之，检查手机剩余空间
	 * 返回1代表剩余空间足够，0代表空间不足或sd卡尚未被挂载
	 * @param size 单位bytes
	 */
	public static int checkAvailableBlock(int size, int type) {
		long val;
		// Any type other than 1 checks the data partition.
		if (type == 1) {
			val = readSDCard();
		} else {
			val = readSystem();
		}
		// For example, size 1048576 with 500000 bytes free gives 0. An unmounted card makes
		// readSDCard return 0, so any positive size gives 0.
		if (val < size) {
			return 0;
		} else {
			return 1;
		}
	}
	
	public static long readSDCard() {
        String state = Environment.getExternalStorageState();
        long SDCardSize = 0;
        if (Environment.MEDIA_MOUNTED.equals(state)) {             //先判断手机的sd卡是否已经装载
            File sdcardDir = Environment.getExternalStorageDirectory();    //取得sdcard文件路径
            StatFs sf = new StatFs(sdcardDir.getPath());    //取得存储空间
            long blockSize = sf.getBlockSize();                         //获取单个存储块的大小(Byte)
            // getAvailableBlocks is an int, but multiplying by the long blockSize makes the
            // product long; 1000 blocks of 4096 bytes give 4096000.
            SDCardSize = sf.getAvailableBlocks()*blockSize;            //剩余空间大小
            }
        return SDCardSize;
    }
	
	public static long readSystem() {
        File root = Environment.getDataDirectory();
        StatFs sf = new StatFs(root.getPath());
        long blockSize = sf.getBlockSize();
        long availCount = sf.getAvailableBlocks();
        // Measures free space on the user data partition, Environment.getDataDirectory().
        return availCount * blockSize;
    }
	
	/**
	 * Lua function id stored for network-change notices; 0 means none registered. This class only
	 * stores it and never calls or releases it.
	 */
	public static int connectionChangeLuaFun = 0;
	public static void onConnectionChange(final int luaCallbackFunction) {
		connectionChangeLuaFun = luaCallbackFunction;
	}
	
	/**
	 * 打开一个链接
	 */
	public static void openLink(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		// Starts the viewer from the activity context.
		s_instance.startActivity(intent);
	}
	
	/**
	 * 返回运营商、imsi和imei信息
	 */
	public static void getImsi(final int luaCallbackFunction) {
		s_instance.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				HashMap<String, Object> map = new HashMap<String, Object>();
				String imsi = BMgr.getImsi();
				String imei = BMgr.getImei();
				SharedPreferences prefs = s_instance.getSharedPreferences("gameConf", Context.MODE_PRIVATE);
				// An empty IMSI falls back to the one last stored in gameConf, and a non-empty one
				// overwrites it. Lua therefore gets a cached value when none can be read now, or
				// "" if neither exists.
				if ("".equals(imsi)) {
					imsi = prefs.getString("imsi", "");
				} else {
					prefs.edit().putString("imsi", imsi).commit();
				}
				map.put("imsi", imsi);
				map.put("imei", imei);
				map.put("operator", BMgr.getOperator());
				String info = AUtils.map2Json(map);
				Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaCallbackFunction, info);
				Cocos2dxLuaJavaBridge.releaseLuaFunction(luaCallbackFunction);
			}
		});
	}
	
	/**
	 * 发送http post消息
	 * @param url
	 * @param param
	 * @param luaCallbackFunction
	 */
	public static void doHttpPost(String url, String param, final int luaCallbackFunction) {
		// A new client is made for each call. callback moves the result to the GL thread before
		// touching Lua.
		AsyncHttpClient client = new AsyncHttpClient();
		AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String ret) {
				System.out.println("send success");
				callback(ret);
			}
			
			@Override
			public void onFailure(Throwable e) {
				System.out.println("send failed");
				HashMap<String, Object> map = new HashMap<String, Object>();
				// Failure sends result 1 with the exception text, while success passes the raw
				// response body, so Lua must tell them apart by content.
				map.put("result", 1);
				map.put("error", e.toString());
				String ret = AUtils.map2Json(map);
				callback(ret);
			}
			
			private void callback(final String ret) {
				s_instance.runOnGLThread(new Runnable() {
					@Override
					public void run() {
						Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaCallbackFunction, ret);
						Cocos2dxLuaJavaBridge.releaseLuaFunction(luaCallbackFunction);
					}
				});
			}
		};
		RequestParams params = new RequestParams();
		// param is a list of key,value pairs split by semicolons. For example, "a,1;b,2" posts a=1
		// and b=2, while "c" or "d,3,4" is dropped because it does not split into exactly two
		// parts. An empty string posts no fields.
		if (!"".equals(param)) {
			String[] pairs = param.split(";");
			for (int i = 0; i < pairs.length; i++) {
				String[] pair = pairs[i].split(",");
				if (pair.length == 2) {
					params.put(pair[0], pair[1]);
				}
			}
		}
		
		// Timeout in milliseconds.
		client.setTimeout(5000);
		client.post(url, params, handler);
	}
	
	public static void exitGame(int luaCallbackFunction) {
		s_instance.onExit(luaCallbackFunction);
	}
	
	/**
	 * 从粘贴板复制内容
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void copyFromClipboard(final int luaCallbackFunction) {
		// The clipboard is read on the UI thread, then the text is handed to the GL thread for
		// Lua.
		s_instance.runOnUiThread(new Runnable() {
			// A field of this Runnable so the inner GL Runnable can read it; it stays "" when the
			// clipboard holds nothing.
			String ret = "";
			
			@Override
			public void run() {
				try {
					// The test is strictly greater, so Honeycomb itself takes the older text
					// clipboard path.
					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
						android.content.ClipboardManager cm = (android.content.ClipboardManager) s_instance.getSystemService(Context.CLIPBOARD_SERVICE);
						if (cm.hasPrimaryClip()) {
							ClipData cd = cm.getPrimaryClip();
							// Takes the last item of the clip and coerces it to text.
							ret = cd.getItemAt(cd.getItemCount() - 1).coerceToText(s_instance).toString();
						}
					} else {
						android.text.ClipboardManager cm = (android.text.ClipboardManager) s_instance.getSystemService(Context.CLIPBOARD_SERVICE);
						if (cm.hasText()) {
							ret = cm.getText().toString();
						}
					}
					s_instance.runOnGLThread(new Runnable() {
						@Override
						public void run() {
							Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaCallbackFunction, ret);
							Cocos2dxLuaJavaBridge.releaseLuaFunction(luaCallbackFunction);
						}
					});
				} catch (Exception e) {
					// On an exception the Lua function is neither called nor released.
					e.printStackTrace();
				}
			}
		});
	}
	
	public static void moreGame() {
		s_instance.moreGame();
	}
	
}
