// Stand-in for the cocos2d-x Lua bridge and the Lua functions behind its handles, which are not in
// this project: it records and prints each string sent to a handle and each release.
package org.cocos2dx.lib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Cocos2dxLuaJavaBridge {
	public static final Map<Integer, List<String>> calls = new HashMap<Integer, List<String>>();
	public static final List<Integer> released = new ArrayList<Integer>();

	/**
	 * In cocos2d-x this is native, calls the Lua function and returns an int.
	 */
	public static synchronized void callLuaFunctionWithString(int handle, String value) {
		System.out.println("lua " + handle + " <- " + value);
		if (!calls.containsKey(handle)) {
			calls.put(handle, new ArrayList<String>());
		}
		calls.get(handle).add(value);
	}

	public static synchronized void releaseLuaFunction(int handle) {
		System.out.println("lua " + handle + " released");
		released.add(handle);
	}
}
