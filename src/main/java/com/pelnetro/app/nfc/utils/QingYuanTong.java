/*
 * Loads one card type in two stages. First it selects DFN_SRV, reads the SFI_EXTRA, SFI_EXTRA1 and
 * SFI_EXTRA2 files, and strips the last four characters from each response. It then sends a
 * command built from the card number in the SFI_EXTRA file plus its complement through getQY. Next
 * it selects DFN_PEL and saves length-prefixed copies of the file and getQY data in
 * CityRechargeMess. Finally it reads balance and log and builds the card.
 */
package com.pelnetro.app.nfc.utils;

import android.content.res.Resources;

import com.lantatix.nfc.DataUtil;
import com.lantatix.nfc.IsoForBase;
import com.lantatix.util.SDKDebugManager;
import com.brabebex.reutil.CityRechargeMess;
import com.aldelor.recharge.SpeciaDataTran;

import java.util.ArrayList;

public class QingYuanTong extends DoDoPbocCard {

	/**
	 * Used only as the tag for debug output.
	 */
	private static String TAG = "QingYuanTong"; 
	private static final byte[] DFN_SRV = { 0x50, 0x41, 0x59, 0x2E, 0x41,
		0x50, 0x50, 0x59, 0x2E,  0x53,  0x4D};
	
	private static final byte[] DFN_PEL = { 0x50, 0x41, 0x59, 0x2E, 0x54,
		0x49, 0x43,  0x4C,  0x2E , 0x53 ,0x4D};

	private QingYuanTong(IsoForBase.Tag tag, Resources res) {
		super(tag);
		cardname = "5115";
	}

	static final QingYuanTong load(IsoForBase.Tag tag, Resources res) {
		IsoForBase.Response rspInfo;
		IsoForBase.Response rspInfo1;
		IsoForBase.Response rspInfo2;
		IsoForBase.Response rsp = null;
		if (tag.selectByName(DFN_SRV).isOkey()) {
			
			rspInfo = tag.readBinary(SFI_EXTRA);
			rspInfo1 = tag.readBinary(SFI_EXTRA1);
			rspInfo2 = tag.readBinary(SFI_EXTRA2);
			
			String file11 = rspInfo1.toString();
			// Every response here is trimmed by its final four characters before use.
			String ofile11 = file11.substring(0,file11.length()-4);
			String file15 = rspInfo.toString();
			String ofile15 = file15.substring(0,file15.length()-4);
			String file16 = rspInfo2.toString();
			file16 = file16.substring(0,file16.length()-4);
			// Characters 16 to 31 of the trimmed file 0x15, so the file needs at least 32
			// characters; a failed or shorter read gives no card.
			if (ofile15.length() < 32)
				return null;
			String cardNo = ofile15.substring(16,32);
						
			String destr = "0088000010";
			// Builds the fixed prefix, the sixteen card digits, then their sixteen complements.
			// For example, card number "0123456789ABCDEF" adds "FEDCBA9876543210".
			String des = destr+cardNo+Negation(cardNo);
			rsp = IsoForBase.Tag.getQY(des);
			String sqy = rsp.toString();
			sqy = sqy.substring(0, sqy.length()-4);
			// Each prefix is built from the character count of the matching trimmed value,
			// converted by HexToStr and padded by addZeroF or addZeroG.
			String _file11 = SpeciaDataTran.addZeroF(DataUtil.HexToStr(ofile11.length()));
			String _file15 = SpeciaDataTran.addZeroF(DataUtil.HexToStr(ofile15.length()));
			String _sqy = SpeciaDataTran.addZeroG(DataUtil.HexToStr(sqy.length()));
			
			SDKDebugManager.printlni(TAG, "_file11:" + _file11);
			SDKDebugManager.printlni(TAG, "file11:" + file11);
			SDKDebugManager.printlni(TAG, "_file15:" + _file15);
			SDKDebugManager.printlni(TAG, "file15 :" + file15);
			SDKDebugManager.printlni(TAG, "file16:" + file16);
			
			// If this second selection fails, load returns null and the CityRechargeMess domain
			// fields are left unchanged.
			if (tag.selectByName(DFN_PEL).isOkey()) {
				//获取余额钱包信息
				rsp = IsoForBase.Tag.getBalance(true);
				
				//保存当前钱包的域数据
				CityRechargeMess.special_domain_qingyuan = (_file11)+ofile11+
				(_file15)+ofile15;
				CityRechargeMess._domain_qingyuan=_sqy+sqy;
				SDKDebugManager.printlni(TAG, "special_domain_qingyuan:"+CityRechargeMess.special_domain_qingyuan);
				SDKDebugManager.printlni(TAG, "testQY:"+CityRechargeMess._domain_qingyuan);
				
				ArrayList rspLog = readLog(tag, SFI_LOG);
				//新建文件信息类
				QingYuanTong card = new QingYuanTong(tag, res);
				card.parseBalance(rsp);
				card.parseInfo(rspInfo, 0x04, true);
				card.parseLog(rspLog);
				// ParseCard gets the untrimmed info response plus a fixed sixteen zeros as its
				// second part.
				card.ParseCard(rspInfo.toString() + ":" + "0000000000000000");
				
				return card;
			}
		}
		return null;
	}
	//取反方法
	public static String Negation(String string){
		String returnString = "";
		if(string.length()%2 == 0){
			String encodingStr = "0123456789ABCDEF";
			for(int i = 0 ; i < string.length() ; i ++){
				char c = encodingStr.charAt(15 - encodingStr.indexOf(string.substring(i, i+1)));
				returnString += c;
			}
			return returnString;
		}else{
			return returnString;
		}
	}
}
