/*
 * Requests a recharge order id over HTTP. getOrder signs the concatenated request values with
 * CheckMatch.signStrOrder and sends them with the signature as query parameters. It then parses
 * the XML answer with ParserBySAX and keeps the result in the static order and order_id fields.
 */
package com.aldelor.recharge;

import com.lantatix.util.SDKDebugManager;
import com.brabebex.reutil.CityRechargeMess;
import com.brabebex.reutil.OrderInfo;
import com.brabebex.reutil.ParserBySAX;

import java.io.StringReader;

public class DoRechargeOrder {

	private static final String TAG = "DoRechargeOrder";
	private static OrderInfo order;
	/**
	 * Keeps the last successful id; a failed request returns null but leaves this unchanged.
	 */
	public static String order_id = "";

	public static String getOrder(BrabebexCity dcity) {

		String shanghu_nu = "411101101000036";
		String date = VeDate.getStringToday().replace("-", "");
		CheckMatch cm = new CheckMatch();
		String total_fee = "0000" + dcity.getRecharge_cash();
		String model_id = dcity.getNfcid();
		String card_nu = dcity.getCard_nu().trim();
		String city_nu = CityRechargeMess.card_order_no;
		String bankno = "7778";

		SDKDebugManager.printlni(TAG, "加密数据"+shanghu_nu + date + total_fee + model_id + card_nu
				+ city_nu + bankno);
		// The signed string joins the values in the same order as the query parameters that
		// follow.
		String signStr = cm.signStrOrder(shanghu_nu + date + total_fee + model_id
				+ card_nu + city_nu + bankno);
		String url = "http://pay.example:9997/TCPServerM/chinaPayOrderAction.action?merid=" + shanghu_nu + "&" + "date=" + date
				+ "&" + "total_fee=" + total_fee + "&" + "posid=" + model_id
				+ "&" + "cardno=" + card_nu + "&" + "cityno=" + city_nu + "&"
				+ "bankno=" + bankno + "&" + "sign=" + signStr;

		SDKDebugManager.printlni(TAG, "请求订单发送的数据"+url);
		String order_get = HttpUserNet.getUrlDatat("http://pay.example:9997/TCPServerM/chinaPayOrderAction.action?", url);
		SDKDebugManager.printlni(TAG, "请求回来的订单号信息"+order_get);
		// Returns null when there is no answer, when the answer is exactly "500008", when parsing
		// yields null, or when the terminal id is not "00000001". Only a successful answer
		// replaces order_id.
		if (order_get != null && !order_get.equals("500008")) {
			StringReader read = new StringReader(order_get);
			order = ParserBySAX.parseXML(read);

			if (order != null) {
				if (order.getTerminal_Id() == null
						|| !order.getTerminal_Id().equals("00000001")) {

					SDKDebugManager.printlne(TAG, "请求订单出错");
					return null;
				} else {

					order_id = order.getOrderId();

					SDKDebugManager.printlni(TAG, "系统返回订单号" +order_id );
					return order_id;
				}
			} else {

				SDKDebugManager.printlne(TAG, "请求订单出错");
				return null;
			}

		}

		else {

			return null;
		}
	}

}
