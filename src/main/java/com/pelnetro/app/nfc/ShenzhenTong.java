/*
 * Recognises the card only when selecting DFN_PSE and then DFN_SRV both succeed, and otherwise
 * returns null. It then reads the info file, the balance and the log, and parses them into a new
 * instance.
 */
package com.pelnetro.app.nfc;

import android.content.res.Resources;

import com.lantatix.nfc.IsoForBase;

import java.util.ArrayList;

final class ShenzhenTong extends DoDoPbocCard {

    private static final byte[] DFN_SRV = {0x50, 0x41, 0x59, 0x2E, 0x53, 0x5A, 0x54};

    private ShenzhenTong(IsoForBase.Tag tag, Resources res) {
        super(tag);
        cardname = "citycard";

    }


    static final ShenzhenTong load(final IsoForBase.Tag tag,
                                   final Resources res) {


        ShenzhenTong tong = null;
        // The && short-circuits, so DFN_SRV is selected only after DFN_PSE succeeds.
        if (tag.selectByName(DFN_PSE).isOkey() && tag.selectByName(DFN_SRV).isOkey()) {
            final IsoForBase.Response INFO = tag.readBinary(SFI_EXTRA);
            final IsoForBase.Response CASH = IsoForBase.Tag.getBalance(true);

            final ArrayList LOG = readLog(tag, SFI_LOG);
            tong = new ShenzhenTong(tag, res);
            tong.parseBalance(CASH);
            tong.parseInfo(INFO, 0x04, true);
            tong.parseLog(LOG);
        }
        return tong;
    }

}
