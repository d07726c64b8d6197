// 替身：支付宝 SDK 的 com.alipay.sdk.app.PayTask（payV2）。本机付不了款：默认应答未付款 4000；
// 只有测试自己调用 setResultStatus("9000") 才算付款成功（"6001" 为用户取消，null 恢复默认）。
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

	private static String resultStatus;
	private Activity activity;

	public PayTask(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Returns at once and ignores isShowPayLoading; the real payV2 shows the Alipay payment flow
	 * and blocks until it ends.
	 */
	public Map<String, String> payV2(String orderInfo, boolean isShowPayLoading) {
		String status = resultStatus == null ? "4000" : resultStatus;
		Map<String, String> result = new HashMap<String, String>();
		result.put("resultStatus", status);
		result.put("result", status.equals("9000") ? orderInfo + "&success=\"true\"" : "");
		result.put("memo", memo(status));
		return result;
	}

	// 测试专用：之后的付款都按给定的状态码应答
	public static void setResultStatus(String status) {
		resultStatus = status;
	}

	private static String memo(String status) {
		if (status.equals("9000")) {
			return "处理成功";
		} else if (status.equals("6001")) {
			return "用户中途取消";
		} else if (status.equals("4000")) {
			return "订单支付失败";
		}
		return "支付结果未知";
	}
}
