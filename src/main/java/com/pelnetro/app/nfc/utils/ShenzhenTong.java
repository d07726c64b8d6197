/*
 * Recognizes a card by selecting DFN_PSE and then DFN_SRV. When both succeed, it reads the info
 * file, balance and log, and parses them into a new card named "citycard".
 */
package com.pelnetro.app.nfc.utils;

import android.content.res.Resources;

import com.lantatix.nfc.IsoForBase;

import java.util.ArrayList;

final class ShenzhenTong extends DoDoPbocCard {
	private static final byte[] DFN_SRV = { 0x50, 0x41,
			0x59, 0x2e, 0x53, 0x5a, 0x54 };

	private ShenzhenTong(IsoForBase.Tag tag, Resources res) {
		super(tag);
		cardname = "citycard";
	}

	static final ShenzhenTong load(IsoForBase.Tag tag, Resources res) {
		IsoForBase.Response rspInfo;
		IsoForBase.Response rspCash;
		ArrayList rspLog;

		ShenzhenTong ret = null;
		// Short-circuit: DFN_SRV is only selected after DFN_PSE succeeds, and null is returned
		// otherwise.
		if (tag.selectByName(DFN_PSE).isOkey()
				&& tag.selectByName(DFN_SRV).isOkey()) {
			rspInfo = tag.readBinary(SFI_EXTRA);
			rspCash = IsoForBase.Tag.getBalance(true);
			rspLog = readLog(tag, SFI_LOG);

			ret = new ShenzhenTong(tag, res);
			ret.parseBalance(rspCash);
			ret.parseInfo(rspInfo, 0x04, true);
			ret.parseLog(rspLog);
		}
		return ret;
	}

}
