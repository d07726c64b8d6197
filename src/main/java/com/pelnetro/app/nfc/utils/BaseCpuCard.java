/*
 * Recognizes a CPU transit card by selecting the DFN_SRV application twice in a row. It then reads
 * the SFI_EXTRA file, the balance and the log, and works out a four-character city code. Finally
 * it builds a card object parsed from those responses. Along the way it writes the balance text
 * into BrabeBexAll.responcash and DataManager.card_cashhex, and the city code into the static
 * city_name.
 */
package com.pelnetro.app.nfc.utils;

import android.content.res.Resources;

import com.lantatix.nfc.DataManager;
import com.lantatix.nfc.DebugManager;
import com.lantatix.nfc.IsoForBase;
import com.aldelor.recharge.BrabeBexAll;

import java.util.ArrayList;

final class BaseCpuCard extends DoDoPbocCard {

	private static final byte[] DFN_SRV = { (byte) 0xA0, 0x00, 0x00, 0x00,
			0x03, (byte) 0x86, (byte) 0x98, 0x07, 0x01 };
	/**
	 * The constructor copies this static value into cardname. load overwrites it with the city
	 * code before constructing, so each new instance takes the most recently read city code.
	 */
	private static String city_name = "城市一卡通";

	private BaseCpuCard(IsoForBase.Tag tag, Resources res) {
		super(tag);
		cardname = city_name;
	}

	/**
	 * Returns null if either selection fails. It also returns null if the balance or info read
	 * fails, because ret is only assigned inside that branch.
	 */
	static final BaseCpuCard load(IsoForBase.Tag tag, Resources res) {
		IsoForBase.Response rsp = null;

		BaseCpuCard ret = null;
		// 应用需连续两次选择成功
		rsp = tag.selectByName(DFN_SRV);
		if (rsp.isOkey()) {
			rsp = tag.selectByName(DFN_SRV);
		} else {
			return null;
		}
		if (!rsp.isOkey()) {
			return null;
		}

		ArrayList rspLog = null;

		// 21 file
		IsoForBase.Response rspInfo = tag.readBinary(SFI_EXTRA);

		// balance
		IsoForBase.Response rspCash = IsoForBase.Tag.getBalance(true);
		// This is set before the status check, so it holds the balance response even when the read
		// failed.
		BrabeBexAll.responcash = rspCash.toString();
		if (rspCash.isOkey() && rspInfo.isOkey()) {
			DataManager.card_cashhex = rspCash.toString();
			
			DebugManager.println("卡片的余额为" + rspCash.toString());

			String cmsg = rspInfo.toString();
			rspLog = readLog(tag, SFI_LOG);
			
			// 城市号优先取自 find05 的响应，否则取自 0x15 文件
			rsp = IsoForBase.Tag.getRoot();
			// Only the getRoot call matters here; its status is not used.
			rsp.isOkey();
			rsp = IsoForBase.Tag.find05();
			String city_code;
            if (rsp.toString() != null && rsp.isOkey()) {
            	cmsg += ":" + rsp.toString();
            	// Takes characters 4 to 7 of the response. For example, "AB12CD34EF" gives "CD34".
            	city_code = rsp.toString().substring(4, 8);
            	if (city_code != null && city_code.equals("0000")) {
            		city_code = rspInfo.toString().substring(4, 8);
            	}
            } else {
            	// cmsg always gains a second colon-separated part, with "0000" standing in when
            	// find05 fails.
            	cmsg += ":" + "0000";
	            city_code = rspInfo.toString().substring(4, 8);
            }
            // This must come before the constructor call below, which reads city_name into
            // cardname.
            city_name = city_code;
            DebugManager.println("城市号" + city_code);
            
			ret = new BaseCpuCard(tag, res);
			ret.ParseCard(cmsg);
			ret.parseBalance(rspCash);
			ret.parseInfo(rspInfo, 4, false);

			ret.parseLog(rspLog);
		}
		return ret;
	}
}
