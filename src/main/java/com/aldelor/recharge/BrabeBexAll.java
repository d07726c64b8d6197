/*
 * Runs the city-card recharge steps over a single TcpClient kept in BrabeBexId and shared by every
 * step. Each public method creates that client if it is missing, then hands the BrabebexCity to
 * one step object's posSignIn and turns the reply code into a result. check_card fetches an order
 * id after a successful card check. recharge_card reads the JSON that follows the six-character
 * status in its step's reply and runs the returned mac2 on the card. It then fills the result
 * fields of dcity and sends the final report through upresult_card. The outcome also flows through
 * the static fields of CityRechargeMess: order_id, is_success, card_counter and failesign.
 */
package com.aldelor.recharge;

import com.lantatix.nfc.IsoForBase;
import com.lantatix.nfcali.AllError;
import com.lantatix.util.BrabeBexHelper;
import com.lantatix.util.SDKDebugManager;
import com.lantatix.util.StringUtil;
import com.brabebex.reutil.CityRechargeMess;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 城市发卡
 */
public final class BrabeBexAll {
	private final static String TAG = "BrabeBexAll";
	/**
	 * Written by DoCheckSecond after a successful check reply. It holds that reply's fields as
	 * JSON and is overwritten on each success.
	 */
	public static String Apdu = "";
	public static String specialdata = "";
	public static String addapduback = "";
	public static String cardspecial = "";// 卡片特殊域数据(物理卡号、ATS、05和15文件)
	public static String norcash = "";// 钱包余额
	public static String responcash = "";// 返回消息中的余额
	public static String cardrefuse = "";// 卡拒绝码

	public static String check_card_begin(BrabebexCity dcity) {
		// The client is created on first use and kept in BrabeBexId, so every step shares one
		// static instance.
		if (BrabeBexId.client == null) {
			BrabeBexId.client = new TcpClient();
		}
		DoCheckBeginSys docheckbegin = new DoCheckBeginSys();
		docheckbegin.posSignIn(dcity);
		// posSignIn's reply is ignored here, so the caller gets 101010 whatever the step returned.
		return "101010";
	}
	/**
	 * 验卡并获取订单
	 * @param dcity
	 * @return
	 */
	public static String check_card(BrabebexCity dcity) {
		if (BrabeBexId.client == null) {
			BrabeBexId.client = new TcpClient();
		}
		DoCheckSecond docheck = new DoCheckSecond();
		String backcode = docheck.posSignIn(dcity);
		// Replies carry a six-character status first; only a reply starting with 000000 counts as
		// a passed check.
		if(backcode!=null&&backcode.startsWith("000000")){
			dcity.setCard_nu(BrabeBexHelper.spi_card_nu);
			String order = DoRechargeOrder.getOrder(dcity);
			if(order!=null){
				CityRechargeMess.order_id = order;
			}else{
				// Without an order id the whole check reports null, which BrabeBexUtils.newUser
				// turns into 000002.
				backcode = null;
			}	
		}
		return backcode;
	}
	/**
	 * 钱包充值
	 * @param dcity
	 * @return
	 */
	public static String recharge_card(BrabebexCity dcity) {
		if (BrabeBexId.client == null) {
			BrabeBexId.client = new TcpClient();
		}
		DoRechargeBegin dorecharge = new DoRechargeBegin();
		String backcode = dorecharge.posSignIn(dcity);
		
		// The rest of the reply after the status must be JSON holding mac2, sysback_order and
		// card_counter.
		if(backcode!=null&&backcode.substring(0, 6).equals(AllError.CHECKSUCCESS)){
				SDKDebugManager.printlni(TAG, "******执行APDU中。。。。*****");
				SDKDebugManager.printlni(TAG, backcode.substring(6, backcode.length()));
				try {
					// Cleared before the card work so that upresult_card reports failure unless a
					// branch below sets it.
					CityRechargeMess.is_success = false;
					JSONObject js = new JSONObject(backcode.substring(6,backcode.length()));
					String mac2 = js.getString("mac2");//返回的mac2
					String sysback_order = js.getString("sysback_order");
					String card_counter = js.getString("card_counter");
					SDKDebugManager.printlni("返回的apdu为",mac2);
					IsoForBase.Response tag = IsoForBase.Tag.getMac(mac2);
					SDKDebugManager.printlni("执行apdu结果为",tag.toString());
					if(tag.isOkey()){
						SDKDebugManager.printlni(TAG, "执行APDU成功");
						CityRechargeMess.is_success = true;
						dcity.setSysorder(sysback_order);
						dcity.setBacktag(tag.toString().substring(0,8));
						// card_counter is hex and is stored as its decimal string padded by
						// addZeroG. For example, 001A becomes 26.
						dcity.setCardcounter(StringUtil.addZeroG(Long.valueOf(card_counter, 16).toString()));
						dcity.setFinishresult("0");
						backcode = upresult_card(dcity);
					}
					else{
						// The first attempt failed, so the counter is taken plus one and turned
						// back into lowercase hex padded to four digits. For example, 001A becomes
						// 26, then 27, then "1b", then "001b". dcity still records the original
						// counter.
						Long counter = Long.valueOf(card_counter, 16);						
						counter = counter + 1;
						CityRechargeMess.card_counter = BrabeBexUtils.addZero(Long.toHexString(counter));
						IsoForBase.Response secondTag = IsoForBase.Tag.getMac("805A000202"+ CityRechargeMess.card_counter);
						if (secondTag.isOkey()){
							SDKDebugManager.printlni(TAG, "二次取tag执行APDU成功");
							CityRechargeMess.is_success = true;
							dcity.setSysorder(sysback_order);
							// On this path the tag comes from characters 8 to 16 of the response,
							// whereas the first path uses characters 0 to 8.
							dcity.setBacktag(secondTag.toString().substring(8,16));
							dcity.setCardcounter(StringUtil.addZeroG(Long.valueOf(card_counter, 16).toString()));
							dcity.setFinishresult("0");
							// The new balance is the old balance plus the recharge, padded to
							// eight digits. For example, 1000 and 500 give 00001500. A non-numeric
							// amount throws NumberFormatException, which is not caught here;
							// newUser catches it and returns null.
							dcity.setFinal_cash(BrabeBexUtils.addZeroE(String
									.valueOf(Integer.parseInt(dcity.getNor_cash())
											+ Integer.parseInt(dcity.getRecharge_cash()))));
							backcode = upresult_card(dcity);
						}else{
							// A second response of exactly 9406 gives finish result and failesign
							// 1, and any other response gives 2. Both paths report tag FFFFFFFF
							// and the unchanged balance.
							if (secondTag.toString().equals("9406")) {
								SDKDebugManager.printlni(TAG, "执行APDU异常");
								CityRechargeMess.is_success = false;
								CityRechargeMess.failesign = "1";
								dcity.setSysorder(sysback_order);
								dcity.setBacktag("FFFFFFFF");
								dcity.setCardcounter(StringUtil.addZeroG(Long.valueOf(card_counter, 16).toString()));
								dcity.setFinishresult("1");
								dcity.setFinal_cash(dcity.getNor_cash());
								backcode = upresult_card(dcity);
							}else{
								SDKDebugManager.printlni(TAG, "执行APDU异常");
								CityRechargeMess.is_success = false;
								CityRechargeMess.failesign = "2";
								dcity.setSysorder(sysback_order);
								dcity.setBacktag("FFFFFFFF");
								dcity.setCardcounter(StringUtil.addZeroG(Long.valueOf(card_counter, 16).toString()));
								dcity.setFinishresult("2");
								dcity.setFinal_cash(dcity.getNor_cash());
								backcode = upresult_card(dcity);
							}
							
						}
					}
					
				} catch (JSONException e) {
					// This is reached when any of the three keys is missing. No final report is
					// sent and the caller gets null.
					CityRechargeMess.is_success = false;
					SDKDebugManager.printlni(TAG, "******执行APDU失败*****");
					e.printStackTrace();
					backcode = null;
				}
			
		}else if (null != backcode) {
			// A failed status is returned unchanged to the caller.
			SDKDebugManager.printlni(TAG, "******执行APDU*****"+backcode);
		}else {
			backcode = null;
		}
		return backcode;
	}
	/**
	 * 上行交易
	 * @param dcity
	 * @return
	 */
	public static String upresult_card(BrabebexCity dcity){
		if (BrabeBexId.client == null) {
			BrabeBexId.client = new TcpClient();
		}
		DoRechargeFinal dofinal = new DoRechargeFinal();
		String backcode = dofinal.posSignIn(dcity);
		// The returned code depends only on is_success as set by recharge_card; the final step's
		// own reply does not change it.
		if(backcode!=null&&backcode.equals("000000")){
			if(CityRechargeMess.is_success){
				return "999999";
			}else{
				return "911111";
				}
		}else{
			if(CityRechargeMess.is_success){
				return "999999";
			}else{
				return "911111";
			}
		}
	}
}
