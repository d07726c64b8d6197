/*
 * Runs on a background thread, posts the user's name and password to the login endpoint and
 * reports the outcome to the caller's Handler as a single Message. The message starts out as a
 * network-failure notice and is overwritten with the server's code and JSON text once a reply is
 * parsed. It is always sent from the finally block, so the handler gets exactly one message per
 * run. When the server answers code 1 with a non-empty headimg, the head image is downloaded
 * through ImageViewService and the saved file name is added to the JSON as imageName.
 */
package com.pelnetro.app.service;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.pelnetro.app.utils.ImageType;
import com.pelnetro.app.utils.URLConnectionUtils;

import java.io.IOException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户登陆业务逻辑操作类
 */
public class UserLoginService implements Runnable {

	private String host = "https://www.citycard.example/";
	private Handler handler;
	// 用户名
	private String userName;
	// 密码
	private String password;
	private String retMsg;
	// 上下文
	private Context context;

	public UserLoginService(Context context, Handler handler,
			String userName, String password) {
		this.context = context;
		this.handler = handler;
		this.userName = userName;
		this.password = password;
	}

	@Override
	public void run() {

		// These defaults stay in place if an exception not caught below stops the work before the
		// reply is parsed.
		Message msg = handler.obtainMessage();
		msg.what = -1;
		msg.obj = "网络不稳定，请检查网络设置~";
		String httpUrl = this.host + "appservice_user_login";

		try {
			// Both values are URL-encoded as UTF-8, so characters such as & or = in a password
			// cannot split the form body.
			String params = "userName=" + URLEncoder.encode(userName, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8");
			retMsg = URLConnectionUtils.postStringFromURL(httpUrl, params);

			Log.i("info", retMsg);
			JSONObject object = new JSONObject(retMsg);
			// The server's code is passed through unchanged as msg.what, so the handler must know
			// the server's codes.
			msg.what = object.getInt("code");

			// 保存用户头像
			if (object.getInt("code") == 1
					&& object.getJSONObject("data").has("headimg")
					&& object.getJSONObject("data").get("headimg") != null
					&& !object.getJSONObject("data").getString("headimg")
							.equals("")) {

				Object headImage = object.getJSONObject("data").get("headimg");
				// headimg is treated as a path relative to the site root.
				String imageUrl = "http://www.citycard.example/" + headImage.toString();

				ImageViewService imageViewService = new ImageViewService(
						this.context);
				String imageName = imageViewService.saveImageFromUrl(imageUrl,
						ImageType.HeadImage);

				// imageName is put in before serializing, so the handler finds it inside msg.obj.
				object.put("imageName", imageName);

			}

			// obj is the JSON text, not the JSONObject, so the handler must parse it again.
			msg.obj = object.toString();

		} catch (IOException e) {
			e.printStackTrace();
			msg.what = -1;
			msg.obj = "网络不稳定，请检查网络设置~";
		} catch (JSONException e) {
			e.printStackTrace();
			msg.what = -1;
			msg.obj = "JSON数据转换异常~";
		} finally {
			// 发送处理消息
			handler.sendMessage(msg);
		}
	}
}
