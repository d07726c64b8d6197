/*
 * Builds and sends the card-check sign-in message and parses its reply. posSignIn fills the
 * DataCheckCard recharge template from the BrabebexCity values, the current date and time, and the
 * shared CityRechargeMess.log. It sets both length fields, converts the joined text with
 * DoInMessage.changeMess and sends it through the shared BrabeBexId.client. cityKeyRequest
 * reverses this: it reads field 5 as a length to size field 30, then parses the reply.
 */
package com.aldelor.recharge;

import com.lantatix.nfc.DataUtil;
import com.lantatix.util.SDKDebugManager;
import com.lantatix.util.StringUtil;
import com.lantatix.util.StringUtils;
import com.brabebex.reutil.CityRechargeMess;

public class DoCheckBeginSys {
	private static final String TAG = "DoCheckSecond";

	public void posSignIn(BrabebexCity dcity) {
		String[] moban = new DataCheckCard().getRechargeCard();
		moban[3] = VeDate.getStringToday().replace("-", ""); // M04 yyyyMMddHHmmss
		moban[7] = dcity.getCityno();// 城市代码
		moban[9] = dcity.getMchnitid();// 商户号
		moban[15] = "00007778";// 银行编号
		moban[18] = dcity.getNfcid();// 设备编号 本机NFC uuid
		moban[26] = VeDate.getStringDateShort().replace("-", "");// 交易日期 YYYYMMDD
		moban[27] = VeDate.getTimeShort().replace(":", "");// 交易时间 HHMMSS
		moban[28] = dcity.getRecharge_cash();// 交易金额
		moban[29] = dcity.getNor_cash();// 交易前余额
		// The record length counts the log plus its end marker. It passes through
		// DataUtil.HexToStr and SpeciaDataTran.addZeroG before going into field 30.
		int lenthLog =  CityRechargeMess.log.length()
				+ StringUtils.addRecordZeroToTen( CityRechargeMess.log.length()).length();
		moban[30] = dcity.getSpecial_data()
				// 交易记录标识
				+ SpeciaDataTran.addZeroG(DataUtil
						.HexToStr(lenthLog))// 交易记录长度
				+  CityRechargeMess.log// 交易记录内容
				+ StringUtils.addRecordZeroToTen( CityRechargeMess.log.length());// 交易记录结束标志
		SDKDebugManager.printlni(TAG, "交易记录为"
				+ SpeciaDataTran.addZeroG(DataUtil.HexToStr( CityRechargeMess.log.length()))
				+  CityRechargeMess.log);
		// The length is measured only after every other field is filled, so field 0 must be set
		// last. Its placeholder width is part of the count.
		int send_length = StringUtil.stringAToString(moban).length();
		moban[0] = StringUtil.replaceHQ(moban[0],  send_length + "");// 长度
		// Field 5 gets the length beyond the first 295 characters: a 400-character message gives
		// 105.
		int seconde_length = StringUtil.stringAToString(moban).length() - 295;
		moban[5] = StringUtil.replaceHQ(moban[5], seconde_length + "");

		String logText = "消息长度" + moban[0] + "消息类型" + moban[1] + "版本号" + moban[2]
				+ "发送时间" + moban[3] + "特殊域启用标志" + moban[4] + "特殊域长度" + moban[5]
				+ "应答码" + moban[6] + "城市代码" + moban[7] + "商户类型" + moban[8]
				+ "商户号" + moban[9] + "商户签名算法" + moban[10] + "待签数据长度" + moban[11]
				+ "待签名数据" + moban[12] + "签名值长度" + moban[13] + "签名值" + moban[14]
				+ "银行编号" + moban[15] + "用户编号" + moban[16] + "设备类型" + moban[17]
				+ "设备编号" + moban[18] + "设备流水号" + moban[19] + "操作员号" + moban[20]
				+ "系统订单号" + moban[21] + "支付订单号" + moban[22] + "卡物理类型" + moban[23]
				+ "卡号" + moban[24] + "卡面号" + moban[25] + "交易日期" + moban[26]
				+ "交易时间" + moban[27] + "交易金额" + moban[28] + "交易前余额" + moban[29]
				+ "特殊域" + moban[30] + "保留字段" + moban[31];
		SDKDebugManager.printlni(TAG, logText);

		SDKDebugManager.printlni(TAG, "封装好发送的报文验卡2011："
				+ StringUtil.stringAToString(moban));

		String message_send = DoInMessage.changeMess(StringUtil
				.stringAToString(moban));

		SDKDebugManager.printlni(TAG, "第一个报文发送的时间为"
				+ VeDate.getStringToday().replace("-", ""));
		// Content must be set before createSocket. The socket is closed straight afterwards, so
		// any reply is handled inside the client, not in this method.
		BrabeBexId.client.setSendContent(message_send);
		BrabeBexId.client.createSocket();
		BrabeBexId.client.closeSocket();
	}

	public String[] cityKeyRequest(String data) {
		String[] moban = new DataCheckCard().getRechargeBack();
		String[] realMos = StringUtil.StringTostringA(data, moban);
		// This length is decimal, unlike the hex one in DoAnalyse.cardKeyRequest: "0120" makes
		// field 30 a 120-character placeholder.
		int width = Integer.parseInt(realMos[5]);
		String zeros = "";
		for (int i = 0; i != width; i++) {
			zeros += "0";
		}
		moban[30] = zeros;
		moban = StringUtil.StringTostringA(data, moban);
		return moban;
	}

}
