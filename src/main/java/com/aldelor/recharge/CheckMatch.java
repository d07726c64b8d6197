/*
 * Computes and checks MD5 signatures: each method appends a fixed key string to the plain text and
 * hashes it with MD5.MD5Encode. matchStr compares the resulting digest with a signature sent by
 * the merchant. No state is kept, so the methods can be called in any order.
 */
package com.aldelor.recharge;

import java.security.MessageDigest;

import android.annotation.SuppressLint;

import com.lantatix.util.SDKDebugManager;

public class CheckMatch {
	private static final String TAG = "CheckMatch";

	/*
	 * 校验商户签名：明文加签名密钥做MD5，转大写后与传入的签名串比较
	 */
	@SuppressLint("DefaultLocale")
	public boolean matchStr(String mingwen, String miwen) {
		boolean match_result = false;
		SDKDebugManager.printlni(TAG, "商户传过来的签名串：" + miwen);
		String mymd5str = MD5.MD5Encode(mingwen + "YOUR_MERCHANT_SIGN_KEY");
		SDKDebugManager.printlni(TAG, "商户签名字符串" + mymd5str);

		// Only the local digest is upper-cased, so the supplied signature must already be upper
		// case to match. A null signature fails without throwing, and so does a signature of a
		// different length.
		if (miwen != null && MessageDigest.isEqual(mymd5str.toUpperCase().getBytes(),
				miwen.getBytes())) {
			match_result = true;
		} else {
			SDKDebugManager.printlne(TAG, "商户验签失败！");
		}
		return match_result;
	}

	public String signStr(String mingwen) {
		return MD5.MD5Encode(mingwen + "YOUR_SIGN_KEY");
	}

    public String signStrOrder(String mingwen) {
        System.out.println("/*-+/-*+/-*/*-///-/-+/*/-/-+/+-/-+/-");
        System.out.println("/*-+/-*+/-*/*-///-/-+/*/-/-+/+-/-+/-");
        System.out.println("/*-+/-*+/-*/*-///-/-+/*/-/-+/+-/-+/-");
        System.out.println("/*-+/-*+/-*/*-///-/-+/*/-/-+/+-/-+/-");
        System.out.println("/*-+/-*+/-*/*-///-/-+/*/-/-+/+-/-+/-");
        System.out.println("/*-+/-*+/-*/*-///-/-+/*/-/-+/+-/-+/-");
        System.out.println("/*-+/-*+/-*/*-///-/-+/*/-/-+/+-/-+/-");
        return MD5.MD5Encode(mingwen + "YOUR_ORDER_SIGN_KEY");
    }
	public String signStrS(String mingwen) {
		// Unlike the other methods, this one hashes the text with no key appended.
		return MD5.MD5Encode(mingwen);
	}
}
