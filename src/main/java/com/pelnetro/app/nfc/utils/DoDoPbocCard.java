/*
 * Common PbocCard base for the card loaders in this package. load wraps the IsoDep in an
 * IsoForBase.Tag, connects, and stores the tag ID as card_phyno. It then clears
 * CityRechargeMess.log and tries only QingYuanTong. A recognized card is turned into a CardInfo by
 * toString(res), which formats info, balance and log and passes them to
 * DoDoDataManager.buildResult.
 */
package com.pelnetro.app.nfc.utils;

import android.content.res.Resources;
import android.nfc.tech.IsoDep;

import com.lantatix.nfc.CardInfo;
import com.lantatix.nfc.DebugManager;
import com.lantatix.nfc.IsoForBase;
import com.lantatix.nfc.PbocCard;
import com.brabebex.reutil.CityRechargeMess;

public class DoDoPbocCard extends PbocCard {

    protected DoDoPbocCard(IsoForBase.Tag tag) {
        super(tag);
    }

    @Override
    protected String formatLog(Resources res) {
        // A null log stays null. An empty log is replaced, and stored back, as a fifteen-dash
        // placeholder.
        if (log == null)
            return null;

        if (log.length() == 0) {
            log = "---------------";
        }
        return log;
    }

    public static CardInfo load(final IsoDep tech, Resources res) {
        IsoForBase.Tag tag = new IsoForBase.Tag(tech);
        tag.connect();
        tag.getID();
        DebugManager.println("物理卡号" + tag.getID());
        DoDoDataManager.card_phyno = tag.getID();
        CityRechargeMess.log = "";
        DoDoPbocCard card;
        card = QingYuanTong.load(tag, res);
        DebugManager.println("QingYuanTong.load(tag, res)):" + (card == null));
        // Returns null when QingYuanTong does not recognize the card or buildResult rejects the
        // fields.
        return (card != null) ? card.toString(res) : null;
    }

    @Override
    protected CardInfo toString(Resources res) {
        String info = formatInfo(res);
        String hist = formatLog(res);
        String cash = formatBalance(res);
        DebugManager.println("================-cardinfo======================");
        DebugManager.println("cardname:" + cardname);
        DebugManager.println("info:" + info);
        DebugManager.println("cash:" + cash);
        DebugManager.println("hist:" + hist);
        DebugManager.println("cardno:" + cardno);
        // Argument order matters: info fills the date slot, hist fills morin, and cardno fills no.
        return DoDoDataManager.buildResult(cardname, info, cash, hist, cardno);
    }
}
