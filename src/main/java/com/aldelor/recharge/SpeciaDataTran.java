/*
 * Builds one string from a card's physical number, its ATS and two colon-separated fields of
 * content. Each variable part is prefixed by a length of at least two characters.
 */
package com.aldelor.recharge;

import com.lantatix.nfc.DataUtil;
import com.lantatix.util.SDKDebugManager;

public class SpeciaDataTran {
		public static String TAG = "SpeciaDataTran";
		public static String get_specidata(String cardName, String cardPhyno, String cardAts, String content){
			// The length is passed through DataUtil.HexToStr and left-padded by addZeroF, so "5"
			// becomes "05" while "123" is kept as is.
			String ats_length = addZeroF(DataUtil.HexToStr(cardAts.length()));
			String ats = ats_length + cardAts;
			SDKDebugManager.printlni(TAG, "05 and 15 is"+content);
			// content must contain a colon, and each side must have at least four characters, or
			// the indexing or substring calls below throw. The last four characters of each side
			// are dropped, and the second field is emitted before the first.
			String[] cardNoArray = content.split(":");
			SDKDebugManager.printlni(TAG, "15 is"+cardNoArray[1]);
			SDKDebugManager.printlni(TAG, "05 is"+cardNoArray[0]);
			String zerfive = cardNoArray[1].substring(0, cardNoArray[1].length()-4);
			String onrfive = cardNoArray[0].substring(0, cardNoArray[0].length()-4);
			String zerfive_lenth = addZeroF(DataUtil.HexToStr(zerfive.length()));
			String onrfive_lenth = addZeroF(DataUtil.HexToStr(onrfive.length()));		
		return cardPhyno+ats+zerfive_lenth+zerfive+onrfive_lenth+onrfive;
		}	
		
		
		public static String addZeroF(String str) {
			while (str.length() < 2) {
				str = "0" + str;
			}
			return str;
		}
		/**
		 * Pads to four characters the same way, so "1A" becomes "001A".
		 */
		public static String addZeroG(String str) {
			while (str.length() < 4) {
				str = "0" + str;
			}
			return str;
		}
}
