/*
 * Holds one mobile number, verify code, password and flag, and runs account steps against a
 * server: requesting a verify code, submitting a registration and resetting a password. Each
 * method blocks on a POST, reads code and message from the JSON reply and returns them in a map.
 * Any exception gives code -1 with a network error message. submitRegist and resetPassword pass
 * the session id to URLConnectionUtils before posting.
 */
package com.pelnetro.app.model;

import com.pelnetro.app.utils.URLConnectionUtils;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UserRegist {

	private String host = "https://www.citycard.example/";
	/**
	 * The flag is sent only with the verify-code request.
	 */
	private int flag;
	private String mobile;
	private String verifyCode;
	private String password;
	
	public UserRegist(int flag, String mobile, String password, String verifyCode) {
		this.flag = flag;
		this.mobile = mobile;
		this.password = password;
		this.verifyCode = verifyCode;
	}
	
	public Map<String, Object> getVerifyCode() {
		Map<String, Object> retMap = new HashMap<String, Object>();
		String httpUrl = host + "appservice_get_verifyCode";
		// Mobile and flag go into the body unencoded; only the password is URL-encoded, in the
		// later methods.
		String params = "mobile=" + mobile + "&flag=" + flag;
		
		try {
			// 发送请求
			String retMsg = URLConnectionUtils.postStringFromURL(httpUrl, params);
			JSONObject object = new JSONObject(retMsg);
			// getInt and getString throw when a key is missing, which lands in the catch, so the
			// returned map always holds both keys.
			retMap.put("code", object.getInt("code"));
			retMap.put("message", object.getString("message"));
		} catch (Exception e) {
			e.printStackTrace();
			retMap.put("code", -1);
			retMap.put("message", "程序发生异常，请检查网络设置~");
		}
		return retMap;
	}
	
	public Map<String, Object> submitRegist(String sessionId) {
		
		Map<String, Object> retMap = new HashMap<String, Object>();
		String httpUrl = host + "appservice_submit_regist";
		
		try {
			String params = "mobile=" + mobile + 
							"&verifyCode=" + verifyCode + 
							"&password=" + URLEncoder.encode(password, "UTF-8");
			// 发送请求
			URLConnectionUtils.setSessionId(sessionId);
			String retMsg = URLConnectionUtils.postStringFromURL(httpUrl, params);
			JSONObject object = new JSONObject(retMsg);
			retMap.put("code", object.getInt("code"));
			retMap.put("message", object.getString("message"));
		} catch (Exception e) {
			e.printStackTrace();
			retMap.put("code", -1);
			retMap.put("message", "程序发生异常，请检查网络设置~");
		}
		return retMap;
	}

	public Map<String, Object> resetPassword(String sessionId) {
		Map<String, Object> retMap = new HashMap<String, Object>();
		String httpUrl = host + "appservice_reset_password";
		
		try {
			// Sends the same fields as submitRegist, but to the reset endpoint.
			String params = "mobile=" + mobile + 
							"&verifyCode=" + verifyCode + 
							"&password=" + URLEncoder.encode(password, "UTF-8");
			// 发送请求
			URLConnectionUtils.setSessionId(sessionId);
			String retMsg = URLConnectionUtils.postStringFromURL(httpUrl, params);
			JSONObject object = new JSONObject(retMsg);
			retMap.put("code", object.getInt("code"));
			retMap.put("message", object.getString("message"));
		} catch (Exception e) {
			e.printStackTrace();
			retMap.put("code", -1);
			retMap.put("message", "程序发生异常，请检查网络设置~");
		}
		return retMap;
	}
	
}
