/*
 * One static card-type marker shared process-wide; DataManager.load writes it.
 */
package com.lantatix.nfc;

/**
 * 最近一次读到的卡类型："FINDCARD"(CPU卡)、"FINDMIFARE"(M1卡)，未读到为""
 */
public class CardIso {
	public static String add_card = "";
}
