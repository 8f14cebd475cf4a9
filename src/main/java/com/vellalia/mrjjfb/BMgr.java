/*
 * Holds device identifiers and drives purchases through the EgamePay SDK, reporting each result to
 * a Lua callback. Constructing it, as MRJJ.onCreate does, stores the activity and reads the IMEI
 * and IMSI into static caches. pay records the request in static fields and starts the SDK on the
 * UI thread. The listener's result then goes to payCallBack, which builds JSON on the GL thread
 * from those same fields. Only one request is held, so calling pay again before a result
 * overwrites the callback, random number and pay code.
 */
package com.vellalia.mrjjfb;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import cn.egame.terminal.paysdk.EgamePay;
import cn.egame.terminal.paysdk.EgamePayListener;

import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

public class BMgr {
	public static MRJJ mcontext;
	private static String imei = null;
	private static String imsi = null;
	private static int m_randNum;
	private static int m_luaCallbackFunction;
	/**
	 * Never reassigned, so every payment result reports 3.
	 */
	static private int operator = 3;
	
	public BMgr(MRJJ context) {
		mcontext = context;
		getImsi(mcontext);
		getImei(mcontext);
		
		payInit = 1;
	}
	
	/**
	 * Set to 1 by the constructor; isPayInit reports it.
	 */
	private static int payInit = 0;
	/**
	 * Holds the full paycode after pay, then only the alias once payReal splits it; this value is
	 * reported as payType.
	 */
	private static String payCode = null;
	
	/**
	 * paycode must be "alias,name". randNum is echoed back to Lua so the caller can match the
	 * result to its request.
	 */
	public static void pay(final String paycode, int randNum, int callbackFunction) {
		payCode = paycode;
		m_randNum = randNum;
		m_luaCallbackFunction = callbackFunction;
		mcontext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				payReal(paycode);
			}
		});
	}
	
	/**
	 * Success reports 0, while failure and cancel both report 1, so result alone does not separate
	 * them.
	 */
	static final EgamePayListener egameListener = new EgamePayListener() {
		@Override
		public void paySuccess(Map<String, String> params) {
			Toast.makeText(mcontext, "支付成功", Toast.LENGTH_SHORT).show();
			payCallBack(0);
		}

		@Override
		public void payFailed(Map<String, String> params, int error) {
			Toast.makeText(mcontext, "支付失败", Toast.LENGTH_SHORT).show();
			payCallBack(1);
		}

		@Override
		public void payCancel(Map<String, String> params) {
			Toast.makeText(mcontext, "支付取消", Toast.LENGTH_SHORT).show();
			payCallBack(1);
		}
	};
	
	private static void payReal(String paycode) {
		try {
			// A paycode without a comma makes arg[1] throw; the catch shows a toast and makes no
			// Lua callback.
			String[] arg = paycode.split(",");
			payCode = arg[0];
			String toolName = arg[1];
			
			HashMap<String, String> eParams = new HashMap<String, String>();  
	        eParams.put("toolsAlias", payCode);  
	        // Sets the SDK priority to sms.
	        eParams.put("priority", "sms");  
	        eParams.put("toolsName", toolName);  
	        EgamePay.pay(mcontext, eParams, egameListener);
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(mcontext, "购买失败", Toast.LENGTH_SHORT).show();
		}
	}
	
	private static void payCallBack(final int result) {
		mcontext.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("result", result);
				map.put("operator", operator);
				map.put("payType", payCode);
				map.put("randNum", m_randNum);
				String info = AUtils.map2Json(map);
				Cocos2dxLuaJavaBridge.callLuaFunctionWithString(m_luaCallbackFunction, info);
				Cocos2dxLuaJavaBridge.releaseLuaFunction(m_luaCallbackFunction);
			}
		});
	}
	
	private static String getImei(Context context){  
        // TelephonyManager is queried only while the cached value is null or blank; getImsi below
        // does the same.
        if (imei == null || imei.trim().length() <= 0) {  
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);  
            imei = tm.getDeviceId();  
        }  
        return imei;  
    }  
    
    private static String getImsi(Context context){  
        if (imsi == null || imsi.trim().length() <= 0) {  
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);  
            imsi = tm.getSubscriberId();  
        }  
        return imsi;  
    }  
    
    private int getOperatorByImsi(String paramsImsi) {  
        // Prefix groups map to codes: the first group gives 5, the second 2, the third 3, any
        // other prefix 0, and null stays -1. For example, an IMSI starting 46001 gives 2.
        int operators = -1; // 未知运营商  
        if (paramsImsi != null) {  
            if (paramsImsi.startsWith("46000") ||  
                paramsImsi.startsWith("46002") ||  
                paramsImsi.startsWith("46007") || 
                paramsImsi.startsWith("46020")) {  
                operators = 5;  
            } else if (paramsImsi.startsWith("46001") ||  
            		paramsImsi.startsWith("46006") ||  
            		paramsImsi.startsWith("46009")) {  
                operators = 2;  
            } else if (paramsImsi.startsWith("46003") ||  
            		paramsImsi.startsWith("46005") ||  
            		paramsImsi.startsWith("46011")) {  
                operators = 3;  
            } else {  
                operators = 0;  
            }  
        }  
  
        return operators;  
    }  

	
	public static int getOperator() {
		return operator;
	}
	
	public static String getImsi() {
		// Returns "" rather than null, which the empty check in AInf.getImsi depends on.
		if (imsi == null) {
			return "";
		}
		return imsi;
	}

	public static String getImei() {
		if (imei == null) {
			return "";
		}
		return imei;
	}
	
	public static int isPayInit() {
		return payInit;
	}

}
