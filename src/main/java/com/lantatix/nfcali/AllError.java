/*
 * CHECKSUCCESS and INITSUCCESS share one value, the same one CheckCallback treats as success.
 */
package com.lantatix.nfcali;

/**
 * 结果码
 */
public class AllError {
	public static final String CHECKSUCCESS = "000000";// 验卡、充值成功
	public static final String INITSUCCESS = "000000";// 卡片初始化成功
	public static final String GETMACERROR = "000005";// 取MAC失败
}
