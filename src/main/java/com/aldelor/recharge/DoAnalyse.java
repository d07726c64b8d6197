/*
 * Parses back-end replies and replays the card commands they carry over NFC. cardKeyRequest splits
 * one entry using the DataWriteCard template. back_analyse selects the 15 file, then calls
 * cardKeyRequest on the remaining text for each entry and sends the command through
 * IsoForBase.Tag.getMac. As a side effect it sets BrabeBexAll.addapduback, so that value is only
 * current after back_analyse has run.
 */
package com.aldelor.recharge;

import com.lantatix.nfc.IsoForBase;
import com.lantatix.util.SDKDebugManager;
import com.lantatix.util.StringUtil;
import com.brabebex.reutil.DataWriteCard;

public class DoAnalyse {
	private static final String TAG = "DoAnalyse";

	/**
	 * 按报文中的长度域(十六进制)确定数据域长度后解析报文
	 */
	public static String[] cardKeyRequest(String data) {
		String[] moban = new DataWriteCard().getGet_message_back();
		String[] realMos = StringUtil.StringTostringA(data, moban);
		// The length field is hex: "0A" gives a width of 10, so field 2 becomes ten zeros and the
		// second parse gives the command field that width.
		int width = Integer.parseInt(realMos[1], 16);
		String zeros = "";
		for (int i = 0; i != width; i++) {
			zeros += "0";
		}
		moban[2] = zeros;
		moban = StringUtil.StringTostringA(data, moban);
		return moban;
	}

	/**
	 * 选择15文件后依次向卡片发送后台返回的指令，返回最后一条成功指令的卡片响应(去掉状态字)
	 */
	public static String back_analyse(String cash, String back_mac) {
		// The return value is null when the file selection fails or back_mac is null. It is an
		// empty string when there are zero entries or the first command fails.
		String return_mess = null;
		IsoForBase.Response elfive = IsoForBase.Tag.selectZFive();
		if (elfive.isOkey()) {
			SDKDebugManager.printlni(TAG, "选择15文件成功" + elfive.toString());
			return_mess = "";
			if (back_mac != null) {
				// The first two characters are a decimal entry count, so "03" means three
				// commands. parseInt throws if they are not digits.
				int count = Integer.parseInt(back_mac.substring(0, 2));
				SDKDebugManager.printlni(TAG, "数据条目" + count);
				back_mac = back_mac
						.substring(2, back_mac.length());
				for (int i = 0; i < count; i++) {
					String[] back = cardKeyRequest(back_mac);
					String me_hou = null;
					me_hou = back[2];
					if (me_hou != null) {
						SDKDebugManager.printlni(TAG, "第" + i + "条密文数据" + back[2]);
						 IsoForBase.Response mac_result = null;
						if (me_hou.substring(0, 4).equals("8050")) {
							// For the last 8050 command, the APDU is rebuilt from a fixed prefix,
							// cash and characters 20 to 32 of the back-end command. Earlier 8050
							// commands are sent unchanged, and characters 8 to 12 of their card
							// reply are saved.
							if (i == (count - 1)) {
								SDKDebugManager.printlni(TAG, "数据" + me_hou);
								SDKDebugManager.printlni(TAG, "805000020B01" + cash + me_hou.substring(20, 32));
								mac_result = IsoForBase.Tag.getMac("805000020B01"
										+ cash + me_hou.substring(20, 32));// 圈存
							} else {
								mac_result = IsoForBase.Tag.getMac(me_hou);
								BrabeBexAll.addapduback = mac_result.toString().substring(8, 12);
								SDKDebugManager.printlni(TAG,"BrabeBexAll.addapduback:"+BrabeBexAll.addapduback);
							}
							} else {
							mac_result = IsoForBase.Tag.getMac(me_hou);
						}
						SDKDebugManager.printlni(TAG, "第"+i+"次卡片返回"+mac_result.toString());
						if (mac_result.isOkey()) {
							// The last four characters, the status word, are dropped. After the
							// loop this holds the last successful reply, and a failure returns the
							// previous reply.
							return_mess = mac_result.toString().substring(0,mac_result.toString().length() - 4);
							SDKDebugManager.printlni(TAG,"backinfo" + mac_result.toString());
							// back_mac is advanced by the command length plus four so the next
							// iteration parses the next entry.
							back_mac = back_mac.substring(
									me_hou.length() + 4,
									back_mac.length());
							SDKDebugManager.printlni(TAG, "写卡" + "mac_result"
									+ mac_result);
						} else {
							return return_mess;
						}
					}
				}
			} else {
				return_mess = null;
			}

		} else {
			return return_mess;
		}
		return return_mess;
	}

}
