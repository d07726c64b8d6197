/*
 * Reads a card whose application is selected by name after the PSE directory. It then reads file
 * 21, the balance and the records and parses them into a new instance, returning null when either
 * selection fails.
 */
package com.lantatix.nfc;

import android.content.res.Resources;

import java.util.ArrayList;

/**
 *深圳通Shenzhen card.
 */
final class ShenzhenTong extends PbocCard {

	private static final byte[] DFN_SRV = { 0x50, 0x41, 0x59, 0x2E, 0x53, 0x5A, 0x54 };// PAY.SZT

	private ShenzhenTong(IsoForBase.Tag tag, Resources res) {
		super(tag);
		
		this.cardname =  "citycard" ;
	}

	static final ShenzhenTong load(IsoForBase.Tag tag, Resources res) {
		ShenzhenTong tong = null;
		// Because of the short-circuit, the service application is selected only after the PSE
		// selection succeeds.
		if (tag.selectByName(PbocCard.DFN_PSE).isOkey() &&tag.selectByName(DFN_SRV).isOkey() ) {
		
			final IsoForBase.Response INFO = tag.readBinary(SFI_EXTRA);
			 final IsoForBase.Response CASH = IsoForBase.Tag.getBalance(true);
			 final ArrayList<byte[]> LOG = readLog(tag, SFI_LOG);

			tong = new ShenzhenTong(tag, res);
			tong.parseBalance(CASH);
			tong.parseInfo(INFO, 4, true);
			tong.parseLog(LOG);
		}
		return tong;
	}
}
