/*
 * Pads a transaction-record log with zeros up to ten records' worth of hex characters, 500 in
 * total.
 */
package com.lantatix.util;

/**
 * 交易记录处理
 */
public class StringUtils {
	private static final int RECORD_LEN = 50;// 每条记录23字节加状态字，十六进制50位
	private static final int RECORD_MAX = 10;// 最多10条

	/**
	 * 交易记录不足10条时补零到10条的长度
	 */
	public static String addRecordZeroToTen(int logLen) {
		StringBuilder sb = new StringBuilder();
		// Example: logLen 150 gives 350 zeros; 500 or more gives "".
		for (int i = logLen; i < RECORD_LEN * RECORD_MAX; i++) {
			sb.append('0');
		}
		return sb.toString();
	}
}
