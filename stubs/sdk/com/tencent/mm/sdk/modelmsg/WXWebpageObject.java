// 替身：微信 SDK 的 com.tencent.mm.sdk.modelmsg.WXWebpageObject（分享的网页）。
package com.tencent.mm.sdk.modelmsg;

public class WXWebpageObject {

	public String webpageUrl;
}
