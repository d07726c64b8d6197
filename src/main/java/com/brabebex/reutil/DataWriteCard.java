/*
 * Each instance owns a three-field template; the getter hands out the array itself, not a copy, so
 * caller edits change it.
 */
package com.brabebex.reutil;

/**
 * 写卡指令报文模板：指令序号(2) + 指令长度(2，十六进制，指令的字符数) + 指令
 */
public class DataWriteCard {
	private String[] get_message_back = { "00", // 指令序号
			"00", // 指令长度
			"" }; // 指令

	public String[] getGet_message_back() {
		return get_message_back;
	}
}
