/*
 * Recognises a card by selecting the DFN_SRV application, then reads its extra info file, balance
 * and transaction log. The card name is replaced with a four-character code taken from file 05
 * when that file is readable and non-zero, and from the info file otherwise. The balance is also
 * copied into static fields of BrabeBexAll and DataManager for other code to read.
 */
package com.pelnetro.app.nfc;

import android.content.res.Resources;

import com.lantatix.nfc.DataManager;
import com.lantatix.nfc.DebugManager;
import com.lantatix.nfc.IsoForBase;
import com.aldelor.recharge.BrabeBexAll;

import java.util.ArrayList;

final class BaseCpuCard extends DoDoPbocCard {


    private static final byte[] DFN_SRV = {(byte) 0xA0, 0x00, 0x00, 0x00, 0x03, (byte) 0x86, (byte) 0X98, 0x07, 0x01};

    /**
     * Static and overwritten by every successful load; the constructor copies the current value
     * into cardname, so load must set it before constructing.
     */
    private static String city_name = "城市一卡通";

    private BaseCpuCard(IsoForBase.Tag tag, Resources res) {

        super(tag);
        cardname = city_name;

    }

    static final BaseCpuCard load(IsoForBase.Tag tag, Resources res) {
        BaseCpuCard ret = null;
        // Returns null unless the select, the info read and the balance read all succeed.
        if (tag.selectByName(DFN_SRV).isOkey()

                ) {
            if (tag.selectByName(DFN_SRV).isOkey()) {
                final IsoForBase.Response INFO = tag.readBinary(SFI_EXTRA);
                IsoForBase.Response CASH = IsoForBase.Tag.getBalance(true);
                // Stored before the status check below, so it is updated even when the balance
                // read failed.
                BrabeBexAll.responcash = CASH.toString();
                if (CASH.isOkey() && INFO.isOkey()) {
                    DataManager.card_cashhex = CASH.toString();
                    DebugManager.println("卡片的余额为" + CASH.toString());
                    String cmsg = INFO.toString();
                    final ArrayList LOG = readLog(tag, SFI_LOG);

                    IsoForBase.Response begin_root = IsoForBase.Tag.getRoot();

                    begin_root.isOkey();
                    IsoForBase.Response file05 = IsoForBase.Tag.find05();
                    String open_city = null;
                    // Example: if file 05 fails, cmsg becomes INFO + ":0000". For an INFO string
                    // starting "0102A1B2", the code is substring(4, 8) = "A1B2".
                    if (file05.toString() == null || file05.isOkey() == false) {
                        cmsg += ":" + "0000";
                        open_city = INFO.toString().substring(4, 8);
                    } else {
                        cmsg += ":" + file05.toString();
                        open_city = file05.toString().substring(4, 8);
                        // A code of "0000" in file 05 is treated as unset and replaced by the one
                        // from the info file.
                        if (open_city != null && open_city.equals("0000")) {
                            open_city = INFO.toString().substring(4, 8);
                        }
                    }
                    city_name = open_city;
                    DebugManager.println("城市号" + city_name);
                    ret = new BaseCpuCard(tag, res);
                    ret.ParseCard(cmsg);
                    ret.parseBalance(CASH);
                    ret.parseInfo(INFO, 4, false);
                    ret.parseLog(LOG);

                }


            }

        }

        return ret;
    }

}
