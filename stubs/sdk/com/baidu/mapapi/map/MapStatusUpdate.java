// 替身：百度地图 SDK 的 com.baidu.mapapi.map.MapStatusUpdate（一次地图状态变更）。
package com.baidu.mapapi.map;

public class MapStatusUpdate {

	final MapStatus status;

	MapStatusUpdate(MapStatus status) {
		this.status = status;
	}
}
