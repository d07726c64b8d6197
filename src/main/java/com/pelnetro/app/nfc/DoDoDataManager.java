/*
 * Holds NFC dispatch settings and card values shared across the reading code, and turns a
 * discovered Tag into a CardInfo. load records the historical bytes of IsoDep tags and passes them
 * to DoDoPbocCard.load, while MifareClassic tags only set CardIso.add_card. buildResult combines
 * the per-card strings with the static ats, physical number and balance hex set while reading.
 */
package com.pelnetro.app.nfc;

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

public final class DoDoDataManager {

    /**
     * Set by load, and "0000" when the tag returns no historical bytes; buildResult copies it, so
     * load must run first.
     */
    private static String card_ats = "";
    public static String card_phyno = "";
    public static String card_cashhex = "";


    /**
     * For tech-discovered dispatch, each inner array is one alternative, so a tag matches if it
     * supports any one of IsoDep, NfcV, NfcF or MifareClassic.
     */
    public static String[][] TECHLISTS;
    public static IntentFilter[] FILTERS;

    static {
        try {
            TECHLISTS = new String[][]{
                    new String[]{IsoDep.class.getName()},
                    new String[]{NfcV.class.getName()},
                    new String[]{NfcF.class.getName()},
                    new String[]{MifareClassic.class.getName()}
            };

            FILTERS = new IntentFilter[]{new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED, "*/*")};
        } catch (final Exception e) {
        }
    }

    public static CardInfo buildResult(String name, String date, String cash, String morin, String no) {
        CardInfo ci = null;
        // Returns null unless name, date, cash and no are non-null and at least four characters;
        // morin may be null or short. Example: cash "12" gives null.
        if (name != null && date != null && cash != null && no != null && name.length() >= 4
                && date.length() >= 4 && cash.length() >= 4 && no.length() >= 4) {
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

    public static String loadCard() {

        return null;
    }

    public static CardInfo load(final Parcelable parcelable, final Resources res) {

        CardInfo info = null;

        // The parcelable is cast directly, so it must be an android.nfc.Tag.
        final Tag tag = (Tag) parcelable;

        final IsoDep isodep = IsoDep.get(tag);
        if (isodep != null) {
            byte[] atr_get = isodep.getHistoricalBytes();
            String atr = atr_get == null ? "" : DataUtil.toHexString(atr_get,
                    0, atr_get.length);
            DebugManager.println("取得到卡片的复位应答信息atr", atr);
            CardIso.add_card = "FINDCARD";
            card_ats = atr;

            if (TextUtils.isEmpty(card_ats)) {
                card_ats = "0000";
            }
            info = DoDoPbocCard.load(isodep, res);
        } else {
            final MifareClassic mc = MifareClassic.get(tag);
            if (mc != null) {
                // MIFARE Classic tags are only flagged; info stays null for them.
                CardIso.add_card = "FINDMIFARE";
            }
        }

        return info;
    }
}
