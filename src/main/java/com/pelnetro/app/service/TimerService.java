/*
 * Background service that polls the server for new messages for the logged-in user, 5 s after each
 * start command and then every 50 s. Each poll runs on a new ServerContact thread, which sends the
 * raw reply to the shared handler. The handler's listener stores new messages through the message
 * content provider, counts the user's unread rows, raises one notification and, if the main screen
 * passed a binder in the start intent, tells it the unread count. onDestroy clears the handler,
 * which stops the loop.
 */
package com.pelnetro.app.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.pelnetro.app.R;
import com.pelnetro.app.activity.MainActivity;
import com.pelnetro.app.activity.UserMessageListActivity;
import com.pelnetro.app.db.DBHelper;
import com.pelnetro.app.handler.MyHandler;
import com.pelnetro.app.provider.MessageContentProvider;
import com.pelnetro.app.utils.URLConnectionUtils;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TimerService extends Service {

	/**
	 * Carries both the polling timer and the poll replies, which its listener processes.
	 */
	private MyHandler handler = new MyHandler();
	/**
	 * Null when the start bundle carries no binder; the listener then only updates the database
	 * and the notification.
	 */
	private MainActivity.MainIBinder mainIBinder;

	@SuppressLint("NewApi")
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// 系统重启粘性服务时 intent 为 null：照常轮询，只是没有首页可更新角标
		Bundle bundle = intent == null ? new Bundle() : intent.getBundleExtra("bundle");
		mainIBinder = (MainActivity.MainIBinder) bundle.getBinder("binder");
		handler.setOnHandlerListener(new MyHandler.OnHandlerListener() {

			@Override
			public void handle(Message msg) {
				ContentResolver cr = getContentResolver();
				// A failed request arrives as the literal {"code":-1}, which is parsed and then
				// dropped at the code check below.
				String res = msg.obj.toString();

				JSONObject object;
				try {
					object = new JSONObject(res);
					int code = object.getInt("code");
					if (code == -1) {
						return;
					}
					int newMessageCount = object.getInt("msgCount");
					Log.i("newMessage", String.valueOf(newMessageCount));
					if (newMessageCount > 0) {
						JSONArray data = object.getJSONArray("data");
						int loginUserId = DBHelper
								.getLoginUserId(TimerService.this);
						String msgContent = "";
						// Each item in data becomes one unread row (messageStatus 0) for the
						// logged-in user. A missing messagetype defaults to 0 and a missing
						// messagelink to an empty string. A missing required field throws
						// JSONException, which ends the loop, keeps the rows already inserted and
						// skips the notification.
						for (int i = 0; i < data.length(); i++) {
							JSONObject temp = data.getJSONObject(i);

							// 插入到数据库中
							ContentValues values = new ContentValues();
							// Contents are joined with ";" for the ticker and body, e.g. messages
							// "A" and "B" give "A;B;".
							msgContent += temp.getString("messagecontent")
									+ ";";
							values.put("userId", loginUserId);
							values.put("messageType",
									temp.has("messagetype") ? temp
											.getInt("messagetype") : 0);
							values.put("messageTitle",
									temp.getString("messagetitle"));
							values.put("messageContent",
									temp.getString("messagecontent"));
							values.put("messageLink",
									temp.has("messagelink") ? temp
											.getString("messagelink") : "");
							values.put("messageStatus", 0);
							values.put("createTime",
									temp.getString("createtime"));
							cr.insert(MessageContentProvider.CONTENT_URI,
									values);
						}
						// 查出未读消息数

						Cursor cursor = cr.query(
								MessageContentProvider.CONTENT_URI, null,
								"messageStatus=? and userId=?", new String[] {
										"0", String.valueOf(loginUserId) }, null);
						// The title counts every unread row for this user, not just this batch: 3
						// already unread plus 2 new shows 5.
						int totalCount = cursor.getCount();
						cursor.close();
						NotificationManager nfyManager = (NotificationManager) 
						getSystemService(NOTIFICATION_SERVICE);
						Notification.Builder nfyBuilder = new Notification.Builder(
								TimerService.this);
						// 通知栏点击事件，跳转到消息记录列表activity
						PendingIntent pIntent = PendingIntent
								.getActivity(
										TimerService.this,
										0,
										new Intent(TimerService.this,
												UserMessageListActivity.class),
										PendingIntent.FLAG_ONE_SHOT);
						nfyBuilder.setDefaults(Notification.DEFAULT_ALL);
						nfyBuilder.setAutoCancel(true);
						nfyBuilder.setPriority(Notification.PRIORITY_MAX);
						nfyBuilder.setTicker(msgContent);
						nfyBuilder.setContentTitle("您有" + totalCount + "条新消息");
						nfyBuilder.setContentText(msgContent);
						nfyBuilder.setSmallIcon(R.drawable.ic_launcher);
						nfyBuilder.setContentIntent(pIntent);
						Notification nfy = nfyBuilder.build();
						// The fixed id 1 makes each new notification replace the previous one
						// instead of stacking.
						nfyManager.notify(1, nfy);

						Bundle bundle = new Bundle();
						bundle.putInt("msgCount", totalCount);
						if (mainIBinder != null) {
							mainIBinder.doWork(bundle);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		// Clearing pending callbacks before scheduling keeps repeated start commands from running
		// several polling loops at once.
		handler.removeCallbacksAndMessages(null);
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				ServerContact serverCon = new ServerContact();
				serverCon.start();
				// The runnable posts itself again, so a poll starts every 50 s whether or not the
				// previous request has finished.
				handler.postDelayed(this, 50000);
			}
		}, 5000);

		return super.onStartCommand(intent, flags, startId);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removing the queued runnable stops further polls.
		handler.removeCallbacksAndMessages(null);
		handler = null;
	}

	@Override
	public IBinder onBind(Intent intent) {

		return null;
	}

	public class ServerContact extends Thread {

		String httpUrl = "http://www.citycard.example/appservice_handle_timer";
		// 启动时的 handler：服务销毁（字段置空）时仍在请求的线程照样交回结果
		MyHandler handler = TimerService.this.handler;

		@Override
		public void run() {
			super.run();
			// The user id is read on this worker thread and sent as the userId query parameter.
			int loginUserId = DBHelper.getLoginUserId(TimerService.this);
			Message msg = handler.obtainMessage();
			try {
				URLConnectionUtils.setTimeOut(3000);
				String res = URLConnectionUtils.getStringFromURL(httpUrl
						+ "?userId=" + loginUserId);
				msg.obj = res;
			} catch (IOException e) {
				e.printStackTrace();
				// A synthetic reply with code -1 lets the listener parse it and return without
				// touching the database.
				msg.obj = "{\"code\":-1}";
			}
			finally{
				handler.sendMessage(msg);
			}
		}
	}
}
