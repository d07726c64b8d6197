/*
 * Always logs at debug level under one fixed tag; the two-argument form puts the label first, and
 * null prints as "null".
 */
package com.lantatix.nfc;

import android.util.Log;

/**
 * 调试日志
 */
public class DebugManager {
	private static final String TAG = "DebugManager";

	public static void println(String msg) {
		Log.d(TAG, String.valueOf(msg));
	}

	public static void println(String tag, String msg) {
		Log.d(TAG, tag + String.valueOf(msg));
	}
}
