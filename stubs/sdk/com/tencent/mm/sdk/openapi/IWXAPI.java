// 替身：微信 SDK 的 com.tencent.mm.sdk.openapi.IWXAPI（只含应用调用的成员）。
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

public interface IWXAPI {

	boolean registerApp(String appId);

	boolean isWXAppInstalled();

	/**
	 * This stub accepts only SendMessageToWX.Req, unlike the WeChat SDK, whose sendReq takes any
	 * BaseReq.
	 */
	boolean sendReq(SendMessageToWX.Req req);
}
