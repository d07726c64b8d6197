/*
 * Builds an order string of quoted key="value" fields joined by &, and signs text with SHA1withRSA
 * using a PKCS#8 private key decoded from Base64.
 */
package com.lantatix.recharge;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

/**
 * 支付宝订单信息及签名
 */
public class BaseAlipay {
	public static final String PARTNER = "YOUR_ALIPAY_PARTNER";// 合作者身份ID
	public static final String SELLER = "YOUR_ALIPAY_SELLER";// 收款账号
	public static final String RSA_PRIVATE = "YOUR_ALIPAY_RSA_PRIVATE_KEY";// 商户私钥，pkcs8格式

	/**
	 * 创建订单信息
	 */
	public static String getOrderInfo(String subject, String body, String price) {
		String orderInfo = "partner=" + "\"" + PARTNER + "\"";
		orderInfo += "&seller_id=" + "\"" + SELLER + "\"";
		// 商户网站唯一订单号
		orderInfo += "&out_trade_no=" + "\"" + getOutTradeNo() + "\"";
		orderInfo += "&subject=" + "\"" + subject + "\"";
		orderInfo += "&body=" + "\"" + body + "\"";
		orderInfo += "&total_fee=" + "\"" + price + "\"";
		orderInfo += "&service=\"mobile.securitypay.pay\"";
		orderInfo += "&payment_type=\"1\"";
		orderInfo += "&_input_charset=\"utf-8\"";
		return orderInfo;
	}

	// 时间加随机数生成订单号
	private static String getOutTradeNo() {
		// Ten time digits plus an unpadded random number from 0 to 99999, so the result is 11 to
		// 15 characters; a random value of 42 gives a 12-character number.
		String key = new SimpleDateFormat("MMddHHmmss", Locale.getDefault()).format(new Date());
		return key + new Random().nextInt(100000);
	}

	/**
	 * 用商户私钥对订单信息做RSA签名，签名失败返回""
	 */
	public static String sign(String signType, String content) {
		try {
			// The key is decoded and parsed again on every call; nothing is cached.
			PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(
					new PKCS8EncodedKeySpec(Base64.decode(RSA_PRIVATE, Base64.DEFAULT)));
			Signature signature = Signature.getInstance("SHA1WithRSA");
			signature.initSign(key);
			signature.update(content.getBytes("UTF-8"));
			// NO_WRAP keeps the Base64 signature on one line with no line breaks.
			return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	public static String getSignType() {
		// Returns a ready-made field with its value in double quotes, in the same format as the
		// fields of getOrderInfo.
		return "sign_type=\"RSA\"";
	}
}
