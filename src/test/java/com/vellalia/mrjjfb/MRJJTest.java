/*
 * Robolectric tests that start MRJJ, call one AInf or BMgr entry point with its own handle, and
 * check what the recording Cocos2dxLuaJavaBridge holds for that handle. Its maps are static, so
 * distinct handles keep tests apart. Posted work runs only when idle() or waitFor() drains the
 * main looper.
 */
package com.vellalia.mrjjfb;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;

import cn.egame.terminal.paysdk.EgamePay;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.security.Permission;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Each job called as the game's Lua calls it, its answer read from the Lua bridge stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MRJJTest {
	/**
	 * Runs the full create, start and resume lifecycle; a second call builds a new activity, so
	 * startup reads changed telephony state.
	 */
	private static MRJJ start() {
		return Robolectric.buildActivity(MRJJ.class).create().start().resume().get();
	}

	/**
	 * Gives null when nothing reached the handle.
	 */
	private static List<String> lua(int handle) {
		return Cocos2dxLuaJavaBridge.calls.get(handle);
	}

	/**
	 * Fails on zero or duplicate answers, then parses the single answer as JSON.
	 */
	private static JSONObject answer(int handle) throws Exception {
		assertEquals(1, lua(handle).size());
		return new JSONObject(lua(handle).get(0));
	}

	/**
	 * Robolectric's paused main looper runs posted work, such as broadcasts, only when idled.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Start registers this receiver, and the exit path removes it.
	 */
	private static boolean receiverRegistered() {
		return !shadowOf(RuntimeEnvironment.getApplication())
				.getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)).isEmpty();
	}

	@Test
	public void startSetsUpGame() {
		MRJJ activity = start();
		assertTrue(activity.getApplication() instanceof MyApplication);
		// ConnChgReceiver posts through AInf.s_instance, so it must be this activity.
		assertSame(activity, AInf.s_instance);
		// Pay initialisation reports 1 once startup is done.
		assertEquals(1, BMgr.isPayInit());
		ViewGroup content = activity.findViewById(android.R.id.content);
		assertTrue(content.getChildAt(0) instanceof Cocos2dxGLSurfaceView);
		assertTrue(receiverRegistered());
	}

	@Test
	public void appInfoReportsManifestStorageAndSkipMovie() throws Exception {
		start();
		// With storage removed, hasSDCard is false and the basePath key is absent.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		AInf.getAppInfo(11);
		JSONObject info = answer(11);
		// One-shot answers release their handle, while the connection handle is kept.
		assertTrue(Cocos2dxLuaJavaBridge.released.contains(11));
		// packageName, versionCode and versionName match the manifest; channelId and dservice come
		// back as strings.
		assertEquals("com.vellalia.mrjjfb", info.getString("packageName"));
		assertEquals(1, info.getInt("versionCode"));
		assertEquals("1.0", info.getString("versionName"));
		assertEquals("vellalia", info.getString("channelId"));
		assertEquals("1", info.getString("dservice"));
		assertEquals("0", info.getString("skipMovie"));
		assertFalse(info.getBoolean("hasSDCard"));
		assertFalse(info.has("basePath"));

		// The value set here is reported by later getAppInfo answers.
		AInf.setSkipMovie("1");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AInf.getAppInfo(12);
		info = answer(12);
		assertEquals("1", info.getString("skipMovie"));
		assertTrue(info.getBoolean("hasSDCard"));
		// basePath is the external storage path ending in a separator.
		assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator, info.getString("basePath"));
	}

	@Test
	public void checkAvailableBlockComparesFreeBytes() {
		start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Available blocks are 10 on external storage, 90 on root and 20 on data.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 10, 10);
		ShadowStatFs.registerStats(Environment.getRootDirectory(), 100, 90, 90);
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 20, 20);
		// ShadowStatFs gives every path the same block size, so one value serves all three.
		int block = new StatFs(Environment.getDataDirectory().getPath()).getBlockSize();
		// Type 1 checks external storage inclusively: 10 blocks pass and one byte more fails,
		// while root's 90 blocks would pass both.
		assertEquals(1, AInf.checkAvailableBlock(10 * block, 1));
		assertEquals(0, AInf.checkAvailableBlock(10 * block + 1, 1));
		// Type 2 checks the data directory the same way, with a limit of 20 blocks.
		assertEquals(1, AInf.checkAvailableBlock(20 * block, 2));
		assertEquals(0, AInf.checkAvailableBlock(20 * block + 1, 2));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		// With storage unmounted, type 1 answers 0 even for one byte.
		assertEquals(0, AInf.checkAvailableBlock(1, 1));
	}

	@Test
	public void connectionChangesReachStoredHandle() throws Exception {
		MRJJ activity = start();
		Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		// Handle 0 disables the callback, so lua(0) stays null.
		AInf.connectionChangeLuaFun = 0;
		activity.sendBroadcast(change);
		idle();
		assertNull(lua(0));

		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		// getTypeName returns this field, which gives the answer a known type.
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf(cm).setActiveNetworkInfo(wifi);
		AInf.onConnectionChange(41);
		activity.sendBroadcast(change);
		idle();
		// With no network, the answer has connected false and no type key.
		shadowOf(cm).setActiveNetworkInfo(null);
		activity.sendBroadcast(change);
		idle();
		assertEquals(2, lua(41).size());
		JSONObject up = new JSONObject(lua(41).get(0));
		assertTrue(up.getBoolean("connected"));
		assertEquals("WIFI", up.getString("type"));
		assertEquals("{\"connected\":false}", lua(41).get(1));
		assertFalse(Cocos2dxLuaJavaBridge.released.contains(41));
	}

	@Test
	public void openLinkViewsUrl() {
		MRJJ activity = start();
		AInf.openLink("http://example.com/a");
		// Robolectric records the started intent instead of opening a browser.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://example.com/a", intent.getDataString());
	}

	@Test
	public void imsiFallsBackToStoredOne() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// The stored imsi is the fallback while telephony reports no subscriber ID.
		app.getSharedPreferences("gameConf", Context.MODE_PRIVATE).edit().putString("imsi", "460030000000001").commit();
		start();
		AInf.getImsi(51);
		assertEquals("460030000000001", answer(51).getString("imsi"));

		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// A reported ID wins, adds imei and overwrites the stored value.
		shadowOf(tm).setSubscriberId("460031234567890");
		shadowOf(tm).setDeviceId("860000000000001");
		start();
		AInf.getImsi(52);
		JSONObject sim = answer(52);
		assertEquals("460031234567890", sim.getString("imsi"));
		assertEquals("860000000000001", sim.getString("imei"));
		assertEquals(3, sim.getInt("operator"));
		assertEquals("460031234567890", app.getSharedPreferences("gameConf", Context.MODE_PRIVATE).getString("imsi", ""));
	}

	/**
	 * Polls 400 times at 50 ms, about 20 seconds, idling each round; on timeout lua(handle) stays
	 * null and the caller's next read fails.
	 */
	private static void waitFor(int handle) throws InterruptedException {
		for (int i = 0; i < 400 && lua(handle) == null; i++) {
			Thread.sleep(50);
			idle();
		}
	}

	@Test
	public void httpPostSendsPairsAndReportsFailure() throws Exception {
		start();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Echoes the body, so Lua receives exactly the posted form.
		server.createContext("/", exchange -> {
			byte[] body = exchange.getRequestBody().readAllBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			// Pairs are split on ';' and names from values on ','; "c" lacks a value and is
			// dropped, leaving a=1 and b=2.
			AInf.doHttpPost("http://127.0.0.1:" + server.getAddress().getPort() + "/", "a,1;b,2;c", 61);
			waitFor(61);
		} finally {
			server.stop(0);
		}
		// The set comparison does not depend on pair order; a success answer is the raw response,
		// not JSON.
		assertEquals(new HashSet<String>(Arrays.asList("a=1", "b=2")), new HashSet<String>(Arrays.asList(lua(61).get(0).split("&"))));
		assertTrue(Cocos2dxLuaJavaBridge.released.contains(61));

		int port;
		// Closing the freshly bound port leaves nothing listening there, so the post fails.
		try (ServerSocket closed = new ServerSocket(0)) {
			port = closed.getLocalPort();
		}
		AInf.doHttpPost("http://127.0.0.1:" + port + "/", "", 62);
		waitFor(62);
		JSONObject failure = answer(62);
		assertEquals(1, failure.getInt("result"));
		assertTrue(failure.has("error"));
	}

	@Test
	public void clipboardGivesLastItem() {
		MRJJ activity = start();
		ClipData clip = ClipData.newPlainText("text", "first");
		clip.addItem(new ClipData.Item("second"));
		((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(clip);
		AInf.copyFromClipboard(71);
		// Only the last clip item is sent.
		assertEquals(Arrays.asList("second"), lua(71));
	}

	@Test
	public void payAnswersUnpaidPaidAndRejectsBadCode() throws Exception {
		start();
		// payType is the text before the comma, randNum echoes 7, and a refused payment gives
		// result 1.
		BMgr.pay("gold,金币", 7, 81);
		JSONObject result = answer(81);
		assertEquals(1, result.getInt("result"));
		assertEquals(3, result.getInt("operator"));
		assertEquals("gold", result.getString("payType"));
		assertEquals(7, result.getInt("randNum"));
		assertEquals("支付失败", ShadowToast.getTextOfLatestToast());

		// EgamePay's paid flag is static, so finally restores failing payments for later tests.
		EgamePay.setPaid(true);
		try {
			BMgr.pay("gold,金币", 8, 82);
		} finally {
			EgamePay.setPaid(false);
		}
		assertEquals(0, answer(82).getInt("result"));
		assertEquals("支付成功", ShadowToast.getTextOfLatestToast());

		// A code without a comma only shows a toast and sends no Lua answer.
		BMgr.pay("gold", 9, 83);
		assertEquals("购买失败", ShadowToast.getTextOfLatestToast());
		assertNull(lua(83));
	}

	/** Loaded by the system class loader: a copy inside Robolectric's sandbox overflows the stack. */
	public static class NoExit extends SecurityManager {
		@Override
		public void checkPermission(Permission perm) {
		}

		@Override
		public void checkExit(int status) {
			throw new SecurityException("exit " + status);
		}
	}

	@Test
	public void exitDialogCancelsOrEndsGame() throws Exception {
		MRJJ activity = start();
		AInf.exitGame(91);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// Cancelling sends nothing to Lua and keeps the activity running.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertNull(lua(91));
		assertFalse(activity.isFinishing());

		AInf.exitGame(92);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// On Java 18 and later this needs -Djava.security.manager=allow, or setSecurityManager
		// throws UnsupportedOperationException.
		ClassLoader system = ClassLoader.getSystemClassLoader();
		System.setSecurityManager((SecurityManager) system.loadClass(NoExit.class.getName()).getDeclaredConstructor().newInstance());
		try {
			// The exit work runs as the looper drains, and status 0 surfaces as this exception.
			SecurityException exit = assertThrows(SecurityException.class, MRJJTest::idle);
			assertEquals("exit 0", exit.getMessage());
		} finally {
			System.setSecurityManager(null);
		}
		// Before exiting, the game sends an empty string to Lua, releases the handle, removes the
		// receiver and finishes the activity.
		assertEquals(Arrays.asList(""), lua(92));
		assertTrue(Cocos2dxLuaJavaBridge.released.contains(92));
		assertFalse(receiverRegistered());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void moreGameReachesPaySdk() {
		start();
		// The call reaches EgamePay, which shows this toast.
		AInf.moreGame();
		assertEquals("更多游戏", ShadowToast.getTextOfLatestToast());
	}
}
