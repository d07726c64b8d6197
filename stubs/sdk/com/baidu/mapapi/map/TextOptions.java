// 替身：百度地图 SDK 的 com.baidu.mapapi.map.TextOptions（文字覆盖物）。
package com.baidu.mapapi.map;

import android.graphics.Typeface;

import com.baidu.mapapi.model.LatLng;

/**
 * Values are only stored and never drawn; the SDK renders them when the options are passed to
 * addOverlay.
 */
public class TextOptions extends OverlayOptions {

	private String text;
	private int fontColor;
	private Typeface typeface;
	private int fontSize;
	private LatLng position;
	private int alignX;
	private int alignY;

	public TextOptions text(String text) {
		this.text = text;
		return this;
	}

	public TextOptions fontColor(int fontColor) {
		this.fontColor = fontColor;
		return this;
	}

	public TextOptions typeface(Typeface typeface) {
		this.typeface = typeface;
		return this;
	}

	public TextOptions fontSize(int fontSize) {
		this.fontSize = fontSize;
		return this;
	}

	public TextOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public TextOptions align(int alignX, int alignY) {
		this.alignX = alignX;
		this.alignY = alignY;
		return this;
	}
}
