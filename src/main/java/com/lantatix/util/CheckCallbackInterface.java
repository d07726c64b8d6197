/*
 * Implemented by the caller; CheckCallback.backMessage calls exactly one of these per result.
 */
package com.lantatix.util;

/**
 * 验卡、充值结果回调
 */
public interface CheckCallbackInterface {
	void success(int resultStatus, String memo, String result_code, String card_mation);

	void fail(int resultStatus, String memo, String result_code, String card_mation);
}
