/*
 * Sends a password change on a background thread and posts the reply string to a Handler under
 * UPDATE_PASSWORD. updatePassword is the entry point, while updateInfo does nothing and returns 0.
 */
package com.pelnetro.app.model;

import android.os.Handler;
import android.os.Message;

import com.pelnetro.app.activity.AccountSettingActivity;
import com.pelnetro.app.utils.URLConnectionUtils;

import java.io.IOException;
import java.net.URLEncoder;

public class PasswordInfo extends UserInfo {
	
	private Handler handler;
	
	public PasswordInfo(Handler handler) {
		this.handler = handler;
	}

	@Override
	public String getInfo() {
		return null;
	}

	@Override
	public int updateInfo(int userId, String info) {
		return 0;
	}
	
	public void updatePassword(final int userId, final String password, final String newPassword) {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				String httpUrl = "https://www.citycard.example/appservice_update_userinfo";
				Message msg = handler.obtainMessage();
				msg.what = AccountSettingActivity.UPDATE_PASSWORD;
				try {
					// Both passwords are URL-encoded as UTF-8, so characters such as & or = cannot
					// split the form body; the numeric user id needs no encoding.
					String params = "userId=" + userId + "&password=" + URLEncoder.encode(password, "UTF-8") + "&newPassword=" + URLEncoder.encode(newPassword, "UTF-8");
					String retMsg = URLConnectionUtils.postStringFromURL(httpUrl, params);
					msg.obj = retMsg;
				} catch (IOException e) {
					e.printStackTrace();
					// An encoding error or a network failure both land here, and the handler gets
					// a code -1 JSON string because finally always sends msg.
					msg.obj = "{\"code\":-1,\"message\":\"网络异常，请检查网络设置~\"}";
				} finally {
					handler.sendMessage(msg);
				}
			}
		}).start();
	}

}
