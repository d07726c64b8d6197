/*
 * Runs one of two water-bill requests on a background thread, chosen by tag, and delivers the
 * result to the Handler as one Message sent from finally. Tag 0 looks up a bill with a GET using
 * the client number and name. Tag 1 creates a bill with a POST of the client and card numbers. Any
 * other tag sends the default message (what -1 and the query-failure text) unchanged. IO and JSON
 * errors replace the message with what -1 and an error string.
 */
package com.pelnetro.app.service;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.pelnetro.app.activity.WaterPayActivity;
import com.pelnetro.app.utils.URLConnectionUtils;

import java.io.IOException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class WaterPayService implements Runnable {

	private Handler handler;
	private String clientNo;
	private String clientName;
	private String cardNo;
	/**
	 * Selects the request: 0 is the bill query, 1 is bill creation, and any other value sends
	 * nothing but the default message.
	 */
	private int tag;
	private String serviceHost = "http://www.citycard.example/";
	
	public WaterPayService(Handler handler, String clientNo, String clientName, String cardNo, int tag) {
		
		this.handler = handler;
		this.clientNo = clientNo;
		this.clientName = clientName;
		this.cardNo = cardNo;
		this.tag = tag;
	}
	
	@Override
	public void run() {
		
		Message msg = this.handler.obtainMessage();
		msg.what = -1;
		msg.obj = "无法查询，请稍后重试~";
		
		try {
			
			switch (this.tag) {
			case 0:
				// 水费查询
				String serviceUrl = this.serviceHost + "appservice_water_query?clientNo=" + this.clientNo + "&clientName=" + URLEncoder.encode(this.clientName, "UTF-8");
				
				String retMsg = URLConnectionUtils.getStringFromURL(serviceUrl);
				Log.i("retMsg", retMsg);
				JSONObject jsonObject = new JSONObject(retMsg);
				int code = jsonObject.getInt("code");
				Object message = jsonObject.getString("message");
				
				msg.what = code;
				// For code 0, obj is the server's message string; for any other code it is the
				// whole JSONObject, so the handler must check what before casting obj.
				msg.obj = (code == 0) ? message : jsonObject;
				break;
			case 1:
				// 创建订单
				String createOrderServiceUrl = this.serviceHost + "appservice_water_create_bill";
				String param = "clientNo=" + this.clientNo + "&cardNo=" + this.cardNo;
				String orderRetMsg = URLConnectionUtils.postStringFromURL(createOrderServiceUrl, param);
				Log.i("retMsg", orderRetMsg);
				JSONObject jsonObj = new JSONObject(orderRetMsg);
				// The creation result is always reported under CREATE_BILL, whatever code the
				// server returned, so the handler must read the code from the JSONObject.
				msg.what = WaterPayActivity.CREATE_BILL;
				msg.obj = jsonObj;
				break;
			default:
				break;
			}
			
		} catch (IOException e) {
			e.printStackTrace();
			msg.what = -1;
			msg.obj = "数据读取异常，请检查网络连接~";
		} catch (JSONException e) {
			msg.what = -1;
			msg.obj = "JSON格式转换错误~";
		} finally {
			
			this.handler.sendMessage(msg);
		}
	}

}
