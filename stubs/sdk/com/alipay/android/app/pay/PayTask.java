// 替身：旧版支付宝 SDK 的 com.alipay.android.app.pay.PayTask（pay 加 OnPayListener）。本机付不了款：默认回调
// onPayFailed（4000 未付款）；只有测试自己调用 setResultStatus("9000") 才回调 onPaySuccess（"6001" 为用户取消，null 恢复默认）。
package com.alipay.android.app.pay;

import android.app.Activity;
import android.content.Context;

public class PayTask {

	private static String resultStatus;
	private Activity activity;
	private OnPayListener listener;

	public interface OnPayListener {

		void onPaySuccess(Context context, String resultStatus, String memo, String result);

		void onPayFailed(Context context, String resultStatus, String memo, String result);
	}

	public PayTask(Activity activity, OnPayListener listener) {
		this.activity = activity;
		this.listener = listener;
	}

	/**
	 * Answers at once through the listener and shows no Alipay payment screen; orderInfo is only
	 * echoed back on success.
	 */
	public void pay(String orderInfo) {
		String status = resultStatus == null ? "4000" : resultStatus;
		if (status.equals("9000")) {
			listener.onPaySuccess(activity, status, "处理成功", orderInfo + "&success=\"true\"");
		} else {
			listener.onPayFailed(activity, status, status.equals("6001") ? "用户中途取消" : "订单支付失败", "");
		}
	}

	// 测试专用：之后的付款都按给定的状态码应答
	public static void setResultStatus(String status) {
		resultStatus = status;
	}
}
