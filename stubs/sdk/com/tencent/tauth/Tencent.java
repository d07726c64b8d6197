// 替身：QQ 互联 SDK 的 com.tencent.tauth.Tencent（QQ 客服会话）。本机没有装 QQ：发起会话总是失败。
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;

public class Tencent {

	private String appId;

	private Tencent(String appId) {
		this.appId = appId;
	}

	/**
	 * The context is ignored here, unlike the SDK, which uses it.
	 */
	public static Tencent createInstance(String appId, Context context) {
		return new Tencent(appId);
	}

	// 0 为成功，其余为失败
	public int startWPAConversation(Activity activity, String uin, String sigt) {
		return -1;
	}
}
