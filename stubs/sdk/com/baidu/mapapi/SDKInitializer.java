// 替身：百度地图 SDK 的 com.baidu.mapapi.SDKInitializer（只含应用调用的成员）。
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {

	private static Context context;

	/**
	 * Only stores the context; the real call starts the map engine.
	 */
	public static void initialize(Context context) {
		SDKInitializer.context = context;
	}
}
