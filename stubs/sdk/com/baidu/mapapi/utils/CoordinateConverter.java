// 替身：百度地图 SDK 的 com.baidu.mapapi.utils.CoordinateConverter（常用坐标转百度坐标，真实换算）。
package com.baidu.mapapi.utils;

import com.baidu.mapapi.model.LatLng;

public class CoordinateConverter {

	/**
	 * Only COMMON exists here; the SDK enum also offers GPS.
	 */
	public enum CoordType {
		COMMON
	}

	private CoordType from;
	private LatLng coord;

	public CoordinateConverter from(CoordType from) {
		this.from = from;
		return this;
	}

	public CoordinateConverter coord(LatLng coord) {
		this.coord = coord;
		return this;
	}

	// 与 utils/MapUtils.map_tx2bd 相同的换算
	public LatLng convert() {
		if (from == null || coord == null) {
			return null;
		}
		double x_pi = 3.14159265358979324 * 3000.0 / 180.0;
		double x = coord.longitude + 0.0065;
		double y = coord.latitude + 0.006;
		double z = Math.sqrt(x * x + y * y) + 0.00002 * Math.sin(y * x_pi);
		double theta = Math.atan2(y, x) + 0.000003 * Math.cos(x * x_pi);
		return new LatLng(z * Math.sin(theta), z * Math.cos(theta));
	}
}
