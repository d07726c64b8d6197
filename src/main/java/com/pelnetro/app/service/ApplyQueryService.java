/*
 * Asks the server for the status of an application by ID-card number, on whatever thread runs this
 * Runnable. It always posts exactly one Message to the handler. On success, what is the server's
 * integer code and obj is the parsed JSONObject. On failure, what is -1 and obj is an error
 * string.
 */
package com.pelnetro.app.service;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class ApplyQueryService implements Runnable {

	private Handler handler;
	private String idCardNo;
	private String serviceHost= "http://www.smartcard.example/";
	
	public ApplyQueryService(Handler handler,String idCardNo) {
		this.handler = handler;
		this.idCardNo = idCardNo;
	}

	@Override
	public void run() {
		String retMsg = "";
		JSONObject jsonObject;
		Message msg = handler.obtainMessage();
		//默认
		msg.what = -1;
		msg.obj = "无法查询，请检查网络是否正常~";
		try {
			String url = serviceHost+"appservice_apply_query?idCardNo="+idCardNo;
			URL httpRequest = new URL(url);
			HttpURLConnection connection = (HttpURLConnection) httpRequest
					.openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			InputStream is = new BufferedInputStream(connection
					.getInputStream());
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(is));
			String temp;
			while ((temp = reader.readLine()) != null) {
				retMsg += temp;
			}
			jsonObject = new JSONObject(retMsg);
			// The code field is read as a string and parsed, so "0" gives 0. A non-numeric code
			// throws NumberFormatException, which is not caught here, so the preset default
			// message goes out through finally.
			int code = Integer.parseInt(jsonObject.getString("code"));
			msg.what = code;
			msg.obj = jsonObject;
			Log.i("retMsg", retMsg);
			reader.close();
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
			msg.what = -1;
			msg.obj = "数据读取异常，请稍后重试~";
		} catch (JSONException e) {
			msg.what = -1;
			msg.obj = "JSON格式转换错误~";
		} finally {
			// Runs on every path, so the handler hears back exactly once per run.
			handler.sendMessage(msg);
		}

	}
	
}
