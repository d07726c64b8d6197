/*
 * Sends a nickname change on a background thread and passes the raw reply string to a Handler in a
 * message tagged UPDATE_NICK_NAME.
 */
package com.pelnetro.app.model;

import android.os.Handler;
import android.os.Message;

import com.pelnetro.app.activity.AccountSettingActivity;
import com.pelnetro.app.utils.URLConnectionUtils;

import java.io.IOException;

public class NickNameInfo extends UserInfo {
	
	private Handler handler;
	
	public NickNameInfo(Handler handler) {
		this.handler = handler;
	}

	@Override
	public String getInfo() {
		return null;
	}

	@Override
	public int updateInfo(final int userId, final String info) {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				String httpUrl = "http://www.citycard.example/appservice_update_userinfo";
				String params = "userId=" + userId + "&userName=" + info;
				Message msg = handler.obtainMessage();
				msg.what = AccountSettingActivity.UPDATE_NICK_NAME;
				try {
					String retMsg = URLConnectionUtils.postStringFromURL(httpUrl, params);
					msg.obj = retMsg;
				} catch (IOException e) {
					e.printStackTrace();
					// On an IOException, obj is a JSON string with code -1 shaped like a server
					// reply, so the receiver parses both cases the same way. The finally block
					// sends the message either way.
					msg.obj = "{\"code\":-1,\"message\":\"网络异常，请检查网络设置~\"}";
				} finally {
					handler.sendMessage(msg);
				}
			}
		}).start();
		// Returns 0 at once; the real result arrives later, only through the handler message.
		return 0;
	}

}
