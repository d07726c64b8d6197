/*
 * Builds and sends the third recharge message (type 2201) and reads the 2202 reply. posSignIn
 * fills the upload template from DataCheckCard with the city, finish result, merchant, device,
 * system order, padded pay order, card, before and after cash, card counter and back tag. It then
 * uses the shared BrabeBexId.client in the same set, create, read, close order as the begin step.
 */
package com.aldelor.recharge;

import com.lantatix.util.SDKDebugManager;
import com.lantatix.util.StringUtil;

public class DoRechargeFinal {

	private static final String TAG = "DoRechargeFinal";
	public DoRechargeFinal() {

	}
	/**
	 * Returns "555555" when createSocket reports -3 and "666666" when the decoded reply is null.
	 * Otherwise it returns characters 30 to 35 of the reply whatever its header or code, so
	 * callers must test the value themselves. A reply shorter than 36 characters throws
	 * StringIndexOutOfBoundsException.
	 */
	public String posSignIn(BrabebexCity dcity) {
		String send[] = new DataCheckCard().getUpLoadRechargeCard();
		send[3] = VeDate.getStringToday().replace("-", "");
		send[7] = dcity.getCityno();
		send[8] = dcity.getFinishresult();
		send[10] = dcity.getMchnitid();
		send[11] = "00007778";
		send[12] = "0000000000";
		send[14] = dcity.getNfcid();
		send[15] = dcity.getWaterlen();
		send[17] = dcity.getSysorder();
		send[18] = dcity.getOrderid() +"          "+ "          " + "          "
				+ "          " + "    ";
		
		
		send[20] = dcity.getCard_nu();
		send[21] = dcity.getCardfaceno();
		send[22] = dcity.getIndate();
		send[23] = dcity.getIntime();
		send[24] = dcity.getRecharge_cash();
		send[25] = dcity.getNor_cash();
		SDKDebugManager.printlni(TAG, BrabeBexAll.cardspecial);
		
		send[26] = dcity.getFinal_cash();
		send[27] = dcity.getCardcounter();
		send[28] = dcity.getBacktag();
		
		send[29] = dcity.getSpecial_data();

		// send[0] takes the full joined length once all fields are set. send[5] is computed from
		// the length measured after that, as the total minus 338 plus 28, so both steps must
		// follow every field assignment.
		int send_length = StringUtil.stringAToString(send).length();
		send[0] = StringUtil.replaceHQ(send[0], ""+send_length);

		int seconde_length = StringUtil.stringAToString(send).length() - 338+28;
		send[5] = StringUtil.replaceHQ(send[5], ""+seconde_length);

		String logText = "消息长度" + send[0] + "消息类型" + send[1] + "版本号" + send[2]
				+ "发送时间" + send[3] + "特殊域启用标志" + send[4] + "特殊域长度" + send[5]
				+ "应答码" + send[6] + "城市代码" + send[7] + "状态"+send[8]+"商户类型" + send[9] + "商户号"
				+ send[10] + "银行编号" + send[11] + "用户编号" + send[12] + "设备类型" + send[13]
				+ "设备编号" + send[14] + "设备流水号" + send[15] + "操作员号" + send[16] + "系统订单号"
				+ send[17] + "支付订单号" + send[18] + "卡物理类型" + send[19] + "卡号" + send[20]
				+ "卡面号" + send[21] + "交易日期" + send[22] + "交易时间" + send[23] + "交易额"
				+ send[24] + "交易before金额"+send[25] + "aftercase" + send[26] + "卡计数器" +  send[27] + "tag" +send[28] +"特殊域"+send[29] + "保留字段" + send[30];

		SDKDebugManager.printlni(TAG, logText);
		
		SDKDebugManager.printlni("封装好发送的报文2201：", StringUtil.stringAToString(send));
		String message_send = DoInMessage.changeMess(StringUtil
				.stringAToString(send));
		
		
		SDKDebugManager.printlni("第三个报文发送的时间为", VeDate.getStringToday().replace("-", ""));
		
		BrabeBexId.client.setSendContent(message_send);
		String result;
		if(BrabeBexId.client.createSocket()==-3)
		{
			BrabeBexId.client.closeSocket();
			SDKDebugManager.printlni(TAG, "socket超时异常");
			result = "555555";
		}
		else
		{
			String contentBuffer = BrabeBexId.client.getRecieveContent();
		SDKDebugManager.printlni(TAG, "接到第三个报文发送的时间为"+VeDate.getStringToday().replace("-", ""));
		contentBuffer = DoInMessage.getMess(contentBuffer);
		BrabeBexId.client.closeSocket();
		SDKDebugManager.printlni("返回的报文上传结果2202：", contentBuffer);
		if (contentBuffer != null) {
			// This log slice runs before the header check, so it also needs at least 36
			// characters.
			SDKDebugManager.printlni("取得的头", contentBuffer.substring(30, 36));
			String head = contentBuffer.substring(4, 8);
			if (head != null && head.equals("2202")) {
				String answerCode = contentBuffer.substring(30, 36);
				if(answerCode.equals("000000")){
					 result = contentBuffer.substring(30, 36);
				}
				else{
					 result = contentBuffer.substring(30, 36);
				}
			}
			else{
				result = contentBuffer.substring(30, 36);
			}
			
		
		} 
		else{
			 result = "666666";
		}
		}
		return result;
		

	}

	/**
	 * Uses the same two-pass parse as the begin step, but with the upload reply template. Field 4
	 * supplies the count, clamped to 0 through the message length, and template entry 29 is
	 * replaced by that many zeros before the second parse. posSignIn does not call this method.
	 */
	public String[] cityKeyRequest(String message) {

		String moban[] = new DataCheckCard().getUpLoadRechargeBack();
		String parsed[] = StringUtil.StringTostringA(message, moban);
		int length = Integer.parseInt(parsed[4]);
		length = Math.max(0, Math.min(length, message.length()));
		String zeros = "";
		for (int i = 0; i != length; i++) {
			zeros += "0";
		}
		moban[29] = zeros;
		return StringUtil.StringTostringA(message, moban);

	}

}
