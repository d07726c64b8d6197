/*
 * Selects DFN_SRV, reads three files and drops the last four hex characters of each response. The
 * card number is hex characters 16 to 31 of file 15. A command built from that number and its
 * digit complement is sent, and length-prefixed copies of the results are stored in
 * CityRechargeMess. Only after DFN_PEL is selected are the balance and log read and a QingYuanTong
 * built; otherwise null is returned.
 */
package com.pelnetro.app.nfc;

import android.content.res.Resources;

import com.lantatix.nfc.DataUtil;
import com.lantatix.nfc.IsoForBase;
import com.lantatix.util.SDKDebugManager;
import com.brabebex.reutil.CityRechargeMess;
import com.aldelor.recharge.SpeciaDataTran;

import java.util.ArrayList;

public class QingYuanTong extends DoDoPbocCard {
    private static String TAG = "QingYuanTong";

    private static final byte[] DFN_SRV = {0x50, 0x41, 0x59, 0x2E, 0x41, 0x50, 0x50, 0x59, 0x2E, 0x53
            , 0x4D};

    private static final byte[] DFN_PEL = {0x50, 0x41, 0x59, 0x2E, 0x54, 0x49, 0x43, 0x4C, 0x2E, 0x53
            , 0x4D};


    private QingYuanTong(IsoForBase.Tag tag, Resources res) {
        super(tag);
        cardname = "5115";

    }

    static final QingYuanTong load(final IsoForBase.Tag tag, final Resources res) {
        if (tag.selectByName(DFN_SRV).isOkey()) {

            final IsoForBase.Response INFO = tag.readBinary(SFI_EXTRA);

            final IsoForBase.Response INFO1 = tag.readBinary(SFI_EXTRA1);
            final IsoForBase.Response INFO2 = tag.readBinary(SFI_EXTRA2);
            String file11 = INFO1.toString();
            String ofile11 = file11.substring(0, file11.length() - 4);

            String file15 = INFO.toString();
            String ofile15 = file15.substring(0, file15.length() - 4);

            String file16 = INFO2.toString();
            file16 = file16.substring(0, file16.length() - 4);

            // 读15文件失败或数据不足16字节则不是可读的卡
            if (ofile15.length() < 32) {
                return null;
            }
            // Hex characters 16 to 31 are bytes 8 to 15 of the file.
            String cardNo = ofile15.substring(16, 32);

            // Example: cardNo "0123456789ABCDEF" gives Negation "FEDCBA9876543210", and both are
            // appended to the fixed prefix.
            String apdu = "0088000010" + cardNo + Negation(cardNo);
            IsoForBase.Response qy = IsoForBase.Tag.getQY(apdu);
            String sqy = qy.toString();
            sqy = sqy.substring(0, sqy.length() - 4);

            // Each block is prefixed by its hex-character length, converted by DataUtil.HexToStr
            // and padded by addZeroF or addZeroG.
            String _file11 = SpeciaDataTran.addZeroF(DataUtil.HexToStr(ofile11.length()));
            String _file15 = SpeciaDataTran.addZeroF(DataUtil.HexToStr(ofile15.length()));
            String _sqy = SpeciaDataTran.addZeroG(DataUtil.HexToStr(sqy.length()));

            SDKDebugManager.printlni(TAG, "_file11:" + _file11);
            SDKDebugManager.printlni(TAG, "file11:" + file11);
            SDKDebugManager.printlni(TAG, "_file15:" + _file15);
            SDKDebugManager.printlni(TAG, "file15 :" + file15);
            SDKDebugManager.printlni(TAG, "file16:" + file16);
            // The CityRechargeMess fields are set only inside this branch, so a failed DFN_PEL
            // select leaves their old values in place.
            if (tag.selectByName(DFN_PEL).isOkey()) {
                IsoForBase.Response CASH = IsoForBase.Tag.getBalance(true);
                CityRechargeMess.special_domain_qingyuan = _file11 + ofile11 + _file15 + ofile15;
                CityRechargeMess._domain_qingyuan = _sqy + sqy;
                SDKDebugManager.printlni(TAG, "special_domain_qingyuan:" + CityRechargeMess.special_domain_qingyuan);
                SDKDebugManager.printlni(TAG, "testQY:" + CityRechargeMess._domain_qingyuan);
                final ArrayList LOG = readLog(tag, SFI_LOG);
                final QingYuanTong tong = new QingYuanTong(tag, res);
                tong.parseBalance(CASH);
                tong.parseInfo(INFO, 0x04, true);
                tong.parseLog(LOG);
                // Sixteen zeros stand where BaseCpuCard appends the file 05 contents.
                tong.ParseCard(INFO.toString()+":"+"0000000000000000");
                return tong;
            }
            return null;

        } else {
            return null;
        }
    }

    /**
     * Each hex digit becomes 15 minus its value, so "1A" gives "E5". An odd-length input returns
     * the empty string.
     */
    public static String Negation(String s) {
        String returnString = "";
        if (s.length() % 2 == 0) {
            char c2;
            String string = "0123456789ABCDEF";
            for (int i = 0; i < s.length(); i++) {
                // 每个十六进制位取反（15 - 值）
                c2 = string.charAt(15 - string.indexOf(s.substring(i, i + 1)));
                returnString += c2;
            }
            return returnString;

        } else {
            return returnString;
        }

    }
}
