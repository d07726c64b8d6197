/*
 * Keeps one caller callback in a static field, replaced by each new CheckCallback. backMessage
 * sends code 000000 to success and any other code, null included, to fail; before any construction
 * it does nothing.
 */
package com.lantatix.util;

import android.content.Context;

/**
 * 保存调用方的回调，验卡、充值结束时返回结果。结果码 000000 成功，000001 充值失败，000003 验卡失败，000004 网络异常
 */
public class CheckCallback {
	private static CheckCallbackInterface callback;

	public CheckCallback(Context context, CheckCallbackInterface callbackInterface) {
		callback = callbackInterface;
	}

	public static void backMessage(int resultStatus, String memo, String result_code, String card_mation) {
		if (callback == null) {
			return;
		}
		if ("000000".equals(result_code)) {
			callback.success(resultStatus, memo, result_code, card_mation);
		} else {
			callback.fail(resultStatus, memo, result_code, card_mation);
		}
	}
}
