/*
 * Hashes the UTF-8 bytes of a string with MD5 and returns 32 lowercase hex characters; a null
 * input or any exception yields null.
 */
package com.aldelor.recharge;

import java.security.MessageDigest;

/**
 * MD5 摘要
 */
public class MD5 {

	// 32位小写十六进制
	public static String MD5Encode(String origin) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(origin.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xFF));
			}
			return sb.toString();
		} catch (Exception e) {
			return null;
		}
	}
}
