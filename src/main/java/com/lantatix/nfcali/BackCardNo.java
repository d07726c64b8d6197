/*
 * Offsets count hex characters, two per byte: substring(16, 32) covers bytes 8 to 15; shorter text
 * throws StringIndexOutOfBoundsException.
 */
package com.lantatix.nfcali;

/**
 * 从15文件(十六进制)中取卡号
 */
public class BackCardNo {

	// 卡号：15文件第8-15字节
	public static String backCardNo(String name, String file05, String file15) {
		return file15.substring(16, 32);
	}

	// 卡内序列号：15文件第10-19字节
	public static String backInNo(String name, String file05, String file15) {
		return file15.substring(20, 40);
	}
}
