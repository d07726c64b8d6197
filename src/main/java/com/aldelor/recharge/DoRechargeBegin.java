/*
 * Builds and sends the second recharge message (type 2102) from a BrabebexCity and decodes the
 * reply. posSignIn fills a template from DataCheckCard, fixes its two length fields, encodes the
 * text with DoInMessage.changeMess and hands it to the static BrabeBexId.client. Calls on that
 * shared client follow a fixed order: set content, create socket, read content, close socket. On a
 * successful reply, cityKeyRequest splits it into fields.
 */
package com.aldelor.recharge;

import com.lantatix.util.SDKDebugManager;
import com.lantatix.util.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class DoRechargeBegin {

	private static final String TAG = "DoRechargeBegin";
	public DoRechargeBegin() {

	}
	
	/**
	 * Returns a six-character code. It is "555555" when createSocket reports -3 and "666666" when
	 * the decoded reply is null. Otherwise it is characters 30 to 35 of the reply; when the header
	 * is 2102 and that code is 000000, a JSON object with mac2, card_counter and sysback_order is
	 * appended, as in "000000{...}".
	 */
	public String posSignIn(BrabebexCity dcity) {
		String send[] = new DataCheckCard().getTrueRechargeCard();
		send[3] = VeDate.getStringToday().replace("-", "");
		send[7] = dcity.getCityno();
		send[9] = dcity.getMchnitid();
		send[10] = "00007778";
		send[11] = "0000000000";
		send[13] = dcity.getNfcid();
		send[14] = dcity.getWaterlen();
		send[16] = dcity.getOrderid().substring(
				0, 20);
		send[17] = dcity.getOrderid() +"          "+ "          " + "          "
				+ "          " + "    ";
		send[19] = dcity.getCard_nu();
		
		send[20] = dcity.getCardfaceno();
		send[21] = dcity.getIndate();
		send[22] = dcity.getIntime();
		send[23] = dcity.getRecharge_cash();

		send[24] = dcity.getInmac();
		send[25] = dcity.getSpecial_data();

		// send[0] gets the length of the whole joined message only after every other field is set.
		// send[5] is then derived from the length measured again after that update, so these two
		// steps must stay in this order and after all field assignments.
		int send_length = StringUtil.stringAToString(send).length();
		send[0] = StringUtil.replaceHQ(send[0], ""+send_length);

		int seconde_length = StringUtil.stringAToString(send).length() - 309;
		send[5] = StringUtil.replaceHQ(send[5], ""+seconde_length);

		String logText = "消息长度" + send[0] + "消息类型" + send[1] + "版本号" + send[2]
				+ "发送时间" + send[3] + "特殊域启用标志" + send[4] + "特殊域长度" + send[5]
				+ "应答码" + send[6] + "城市代码" + send[7] + "商户类型" + send[8] + "商户号"
				+ send[9] + "银行编号" + send[10] + "用户编号" + send[11] + "设备类型" + send[12]
				+ "设备编号" + send[13] + "设备流水号" + send[14] + "操作员号" + send[15] + "系统订单号"
				+ send[16] + "支付订单号" + send[17] + "卡物理类型" + send[18] + "卡号" + send[19]
				+ "卡面号" + send[20] + "交易日期" + send[21] + "交易时间" + send[22] + "交易额"
				+ send[23] + "mac" + send[24] + "特殊域" + send[25] + "保留字段" + send[26];

		SDKDebugManager.printlni(TAG, logText);
		SDKDebugManager.printlni(TAG, "封装好发送的报文2102：" + StringUtil.stringAToString(send));
		
		String message_send = DoInMessage.changeMess(StringUtil
				.stringAToString(send));
		
		
		SDKDebugManager.printlni(TAG, "充值第二个报文发送的时间为"+VeDate.getStringToday().replace("-", ""));
		
		BrabeBexId.client.setSendContent(message_send);
		String result;
		// On -3 the socket is closed and no reply is read.
		if(BrabeBexId.client.createSocket()==-3)
		{
			SDKDebugManager.printlni(TAG, "socket超时异常");
			BrabeBexId.client.closeSocket();
			result="555555";
		}
		else
		{
		String contentBuffer =  BrabeBexId.client.getRecieveContent();
		SDKDebugManager.printlni(TAG, "接到第二个报文发送的时间为"+VeDate.getStringToday().replace("-", ""));
		contentBuffer = DoInMessage.getMess(contentBuffer);
		
		BrabeBexId.client.closeSocket();
		SDKDebugManager.printlni(TAG, "返回的报文充值2102：" + contentBuffer);
		if (contentBuffer != null) {
			// These slices assume a reply of at least 36 characters; a shorter one throws
			// StringIndexOutOfBoundsException instead of yielding a code.
			String head = contentBuffer.substring(4, 8);
			if (head != null && head.equals("2102")) {
				String answerCode = contentBuffer.substring(30, 36);
				if(answerCode.equals("000000")){
					SDKDebugManager.printlni(TAG, "开始取得密文");
					String[] get_this_message = cityKeyRequest(contentBuffer);
					SDKDebugManager.printlni(TAG, "取得密文" + get_this_message[25]);
					JSONObject jsback = new JSONObject();
				try {
					// mac2 drops the first six characters of reply field 25, and card_counter
					// takes characters 8 to 11 of field 24.
					jsback.put("mac2",
							get_this_message[25].substring(6, get_this_message[25].length()));
					jsback.put("card_counter",
							get_this_message[24].substring(8, 12));
					jsback.put("sysback_order", get_this_message[16]);

				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				SDKDebugManager.printlni(TAG, "返回数据" + jsback.toString());
				result=contentBuffer.substring(30, 36)+jsback.toString();
			}
		else result=contentBuffer.substring(30, 36);
			}
		else result=contentBuffer.substring(30, 36);
		}
		else {
			result="666666";
		
		}
		}
		
		return result;
		

	}

	/**
	 * Parses the reply twice with the 2102 reply template. The first pass reads field 5 as a
	 * decimal count, clamped to 0 through the message length. The second pass runs with template
	 * entry 25 replaced by that many zeros; for example, "8" gives "00000000". A non-numeric field
	 * 5 makes parseInt throw NumberFormatException.
	 */
	public String[] cityKeyRequest(String message) {

		String moban[] = new DataCheckCard().getTrueRechargeBack();
		String parsed[] = StringUtil.StringTostringA(message, moban);

		int length = Integer.parseInt(parsed[5]);
		length = Math.max(0, Math.min(length, message.length()));
		String zeros = "";
		for (int i = 0; i != length; i++) {
			zeros += "0";
		}
		moban[25] = zeros;
		SDKDebugManager.printlni(TAG, "密文数据" + moban[25]);
		return StringUtil.StringTostringA(message, moban);

	}

}
