/*
 * Byte and number conversions for card responses.
 */
package com.lantatix.nfc;

import java.util.Locale;

/**
 * 数据转换
 */
public class DataUtil {

	// 整数转十六进制文本(大写)
	public static String HexToStr(int i) {
		return Integer.toHexString(i).toUpperCase();
	}

	// 字节转大写十六进制文本
	public static String toHexString(byte[] d, int s, int n) {
		StringBuilder sb = new StringBuilder(n * 2);
		for (int i = s; i < s + n; i++) {
			sb.append(String.format("%02X", d[i] & 0xFF));
		}
		return sb.toString();
	}

	// 从s起n个字节，高位在前
	public static int toInt(byte[] b, int s, int n) {
		int ret = 0;
		for (int i = s; i < s + n; i++) {
			// With more than four bytes, the earliest ones are shifted out of the int; {0x01,
			// 0x02} gives 258.
			ret = (ret << 8) | (b[i] & 0xFF);
		}
		return ret;
	}

	// 从s起向前n个字节，高位在后
	public static int toIntR(byte[] b, int s, int n) {
		int ret = 0;
		// Reads b[s] first, so that byte ends up most significant: b = {0x02, 0x01}, s = 1, n = 2
		// gives 0x0102 = 258. The loop stops early at index 0.
		for (int i = s; i >= 0 && n > 0; i--, n--) {
			ret = (ret << 8) | (b[i] & 0xFF);
		}
		return ret;
	}

	// 金额保留两位小数
	public static String toAmountString(float value) {
		// Locale.US keeps the decimal point a dot whatever the device locale.
		return String.format(Locale.US, "%.2f", value);
	}
}
