/*
 * Fetches a card's balance and, when both a start and an end date are given, its trade detail for
 * that range. It then sends one message to the handler. On success, obj is a List of one or two
 * JSONObjects in request order with the balance first, and what is the code from the last response
 * parsed. On IO or JSON failure, what is -1 and obj is an error string.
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
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CardQueryService implements Runnable {

	private Handler handler;
	private String cardNo;
	private String startDate;
	private String endDate;
	private String httpUrl = "http://www.smartcard.example/";
	private String retMsg;

	/**
	 * Balance-only constructor. The dates stay null, so run skips the detail request.
	 */
	public CardQueryService(Handler handler, String cardNo) {
		this.handler = handler;
		this.cardNo = cardNo;
	}

	public CardQueryService(Handler handler, String cardNo, String startDate,
			String endDate) {
		this.handler = handler;
		this.cardNo = cardNo;
		this.startDate = startDate;
		this.endDate = endDate;
	}

	@Override
	public void run() {
		List<JSONObject> retList = new ArrayList<JSONObject>();
		JSONObject jsonObject;
		Message msg = handler.obtainMessage();
		// 默认
		msg.what = -1;
		msg.obj = "无法查询，请检查网络是否正常~";
		try {
			// This local retMsg shadows the field of the same name.
			String temp, retMsg = "";
			String url = httpUrl + "appservice_card_balance?cardNo=" + cardNo
					+ "&typeId=1";
			URL httpRequest = new URL(url);
			HttpURLConnection connection = (HttpURLConnection) httpRequest
					.openConnection();
			// The balance request uses 6-second timeouts; the detail request uses 10 seconds.
			connection.setConnectTimeout(6000);
			connection.setReadTimeout(6000);
			InputStream is = new BufferedInputStream(connection
					.getInputStream());
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(is));
			while ((temp = reader.readLine()) != null) {
				retMsg += temp;
			}
			jsonObject = new JSONObject(retMsg);
			int code = Integer.parseInt(jsonObject.getString("code"));
			// This code holds only until the detail request replaces it, so a caller sees only the
			// last code.
			msg.what = code;
			retList.add(jsonObject);
			Log.i("retMsg", retMsg);
			reader.close();
			is.close();
			// Both dates must be non-null and non-empty. With startDate set but endDate empty, the
			// result is balance-only.
			if (startDate != null && startDate.length() > 0 && endDate != null
					&& endDate.length() > 0) {
				// Reset so the detail body is not appended to the balance body before parsing.
				retMsg = "";
				String urlDetail = httpUrl
						+ "appservice_card_trade_detail?cardNo=" + cardNo
						+ "&beginDate=" + startDate + "&endDate=" + endDate;
				URL httpRequestDetail = new URL(urlDetail);
				HttpURLConnection connectionDetail = (HttpURLConnection) httpRequestDetail
						.openConnection();
				connectionDetail.setConnectTimeout(10000);
				connectionDetail.setReadTimeout(10000);
				InputStream isDetail = new BufferedInputStream(
						connectionDetail.getInputStream());
				BufferedReader readerDetail = new BufferedReader(
						new InputStreamReader(isDetail));
				while ((temp = readerDetail.readLine()) != null) {
					retMsg += temp;
				}
				JSONObject jsonDetail = new JSONObject(retMsg);
				// A non-numeric code throws NumberFormatException, which is not caught, so the
				// default message is sent.
				code = Integer.parseInt(jsonDetail.getString("code"));
				msg.what = code;
				retList.add(jsonDetail);
				Log.i("retMsg", retMsg);
				readerDetail.close();
				isDetail.close();
			}
			// obj is set only after every request succeeds. A failure leaves the string set in the
			// catch instead.
			msg.obj = retList;
		} catch (IOException e) {
			e.printStackTrace();
			msg.what = -1;
			msg.obj = "数据读取异常，请检查网络连接~";
		} catch (JSONException e) {
			msg.what = -1;
			msg.obj = "JSON格式转换错误~";
		} finally {
			// Runs on every path, so exactly one message is sent per run.
			handler.sendMessage(msg);
		}
	}
}
