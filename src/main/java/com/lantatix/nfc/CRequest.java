/*
 * Splits each &-separated pair at its first =, so "a=1=2" gives a → "1=2"; keyless pairs are
 * dropped and repeated keys keep the last value.
 */
package com.lantatix.nfc;

import java.util.HashMap;
import java.util.Map;

/**
 * 解析"k=v&k=v"形式的请求参数
 */
public class CRequest {

	public static Map<String, String> URLRequest(String request) {
		Map<String, String> map = new HashMap<String, String>();
		for (String pair : request.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0) {
				map.put(pair.substring(0, i), pair.substring(i + 1));
			}
		}
		return map;
	}
}
