/*
 * Wraps and unwraps the outer frame around each message body. changeMess puts the body in slot 6
 * of a header template and writes the length into slot 0. It then stores the body's signature from
 * CheckMatch, uppercased and trimmed, in slot 5. getMess splits an incoming frame in two passes
 * and returns slots 6 and 7 joined.
 */
package com.aldelor.recharge;

import android.annotation.SuppressLint;

import com.lantatix.util.SDKDebugManager;
import com.lantatix.util.StringUtil;

/**
 * 发卡进行报文的封装
 */
public class DoInMessage {
	private final static String TAG = "DoInMessage";

	/**
	 * 完成与组织报文的签名
	 * 
	 * @param indata
	 * @return
	 */
	@SuppressLint("DefaultLocale")
	public static String changeMess(String indata) {
		String[] send = new DataAllHead().getBeginIn();
		
		send[6] = indata;// 报文数据
		// The length is measured while slot 5 still holds its template value, before the signature
		// is placed.
		int send_length = StringUtil.stringAToString(send).length();
		send[0] = StringUtil.replaceHQ(send[0], "" + send_length);
		// 组织签名数据
		CheckMatch cm = new CheckMatch();
		String sign_str = cm.signStr(indata);
		send[5] = sign_str.toUpperCase().trim();
		SDKDebugManager.printlni(TAG, "签名的数据" + send[5]);
		String back_mess = StringUtil.stringAToString(send);
		SDKDebugManager.printlni(TAG, "整理完成的数据" + back_mess);
		SDKDebugManager.printlni(TAG, "消息长度" + send[0] + "同步信息" + send[1]
				+ "中间件类型" + send[2] + "数据类型" + send[3] + "加密算法" + send[4]
				+ "md5" + send[5] + "加密后的数据" + send[6]);
		return back_mess;
	}

	public static String getMess(String indata) {
		String[] back = DoInMessage.cardRequest(indata);
		// The body starts with slot 6, the numeric field that sized slot 7.
		String body = back[6] + back[7];
		SDKDebugManager.printlni(TAG, "整理完成的数据" + body);
		return body;
	}

	/**
	 * 分离报文，几种报文类型
	 * 
	 * @param message
	 * @return
	 */
	public static String[] cardRequest(String message) {
		String[] moban = new DataAllHead().getBeginOut();
		String[] get_this_message = StringUtil.StringTostringA(message, moban);
		// Slot 6's value minus 4 sets the width of slot 7, clamped to the message length; for
		// example, 0100 gives 96 zeros.
		int width = Integer.parseInt(get_this_message[6]) - 4;
		width = Math.max(0, Math.min(width, message.length()));
		String zeros = "";
		for (int i = 0; i < width; i++) {
			zeros += "0";
		}
		moban[7] = zeros;
		return StringUtil.StringTostringA(message, moban);
	}
}
