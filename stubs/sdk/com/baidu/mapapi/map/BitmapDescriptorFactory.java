// 替身：百度地图 SDK 的 com.baidu.mapapi.map.BitmapDescriptorFactory。
package com.baidu.mapapi.map;

public class BitmapDescriptorFactory {

	/**
	 * Accepts any id without decoding it, whereas the SDK loads the bitmap here.
	 */
	public static BitmapDescriptor fromResource(int resourceId) {
		return new BitmapDescriptor(resourceId);
	}
}
