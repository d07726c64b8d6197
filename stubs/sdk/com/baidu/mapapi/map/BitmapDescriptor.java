// 替身：百度地图 SDK 的 com.baidu.mapapi.map.BitmapDescriptor（覆盖物图标，记下资源 id）。
package com.baidu.mapapi.map;

public class BitmapDescriptor {

	/**
	 * Keeps only the id; no bitmap is ever loaded.
	 */
	final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}
}
