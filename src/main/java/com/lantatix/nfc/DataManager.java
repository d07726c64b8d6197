/*
 * Detects the kind of an NFC tag and marks it in CardIso.add_card. For IsoDep cards it stores the
 * historical bytes as uppercase hex in the inherited card_ats, then hands the connection to
 * PbocCard.load for the actual reading.
 */
package com.lantatix.nfc;

import android.content.res.Resources;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareClassic;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelnetro.app.nfc.utils.DoDoDataManager;

/**
 * DoDoDataManager whose load reads the card through PbocCard; the static fields, TECHLISTS, FILTERS
 * and buildResult are DoDoDataManager's.
 */
public final class DataManager extends DoDoDataManager {

	/**
	 * Only IsoDep tags are read. A MIFARE Classic tag only sets add_card, and any other tag does
	 * nothing; both return null. A parcelable that is not a Tag throws ClassCastException.
	 */
	public static CardInfo load(Parcelable parcelable, Resources res) {

		final Tag tag = ((Tag) parcelable);
		IsoDep isodep = IsoDep.get(tag);
		CardInfo info = null;
		if (isodep != null) {
			byte[] atr_get = isodep.getHistoricalBytes();
			// Example: historical bytes {0x12, 0xAB} become "12AB".
			String atr = atr_get == null ? "" : DataUtil.toHexString(atr_get, 0, atr_get.length);
			DebugManager.println("取得到卡片的复位应答信息atr", atr);
			// Set before reading, so it stays FINDCARD even if the read that follows fails.
			CardIso.add_card = "FINDCARD";
			// Must be set before PbocCard.load, because buildResult copies card_ats into the
			// result. Absent or empty historical bytes become "0000".
			card_ats = atr;
			if (TextUtils.isEmpty(card_ats))
				card_ats = "0000";
			info = PbocCard.load(isodep, res);
		} else {
			MifareClassic mc = MifareClassic.get(tag);
			if (mc != null) {
				CardIso.add_card = "FINDMIFARE";
			}
		}
		return info;
	}
}
