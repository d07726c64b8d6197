// 替身：微信 SDK 的 com.tencent.mm.sdk.modelmsg.WXMediaMessage（分享的消息）。
package com.tencent.mm.sdk.modelmsg;

import android.graphics.Bitmap;

public class WXMediaMessage {

	public String title;
	public String description;
	private WXWebpageObject mediaObject;
	private Bitmap thumb;

	public WXMediaMessage(WXWebpageObject mediaObject) {
		this.mediaObject = mediaObject;
	}

	/**
	 * Only keeps the bitmap, unlike the SDK, which encodes it to JPEG thumbData.
	 */
	public void setThumbImage(Bitmap thumb) {
		this.thumb = thumb;
	}
}
