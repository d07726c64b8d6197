/*
 * Reads one kind of card: after its service application is selected, three binary files are read
 * and the card number is taken from the hex text of file 21. A command made from that number and
 * its digit-wise complement is sent, and the length-prefixed hex of files 17 and 21 and of the
 * reply is stored in CityRechargeMess. A second application is then selected to read the balance
 * and records into a new instance. Every response string has its last four characters removed
 * before use. If either selection fails, or file 21 is too short, load returns null.
 */
package com.lantatix.nfc;

import android.content.res.Resources;

import com.lantatix.util.SDKDebugManager;
import com.brabebex.reutil.CityRechargeMess;
import com.aldelor.recharge.SpeciaDataTran;

import java.util.ArrayList;

/**
 * QingYuanTong 卡片读取
 */
final class QingYuanTong extends PbocCard {
	private static String TAG = "QingYuanTong";
	private static final byte[] DFN_SRV = { 0x50, 0x41, 0x59, 0x2E, 0x41, 0x50,
			0x50, 0x59, 0x2E, 0x53, 0x4D }; // PAY.APPY.SM
	private static final byte[] DFN_PEL = { 0x50, 0x41, 0x59, 0x2E, 0x54, 0x49,
			0x43, 0x4C, 0x2E, 0x53, 0x4D }; // PAY.TICL.SM

	private QingYuanTong(IsoForBase.Tag tag, Resources res) {
		super(tag);
		this.cardname = "5115";
	}

	/**
	 * 读取卡片信息、余额和交易记录
	 */
	static final QingYuanTong load(IsoForBase.Tag tag, Resources res) {
		if (tag.selectByName(DFN_SRV).isOkey()) {
		 
			IsoForBase.Response INFO = tag.readBinary(SFI_EXTRA);
			IsoForBase.Response INFO1 = tag.readBinary(SFI_EXTRA1);
			IsoForBase.Response INFO2 = tag.readBinary(SFI_EXTRA2);
			String file11 = INFO1.toString();
			String ofile11 = file11.substring(0, file11.length()-4);
			String file15 = INFO.toString();
			String ofile15 = file15.substring(0, file15.length()-4);
			String file16 = INFO2.toString();
			file16 = file16.substring(0, file16.length()-4);
			// Characters 16 to 31 are bytes 8 to 15 of file 21; a failed or short read gives no card.
			if (ofile15.length() < 32)
				return null;
			String cardNo = ofile15.substring(16, 32);
			// The command is the fixed header, then the 16 card-number characters, then their
			// complement, so "0123456789ABCDEF" is followed by "FEDCBA9876543210".
			String apdu ="0088000010"+cardNo+Negation(cardNo);
			IsoForBase.Response qy = IsoForBase.Tag.getQY(apdu);
			String sqy = qy.toString();
			sqy = sqy.substring(0, sqy.length()-4);
			// Each prefix comes from the character count of the stripped text, converted by
			// DataUtil.HexToStr and padded by SpeciaDataTran.
			String _file11 = SpeciaDataTran.addZeroF(DataUtil.HexToStr(ofile11.length()));
			String _file15 = SpeciaDataTran.addZeroF(DataUtil.HexToStr(ofile15.length()));
			String _sqy = SpeciaDataTran.addZeroG(DataUtil.HexToStr(sqy.length()));
			SDKDebugManager.printlni(TAG, "_file11:"+_file11);
			SDKDebugManager.printlni(TAG, "file11:"+file11);
			SDKDebugManager.printlni(TAG, "_file15:"+_file15);
			SDKDebugManager.printlni(TAG, "file15 :"+file15);
			SDKDebugManager.printlni(TAG, "file16:"+file16);
			// The CityRechargeMess fields are set only when this second selection succeeds.
			if (tag.selectByName(DFN_PEL).isOkey()) {
				IsoForBase.Response CASH = IsoForBase.Tag.getBalance(true);
				CityRechargeMess.special_domain_qingyuan =  _file11+ofile11+_file15+ofile15;
				CityRechargeMess._domain_qingyuan =  _sqy+sqy;
				SDKDebugManager.printlni(TAG, "special_domain_qingyuan:"+CityRechargeMess.special_domain_qingyuan);
				SDKDebugManager.printlni(TAG, "testQY:"+CityRechargeMess._domain_qingyuan);

				final ArrayList<byte[]> LOG = readLog(tag, SFI_LOG);
				final QingYuanTong tong = new QingYuanTong(tag, res);
				tong.parseBalance(CASH);
				// dec 4 with bigEndian gives a decimal serial number.
				tong.parseInfo(INFO, 4, true);
				tong.parseLog(LOG);
				// Unlike the other uses, this one takes the full, unstripped response text of file
				// 21 and adds a colon and sixteen zeros.
				tong.ParseCard(INFO.toString()+":0000000000000000");
				return tong;
			}
		}
		return null;
	}
	
	// 逐位取反十六进制字符串
	public static String Negation(String input)
	{
		// Each digit d becomes 15 minus d, so "0A" gives "F5". Odd-length input gives "", and any
		// character that is not an uppercase hex digit makes indexOf return -1 and charAt(16)
		// throw.
		String returnString ="";
		if(input.length()%2==0)
		{
			String string= "0123456789ABCDEF";
			for(int i = 0;i<input.length();i++)
			{
				String s = input.substring(i,i+1);
				int NegationKey = 15-string.indexOf(s);
				char NegationResult = string.charAt(NegationKey);
				returnString+=NegationResult;
			}
			return returnString;
		}
		else{
			return returnString;
		}
	}
}
