/*
 * A single static string shared by all callers, empty until assigned.
 */
package com.lantatix.nfc;

/**
 * 选择PSE(1PAY.SYS.DDF01)的应答，"6A82"表示非银联卡
 */
public class Util {
	public static String isCUP = "";
}
