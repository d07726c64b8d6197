// 替身：百度地图 SDK 的 com.baidu.mapapi.map.BaiduMap（保存给它的状态、类型和覆盖物）。
package com.baidu.mapapi.map;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {

	public static final int MAP_TYPE_NORMAL = 1;

	private MapStatus mapStatus;
	private int mapType = MAP_TYPE_NORMAL;
	private List<OverlayOptions> overlays = new ArrayList<OverlayOptions>();

	BaiduMap() {
	}

	public void setMapStatus(MapStatusUpdate update) {
		mapStatus = update.status;
	}

	public void setMapType(int mapType) {
		this.mapType = mapType;
	}

	/**
	 * Only records the options; the real addOverlay draws them and returns an Overlay.
	 */
	public void addOverlay(OverlayOptions options) {
		overlays.add(options);
	}
}
