/*
 * Posts form parameters for one card to a single service URL, where flag picks the operation: 0
 * deletes the card for a user and 1 queries its balance. Both calls block, and any failure becomes
 * a sentinel result.
 */
package com.pelnetro.app.model;

import com.pelnetro.app.utils.URLConnectionUtils;

import org.json.JSONObject;

public class CardInfo {

	private String cardNo;
	private String httpUrl = "http://www.citycard.example/appservice_user_cardinfo";
	
	public CardInfo(String cardNo) {
		this.cardNo = cardNo;
	}
	
	public int deleteCard(int userId) {
		
		int code;
		String params = "userId=" + userId + "&cardNo=" + cardNo + "&flag=0";
		
		try {
			String retMsg = URLConnectionUtils.postStringFromURL(httpUrl, params);
			JSONObject object = new JSONObject(retMsg);
			// Returns the server's code unchanged; -1 also stands for any exception, such as a
			// network error or a reply that is not JSON.
			code = object.getInt("code");
		} catch (Exception e) {
			code = -1;
			e.printStackTrace();
		}
		return code;
	}
	
	public double queryBalance() {
		
		// -1 means unknown. It stays -1 when the code is not 1 or parsing fails; otherwise
		// "message" holds the balance as text, so "12.50" gives 12.5.
		double balance = -1;
		String params = "&cardNo=" + cardNo + "&flag=1";
		try {
			String retMsg = URLConnectionUtils.postStringFromURL(httpUrl, params);
			JSONObject object = new JSONObject(retMsg);
			int code = object.getInt("code");
			if (code == 1)
				balance = Double.parseDouble(object.getString("message"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return balance;
	}

	public String getCardNo() {
		return cardNo;
	}

	public void setCardNo(String cardNo) {
		this.cardNo = cardNo;
	}

}
