/*
 * Runs on a worker thread to either query the loss status of a city card (tag 0, an HTTP GET) or
 * report the card lost (tag 1, a form POST), then reports the outcome to the caller's Handler as
 * exactly one Message. The caller creates the object with its Handler, the card number and the
 * tag, then runs it off the main thread. msg.what carries the server's numeric code, or -1 for
 * local failures, and msg.obj carries either the reply or a text to show the user.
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

public class LossCardService implements Runnable {
	// 挂失查询和挂失
	private String httpUrl = "http://www.citycard.example/";
	private Handler handler;
	private String cardNo;
	/**
	 * Only the tag 1 branch appends the reply to this field; the query branch uses its own local
	 * string.
	 */
	private String retMsg;
	int tag;

	public LossCardService(Handler handler, String cardNo, int tag) {
		this.handler = handler;
		this.cardNo = cardNo;
		this.tag = tag; // 0-查询，1-挂失卡
	}

	@Override
	public void run() {
		// The -1 network text is the fallback the handler sees unless a reply is parsed or a catch
		// replaces it; for a tag other than 0 or 1 no message is sent at all.
		Message msg = handler.obtainMessage();
		msg.what = -1;
		msg.obj = "无法查询，请检查网络是否正常~";
		if (tag == 0) {
			try {
				String url = httpUrl + "appservice_card_loss_query?idCardNo=" + cardNo;
				
				URL httpRequest = new URL(url);
				HttpURLConnection connection = (HttpURLConnection) httpRequest
						.openConnection();
				connection.setConnectTimeout(10000);
				connection.setReadTimeout(10000);
				InputStream is = new BufferedInputStream(
						connection.getInputStream());
				// 读取输入流的数据

				BufferedReader reader = new BufferedReader(
						new InputStreamReader(is));

				String temp = null;
				String retMsg = "";
				while ((temp = reader.readLine()) != null) {
					retMsg += temp;
				}
				Log.i("retMsg", retMsg);
				JSONObject jsonObject = new JSONObject(retMsg);
				// The server sends code as a string; it is parsed and becomes msg.what, so the
				// handler branches on the server's own code, with -1 reserved for local failures.
				int code = Integer.parseInt(jsonObject.getString("code"));
				msg.what = code;
				// The query branch hands the whole JSON object to the handler.
				msg.obj = jsonObject;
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
				// Sending from finally gives exactly one message per query, on success or on
				// either caught failure.
				handler.sendMessage(msg);
			}
		} else if(tag == 1){
			String url = httpUrl + "appservice_card_loss_do";
			String lossParams = "cardNo=" + cardNo;
			try {
				URL httpRequest = new URL(url);
				HttpURLConnection connection = (HttpURLConnection) httpRequest
						.openConnection();
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				// The form-encoded body is written as UTF-8 bytes before getInputStream is called,
				// so the request goes out before the reply is read.
				connection.getOutputStream().write(lossParams.getBytes("utf-8"));
				// 读取输入流的数据
				InputStream is = new BufferedInputStream(connection.getInputStream());
				BufferedReader reader = new BufferedReader(new InputStreamReader(is));

				String temp = null;
				while ((temp = reader.readLine()) != null) {
					retMsg += temp;
				}
				Log.i("retMsg", retMsg);
				// Parsing starts at the first "{" so any text before the JSON object is dropped;
				// when there is no brace, Math.max keeps the whole string.
				JSONObject jsonObject = new JSONObject(retMsg.substring(Math.max(0, retMsg.indexOf("{"))));
				int code = Integer.parseInt(jsonObject.getString("code"));
				msg.what = code;
				// Unlike the query branch, only the server's message text goes to the handler, not
				// the whole object.
				msg.obj = jsonObject.getString("message");
				
				reader.close();
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
				msg.what = -1;
				msg.obj = "数据读取错误，请检查网络连接~";
			} catch (JSONException e) {
				e.printStackTrace();
				msg.what = -1;
				msg.obj = "JSON格式错误~";
			}
			finally{
				handler.sendMessage(msg);
			}
		}
	}

}
