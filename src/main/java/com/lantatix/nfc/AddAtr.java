/*
 * Translates a card name into city data by finding its index in the all_city_spi string-array
 * resource and returning the element at that index from another array, or "" when absent.
 */
package com.lantatix.nfc;

import android.content.Context;
import android.text.TextUtils;

import com.lantatix.nfcali.AllError;
import com.pelnetro.app.R;

/**
 * 卡片城市信息：all_city_spi(卡名)、all_city_code(城市编码)、all_card_name(城市卡名称)三个数组按下标对应
 */
public class AddAtr {

	// 读到卡名即初始化成功
	public static String initialiseCard(String name) {
		return TextUtils.isEmpty(name) ? "" : AllError.INITSUCCESS;
	}

	// 卡名对应的城市编码，不支持的卡为""
	public static String setSpiNo(String name, Context context) {
		return lookUp(name, context, R.array.all_city_code);
	}

	// 卡名对应的城市卡名称，不支持的卡为""
	public static String setCardName(String name, Context context) {
		return lookUp(name, context, R.array.all_card_name);
	}

	private static String lookUp(String name, Context context, int array) {
		String[] spi = context.getResources().getStringArray(R.array.all_city_spi);
		String[] values = context.getResources().getStringArray(array);
		// Bounded by both lengths, so a name matching past the end of the shorter target array
		// gives "" instead of throwing; the first matching name wins, and a null name never
		// matches.
		for (int i = 0; i < spi.length && i < values.length; i++) {
			if (spi[i].equals(name)) {
				return values[i];
			}
		}
		return "";
	}
}
