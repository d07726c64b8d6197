/*
 * Runs on a worker thread to fetch a city card's travel package information and reports the result
 * to the caller's Handler as one Message. It first fetches card info and refuses cards whose reply
 * lacks the real-name marker. It then GETs the travel query with a 20 s timeout and parses the
 * JSON reply.
 */
package com.pelnetro.app.service;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.pelnetro.app.utils.URLConnectionUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class TravelQueryService implements Runnable {
	private String httpUrl = "http://www.citycard.example/";
	private Handler handler;
	private String cardNo;

	public TravelQueryService(Handler handler,String cardNo) {
		this.handler = handler;
		this.cardNo = cardNo;
	}

	@Override
	public void run() {
		Message msg = handler.obtainMessage();
		msg.what = -1;
		msg.obj = "无法查询，请检查网络是否正常~";
			
		try {
			String qryUrl = "http://www.citycard.example/wap_get_cardinfo.json?cardno1="
					+ cardNo;
			
			String qryMsg = URLConnectionUtils.getStringFromURL(qryUrl);
			
			// 实名制卡的查询结果中带有 "*"
			if(!qryMsg.contains("*")){
				msg.what = -1;
				msg.obj = "您的市民卡不是实名制卡，无法购买旅游套餐。";
				// Returning here still runs the finally block, so the handler receives this -1
				// message with the real-name text.
				return;
			}
				
			String url = httpUrl + "appservice_travel_query?cardNo=" + cardNo;
			URL httpRequest = new URL(url);
			HttpURLConnection connection = (HttpURLConnection) httpRequest
					.openConnection();
			connection.setConnectTimeout(20000);
			connection.setReadTimeout(20000);
			InputStream is = new BufferedInputStream(
					connection.getInputStream());
			// 读取输入流的数据

			BufferedReader reader = new BufferedReader(new InputStreamReader(
					is));
			String temp = null;
			String retMsg = "";
			while ((temp = reader.readLine()) != null) {
				retMsg += temp;
			}
			JSONObject jsonObject = new JSONObject(retMsg);
			// On success msg.what is the server's code parsed from its string form and msg.obj is
			// the whole JSON object.
			int code = Integer.parseInt(jsonObject.getString("code"));
			msg.what = code;
			msg.obj = jsonObject;
			Log.i("retMsg", retMsg);
			reader.close();
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
			msg.what = -1;
			msg.obj = "数据读取异常，请检查网络连接~";
		} catch (JSONException e) {
			msg.what = -1;
			msg.obj = "JSON格式转换错误~";
		}
		finally{
			handler.sendMessage(msg);
		}
	}
}
