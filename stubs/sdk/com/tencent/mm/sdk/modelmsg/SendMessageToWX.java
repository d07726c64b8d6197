// 替身：微信 SDK 的 com.tencent.mm.sdk.modelmsg.SendMessageToWX 及其 Req（分享请求）。
package com.tencent.mm.sdk.modelmsg;

public class SendMessageToWX {

	public static class Req {

		public String transaction;
		public WXMediaMessage message;
		public int scene;
	}
}
