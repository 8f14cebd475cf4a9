/*
 * Serialises a string-keyed map into JSON text through org.json's JSONObject.
 */
package com.vellalia.mrjjfb;

import java.util.HashMap;

import org.json.JSONObject;

public class AUtils {
	/**
	 * 把map转成json字符串，传给Lua
	 */
	public static String map2Json(HashMap<String, Object> map) {
		return new JSONObject(map).toString();
	}
}
