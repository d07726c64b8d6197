/*
 * Shared entry point and static card state for NFC reads. TECHLISTS and FILTERS take the array
 * forms that NfcAdapter foreground dispatch accepts. load records the tag's historical bytes and
 * hands IsoDep tags to DoDoPbocCard.load. That path ends in buildResult, which merges the parsed
 * text with the static card_ats, card_phyno and card_cashhex.
 */
package com.pelnetro.app.nfc.utils;

import android.content.IntentFilter;
import android.content.res.Resources;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.NfcF;
import android.nfc.tech.NfcV;
import android.os.Parcelable;
import android.text.TextUtils;

import com.lantatix.nfc.CardInfo;
import com.lantatix.nfc.CardIso;
import com.lantatix.nfc.DataUtil;
import com.lantatix.nfc.DebugManager;

public class DoDoDataManager {

    /**
     * Hex of the IsoDep historical bytes from the last load, or "0000" when there were none.
     */
    protected static String card_ats = "";
    public static String card_phyno = "";
    public static String card_cashhex = "";
    public static String[][] TECHLISTS = null;
    public static IntentFilter[] FILTERS = null;

    static {
        try {
            // Each inner array lists one technology, so a tag matches if it supports any one of
            // the four.
            TECHLISTS = new String[][]{
                    new String[]{IsoDep.class.getName()},
                    new String[]{NfcV.class.getName()},
                    new String[]{NfcF.class.getName()},
                    new String[]{MifareClassic.class.getName()}
            };
            // The two-argument IntentFilter constructor declares MalformedMimeTypeException, which
            // is why this sits in a try. If it throws, FILTERS stays null.
            FILTERS = new IntentFilter[]{
                    new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED, "*/*"),
            };

        } catch (Exception e) {
        }
    }

    /**
     * Returns null unless name, date, cash and no are all non-null and at least four characters
     * long; morin may be null. The ATS, physical number and balance hex come from the static
     * fields left by the last load.
     */
    public static CardInfo buildResult(String name, String date, String cash, String morin,
                                       String no) {
        CardInfo ci = null;
        if (name != null && date != null && cash != null && no != null &&
                name.length() >= 4 && date.length() >= 4 && cash.length() >= 4 && no.length() >= 4) {
            ci = new CardInfo();
            ci.setCard_name(name);
            ci.setCard_date(date);
            ci.setCard_cash(cash);
            ci.setCard_morin(morin);
            ci.setCard_no(no);
            ci.setCard_ats(card_ats);
            ci.setCard_phyno(card_phyno);
            ci.setCard_cashhex(card_cashhex);
        }
        return ci;
    }

    /**
     * The parcelable is cast straight to Tag. Only IsoDep tags can yield a CardInfo; a
     * MifareClassic tag just sets the add_card flag and returns null.
     */
    public static CardInfo load(Parcelable parcelable, Resources res) {

        final Tag tag = ((Tag) parcelable);
        IsoDep isodep = IsoDep.get(tag);
        CardInfo info = null;
        if (isodep != null) {
            byte[] atr_get = isodep.getHistoricalBytes();
            // A null array becomes "", which the check below turns into "0000".
            String atr = atr_get == null ? "" : DataUtil.toHexString(atr_get, 0, atr_get.length);
            DebugManager.println("取得到卡片的复位应答信息atr", atr);
            CardIso.add_card = "FINDCARD";
            card_ats = atr;
            if (TextUtils.isEmpty(card_ats))
                card_ats = "0000";
            // card_ats is set first because buildResult reads it when the card is turned into a
            // CardInfo.
            info = DoDoPbocCard.load(isodep, res);
        } else {
            MifareClassic mc = MifareClassic.get(tag);
            if (mc != null) {
                CardIso.add_card = "FINDMIFARE";
            }
        }
        return info;
    }

    /**
     * Always returns null.
     */
    public static String loadCard() {
        return null;
    }

}
