/*
 * Validates an 18-character ID number in three stages: its shape, the birth date held in
 * characters 7 to 14, and the final check character, which comes from a weighted sum of the first
 * 17 digits. A failure at any stage returns early with an invalid ResultType. One shared instance
 * is handed out; it keeps no state, and each call creates its own SimpleDateFormat.
 */
package com.pelnetro.app.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 18位居民身份证号码校验：长度、出生日期、校验码
 */
public class IdcardValidator {

	// 前17位的加权因子
	private static final int[] POWER = { 7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2 };
	// 余数对应的校验码
	private static final char[] CHECK_CODE = { '1', '0', 'X', '9', '8', '7', '6', '5', '4', '3', '2' };

	private static IdcardValidator instance = new IdcardValidator();

	private IdcardValidator() {
	}

	public static IdcardValidator getInstance() {
		return instance;
	}

	/**
	 * 校验18位身份证号码
	 */
	public ResultType validate18Idcard(String idcard) {
		// Accepts exactly 17 digits followed by a digit or x/X; any other length, including
		// 15-digit numbers, fails here. A null idcard throws NullPointerException.
		if (!idcard.matches("^[0-9]{17}[0-9xX]$")) {
			return new ResultType(false);
		}
		// 出生日期
		String birthday = idcard.substring(6, 14);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		// Non-lenient parsing rejects dates such as 20150230 instead of rolling them into March.
		sdf.setLenient(false);
		try {
			Date date = sdf.parse(birthday);
			// A birth date later than the current moment is invalid.
			if (date.after(new Date())) {
				return new ResultType(false);
			}
		} catch (ParseException e) {
			return new ResultType(false);
		}
		// 校验码
		int sum = 0;
		for (int i = 0; i < 17; i++) {
			sum += (idcard.charAt(i) - '0') * POWER[i];
		}
		// Example: a weighted sum of 189 gives 189 % 11 = 2, so CHECK_CODE[2] = 'X' and the last
		// character must be X or x; toUpperCase lets the lowercase form match.
		if (CHECK_CODE[sum % 11] != Character.toUpperCase(idcard.charAt(17))) {
			return new ResultType(false);
		}
		return new ResultType(true);
	}

	/**
	 * 校验结果
	 */
	public static class ResultType {
		private boolean valid;

		public ResultType(boolean valid) {
			this.valid = valid;
		}

		public boolean isValid() {
			return valid;
		}
	}
}
