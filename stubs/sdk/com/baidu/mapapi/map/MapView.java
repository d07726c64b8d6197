// 替身：百度地图 SDK 的 com.baidu.mapapi.map.MapView（可由布局填充，只画一块素色视图）。
package com.baidu.mapapi.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class MapView extends View {

	private BaiduMap map = new BaiduMap();

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(0xFFEAE6DC);
	}

	public BaiduMap getMap() {
		return map;
	}

	/**
	 * Empty, like onPause and onDestroy, while the SDK's MapView drives its renderer through these
	 * calls.
	 */
	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
	}
}
