/*
 * Logs at info or error level under the caller's tag only while SDKBrabebexSwitch.bDebugManager is
 * true, checked on every call; null messages print as "null".
 */
package com.lantatix.util;

import android.util.Log;

/**
 * 调试日志，SDKBrabebexSwitch.bDebugManager 打开时输出
 */
public class SDKDebugManager {

	public static void printlni(String tag, String msg) {
		if (SDKBrabebexSwitch.bDebugManager)
			Log.i(tag, String.valueOf(msg));
	}

	public static void printlne(String tag, String msg) {
		if (SDKBrabebexSwitch.bDebugManager)
			Log.e(tag, String.valueOf(msg));
	}
}
