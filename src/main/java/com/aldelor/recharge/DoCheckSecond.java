/*
 * Builds the card-check request and returns the decoded reply. The request fields start from a
 * template and are filled with terminal and merchant ids, amounts, date and time. Field 30 carries
 * the special data plus the length-prefixed transaction log from CityRechargeMess.log. The two
 * length fields are computed last. DoInMessage frames and signs the message, which is sent over
 * the shared client. A 2012 reply with status 000000 is split into fields, saved as JSON in
 * BrabeBexAll.Apdu and returned after the status. Any other reply returns only its status. A
 * timeout returns 555555 and a missing body returns 666666.
 */
package com.aldelor.recharge;

import com.lantatix.nfc.DataUtil;
import com.lantatix.util.SDKDebugManager;
import com.lantatix.util.StringUtil;
import com.lantatix.util.StringUtils;
import com.brabebex.reutil.CityRechargeMess;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发卡卡片验证
 */
public class DoCheckSecond {
	private static final String TAG = "DoCheckSecond";
	public String posSignIn(BrabebexCity dcity) {
		String[] send = new DataCheckCard().getRechargeCard();
		send[3] = VeDate.getStringToday().replace("-", "");
		send[7] = dcity.getCityno();
		send[9] = dcity.getMchnitid();
		send[15] = "00007778";//银行编号
		send[18] = dcity.getNfcid();
		send[26] = VeDate.getStringDateShort().replace("-", "");
		send[27] = VeDate.getTimeShort().replace(":", "");
		send[28] = dcity.getRecharge_cash();
		send[29] = dcity.getNor_cash();
		// The log length counts the log plus the suffix from addRecordZeroToTen. Field 30 is laid
		// out as special data, then that length, then the log, then the suffix.
		int logLenth = CityRechargeMess.log.length()
				+ StringUtils.addRecordZeroToTen(CityRechargeMess.log.length()).length();
		send[30] = dcity.getSpecial_data()
				+ SpeciaDataTran.addZeroG(DataUtil.HexToStr(logLenth)) + CityRechargeMess.log
				+ StringUtils.addRecordZeroToTen(CityRechargeMess.log.length());
		SDKDebugManager.printlni(TAG, "交易记录为"
				+ SpeciaDataTran.addZeroG(DataUtil.HexToStr(CityRechargeMess.log.length())) + CityRechargeMess.log);
		
		// This must run after every other field is set. Field 5 is then taken as the total length
		// minus 295, measured after field 0 has been rewritten.
		int send_length = StringUtil.stringAToString(send).length();
		send[0] = StringUtil.replaceHQ(send[0],  "" + send_length);
		//计算并设置特殊域长度
		int seconde_length = StringUtil.stringAToString(send).length()-295;
		send[5] = StringUtil.replaceHQ(send[5],  "" + seconde_length);
		
		//数据整合		
		String logText = "消息长度" + send[0] 
				+ "消息类型" + send[1]
				+ "版本号" + send[2] 
				+ "发送时间"+ send[3] 
				+ "特殊域启用标志" + send[4] 
				+ "特殊域长度" + send[5] 
				+ "应答码" + send[6] 
				+ "城市代码" + send[7] 
				+ "商户类型" + send[8] 
				+ "商户号" + send[9] 
				+ "商户签名算法" + send[10] 
				+ "待签数据长度" + send[11] 
				+ "待签名数据" + send[12] 
				+ "签名值长度" + send[13] 
				+ "签名值"+ send[14] 
				+ "银行编号" + send[15] 
				+ "用户编号" + send[16] 
				+ "设备类型" + send[17] 
				+ "设备编号" + send[18] 
				+ "设备流水号"+ send[19] 
				+ "操作员号" + send[20] 
				+ "系统订单号"+ send[21] 
				+ "支付订单号" + send[22] 
				+ "卡物理类型" + send[23]
				+ "卡号" + send[24] 
				+ "卡面号" + send[25] 
				+ "交易日期" + send[26] 
				+ "交易时间" + send[27] 
				+ "交易金额" + send[28] 
				+ "交易前余额" + send[29] 
				+ "特殊域" + send[30] 
				+ "保留字段" + send[31];
		SDKDebugManager.printlni(TAG, logText);
		SDKDebugManager.printlni(TAG, "封装好发送的报文验卡2011：" + StringUtil.stringAToString(send));
		
		String message_send = DoInMessage.changeMess(StringUtil.stringAToString(send));
		SDKDebugManager.printlni(TAG, "第一个报文发送的时间为" + VeDate.getStringToday().replace("-", ""));	
		BrabeBexId.client.setSendContent(message_send);
		// A return of -3 is treated as a timeout; any other value goes on to read the reply.
		if (BrabeBexId.client.createSocket() == -3) {
			SDKDebugManager.printlni(TAG, "socket超时异常");
			BrabeBexId.client.closeSocket();
			return "555555";
		}
		String contentBuffer = BrabeBexId.client.getRecieveContent();
		SDKDebugManager.printlni(TAG, "接到第一个报文发送的时间为" + VeDate.getStringToday().replace("-", ""));
		// The socket is closed after each exchange, so every step opens its own connection on the
		// shared client.
		BrabeBexId.client.closeSocket();
		contentBuffer = DoInMessage.getMess(contentBuffer);
		SDKDebugManager.printlni(TAG, "验卡返回的报文2011：" + contentBuffer);
		if (contentBuffer != null) {
			// In the unwrapped reply, characters 4 to 8 hold the message type and characters 30 to
			// 36 hold the status.
			String head = contentBuffer.substring(4, 8);
			SDKDebugManager.printlni(TAG, "应答状态码" + contentBuffer.substring(30, 36));
			if (head != null && head.equals("2012")&& contentBuffer.substring(30, 36).equals("000000")) {
				//解析数据
				String[] get_this_message = cityKeyRequest(contentBuffer);
				JSONObject jsback = new JSONObject();
				try {
					jsback.put("syswatlen", get_this_message[19]);
					jsback.put("sys_order", get_this_message[21]);
					jsback.put("card_no", get_this_message[24]);
					jsback.put("card_face_no", get_this_message[25]);
					jsback.put("cipher_first", get_this_message[30]);
					// The date and time are the ones sent in the request, not values from the
					// reply.
					jsback.put("treat_date", send[26]);
					jsback.put("treat_time", send[27]);
					BrabeBexAll.Apdu = jsback.toString();
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				// The status is kept in front, for example 000000{...}. BrabeBexAll.check_card
				// tests for that prefix.
				contentBuffer = contentBuffer.substring(30, 36)+jsback.toString();
								
			}else{
				contentBuffer = contentBuffer.substring(30, 36);
			}
		}else{
			return "666666";
		}
		return contentBuffer;
	}

	
	/**
	 * 公钥请求
	 * @param message 报文
	 * @return
	 */
	public String[] cityKeyRequest(String message) {
		// Parses in two passes. The first reads field 5, the special-field length. The second uses
		// a template whose field 30 is that many zeros, clamped between 0 and the message length;
		// for example, 0040 gives 40 zeros.
		String[] moban = new DataCheckCard().getRechargeBack();
		String[] get_this_message = StringUtil.StringTostringA(message, moban);
				
		int width = Integer.parseInt(get_this_message[5]);
		width = Math.max(0, Math.min(width, message.length()));
			String zeros = "";
			for (int i = 0; i < width; i++) {
				zeros += "0";
			}
		moban[30] = zeros;
		return StringUtil.StringTostringA(message, moban);
	}

}
