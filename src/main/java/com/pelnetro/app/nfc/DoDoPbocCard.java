/*
 * Base type for city-card readers. load connects the IsoDep tag, records its physical ID and the
 * response to a fixed command, then tries ShenzhenTong, BaseCpuCard and QingYuanTong in that
 * order, and the first non-null reader wins. The winner is turned into a CardInfo by toString.
 */
package com.pelnetro.app.nfc;

import android.content.res.Resources;
import android.nfc.tech.IsoDep;

import com.lantatix.nfc.CardInfo;
import com.lantatix.nfc.DebugManager;
import com.lantatix.nfc.IsoForBase;
import com.lantatix.nfc.PbocCard;
import com.lantatix.nfc.Util;
import com.brabebex.reutil.CityRechargeMess;

public class DoDoPbocCard extends PbocCard {


    protected DoDoPbocCard(IsoForBase.Tag tag) {
        super(tag);
    }


    @Override
    protected String formatLog(final Resources res) {
        String s;
        // A null log stays null, while an empty log is replaced by dashes, and the field itself
        // keeps that replacement.
        if (log == null)
            s = null;
        else {
            if (log.length() == 0)
                log = "---------------";

            s = log;
        }
        return s;
    }


    public static CardInfo load(final IsoDep tech, final Resources res) {
        final IsoForBase.Tag tag = new IsoForBase.Tag(tech);
        tag.connect();
        tag.getID();
        DebugManager.println("物理卡号" + tag.getID());
        DoDoDataManager.card_phyno = tag.getID();
        String selectApdu = "00A404000E325041592E5359532E4444463031";
        IsoForBase.Response response = IsoForBase.Tag.getQY(selectApdu);
        // The hex form of the response is kept in Util.isCUP for other code to read.
        Util.isCUP = response.toString();
        DebugManager.println(":::::::::::::::::::::::" + Util.isCUP);

        // Cleared before any reader runs, so nothing left from a previous card carries over.
        CityRechargeMess.log = "";
        DoDoPbocCard card = ShenzhenTong.load(tag, res);
        if (card == null) {
            card = BaseCpuCard.load(tag, res);
            if (card == null) {
                card = QingYuanTong.load(tag, res);
                if (card == null) {
                    return null;
                }
            }
        }
        return card.toString(res);
    }


    @Override
    protected CardInfo toString(Resources res) {
        final String info = formatInfo(res);
        final String hist = formatLog(res);
        final String cash = formatBalance(res);

        // May still return null, because buildResult rejects any required field shorter than four
        // characters.
        return DoDoDataManager.buildResult(cardname, info, cash, hist, cardno);
    }

}
