/*
 * Helpers for fixed-width message fields: split by template widths, join, zero-pad, and convert
 * fen to yuan.
 */
package com.lantatix.util;

import java.math.BigDecimal;

/**
 * 报文字段处理
 */
public class StringUtil {

	/**
	 * 按模板各字段的长度拆分报文，返回新数组；报文不足时其后字段为""
	 */
	public static String[] StringTostringA(String data, String[] template) {
		String[] ret = new String[template.length];
		int begin = 0;
		for (int i = 0; i < template.length; i++) {
			// Widths come from the lengths of the template strings: "0112AB" with {"00","00",""}
			// gives {"01","12",""}, so text beyond the last width is dropped.
			int end = Math.min(begin + template[i].length(), data.length());
			ret[i] = data.substring(begin, end);
			begin = end;
		}
		return ret;
	}

	// 拼接各字段
	public static String stringAToString(String[] data) {
		StringBuilder sb = new StringBuilder();
		for (String s : data) {
			sb.append(s);
		}
		return sb.toString();
	}

	// 按模板长度左补零
	public static String replaceHQ(String template, String value) {
		// Longer values come back unchanged, not cut.
		while (value.length() < template.length()) {
			value = "0" + value;
		}
		return value;
	}

	// 左补零到8位
	public static String addZeroG(String s) {
		while (s.length() < 8) {
			s = "0" + s;
		}
		return s;
	}

	// 分转元，两位小数
	public static String changeF2Y(Long amount) {
		// 1234 gives "12.34" and 5 gives "0.05"; a null Long throws NullPointerException on
		// unboxing.
		return BigDecimal.valueOf(amount).movePointLeft(2).toString();
	}
}
