/*
 * Service that downloads the app's update package into the app's private files and shows progress
 * in one custom notification. onStartCommand posts the notification and starts a worker thread.
 * The thread streams the file and sends begin, progress, done or failed messages to mHandler.
 * mHandler redraws the notification, makes the finished one open the installer, shows a toast and
 * stops the service. The file is kept only if MainActivity.isSignedAsInstalled accepts it.
 */
package com.pelnetro.app.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.pelnetro.app.R;
import com.pelnetro.app.activity.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateAppService extends Service {

	/**
	 * Message codes from the download thread to mHandler; arg1 carries the progress maximum and
	 * arg2 the current percent.
	 */
	public static final int DOWNDLOAD_BEGIN = 0x120;
	public static final int DOWNDLOADING = 0x121;
	public static final int DOWNDLOAD_DONE = 0x122;
	public static final int DOWNDLOAD_FAILED = 0x123;
	NotificationManager nfyManager;
	Notification notification;
	RemoteViews convertView;

	/**
	 * Created when the service is constructed on the main thread, so notification updates, toasts
	 * and stopSelf run there while the download runs on a worker.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWNDLOAD_BEGIN: {
				// 开始下载
				RemoteViews convertView = new RemoteViews(getPackageName(),
						R.layout.progress_bar_notification_view);
				convertView.setProgressBar(R.id.download_progress, msg.arg1, 0,
						false);
				convertView.setTextViewText(R.id.max_title, "/" + msg.arg1);
				convertView.setTextViewText(R.id.progress_title, "0");
				// Every update swaps in a new view on the single notification posted under the id
				// R.string.app_name, so it is replaced in place.
				notification.contentView = convertView;
				nfyManager.notify(R.string.app_name, notification);
				break;
			}
			case DOWNDLOADING: {
				// 下载中...
				RemoteViews convertView = new RemoteViews(getPackageName(),
						R.layout.progress_bar_notification_view);
				convertView.setProgressBar(R.id.download_progress, msg.arg1,msg.arg2, false);
				convertView.setTextViewText(R.id.max_title, "/" + msg.arg1);
				convertView.setTextViewText(R.id.progress_title, String.valueOf(msg.arg2));
				notification.contentView = convertView;
				nfyManager.notify(R.string.app_name, notification);
				break;
			}
			case DOWNDLOAD_DONE: {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				/* 安装包在应用私有目录 */
				File downloadFile = getFileStreamPath("pelnetro.apk");
				intent.setDataAndType(Uri.fromFile(downloadFile),
						"application/vnd.android.package-archive");
				/* 由于没有在Activity环境下启动Activity,设置下面的标签 */
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// Tapping the finished notification opens the downloaded package with the package
				// installer; FLAG_ONE_SHOT lets the pending intent fire only once.
				PendingIntent pdIntent = PendingIntent.getActivity(
						UpdateAppService.this, R.string.app_name, intent,
						PendingIntent.FLAG_ONE_SHOT);

				/* 发出通知 */
				RemoteViews convertView = new RemoteViews(getPackageName(),
				R.layout.progress_bar_notification_view);
				convertView.setProgressBar(R.id.download_progress, msg.arg1, msg.arg2, false);
				convertView.setTextViewText(R.id.download_title, "下载完成");
				convertView.setTextViewText(R.id.max_title, "/" + msg.arg1);
				convertView.setTextViewText(R.id.progress_title, String.valueOf(msg.arg2));
				notification.contentView = convertView;
				notification.contentIntent = pdIntent;
				// Assigning replaces any earlier flags, so the notification is removed when
				// tapped.
				notification.flags = Notification.FLAG_AUTO_CANCEL;
				nfyManager.notify(R.string.app_name, notification);
				
				Toast.makeText(UpdateAppService.this, "下载成功", Toast.LENGTH_LONG)
						.show();
				UpdateAppService.this.stopSelf();
				break;
			}
			case DOWNDLOAD_FAILED: {
				// Cancelling the shared id removes the progress notification before the failure
				// toast.
				nfyManager.cancel(R.string.app_name);
				Toast.makeText(UpdateAppService.this, "下载失败，请检查网络设置~", Toast.LENGTH_LONG)
						.show();
				UpdateAppService.this.stopSelf();
				break;
			}
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// The notification must exist before downloadApp starts, because mHandler writes into it
		// when the first message arrives.
		nfyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Notification.Builder nfyBuilder = new Notification.Builder(this);
		nfyBuilder.setSmallIcon(R.drawable.ic_launcher);
		RemoteViews convertView = new RemoteViews(getPackageName(),
				R.layout.progress_bar_notification_view);
		nfyBuilder.setContent(convertView);
		notification = nfyBuilder.build();
		nfyManager.notify(R.string.app_name, notification);
		
		// Each start command begins another download thread that writes the same file.
		downloadApp();

		return super.onStartCommand(intent, flags, startId);
	}

	public void downloadApp() {

		new Thread(new Runnable() {

			@Override
			public void run() {
				HttpURLConnection connection = null;
				InputStream is = null;
				FileOutputStream os = null;
				try {
					String httpUrl = "https://www.citycard.example/app.apk";	
					URL httpRequest = new URL(httpUrl);
					connection = (HttpURLConnection) httpRequest
							.openConnection();
					connection.setConnectTimeout(10000);
					is = connection.getInputStream();
					// Stored as a double so the ratio below keeps its fraction; HttpURLConnection
					// returns -1 when the server sends no length.
					double contentLength = connection.getContentLength();
					Message msg = mHandler.obtainMessage();
					msg.what = DOWNDLOAD_BEGIN;
					// Progress is shown out of 100, not in bytes.
					msg.arg1 = 100;
					mHandler.sendMessage(msg);
					// 下载到应用私有目录：安装程序可读，其他应用不能替换
					File downloadFile = getFileStreamPath("pelnetro.apk");
					os = openFileOutput("pelnetro.apk", MODE_WORLD_READABLE);
					byte[] buffer = new byte[1024 * 1024];
					int len;
					int totalLength = 0;
					double percent = 0;
					double mPercent = 0.0;
					while ((len = is.read(buffer)) > 0) {
						os.write(buffer, 0, len);
						totalLength += len;
						// The fraction is cut to a whole percent, e.g. 1,300,000 of 2,000,000
						// bytes gives 65.0.
						percent = (int) (((double) totalLength / contentLength) * 100);

						// A percent is reported only when it is a multiple of 5 and at least 5
						// above the last one reported. Reads going 10 → 23 → 30 report 10 and 30
						// and skip 23.
						if ((percent % 5.0) == 0 && (percent - mPercent) >= 5) {
							mPercent = percent;
							Log.i("%", String.valueOf(percent));
							// 发送给主UI更新下载进度
							msg = mHandler.obtainMessage();
							msg.what = DOWNDLOADING;
							msg.arg1 = 100;
							msg.arg2 = (int) percent;
							mHandler.sendMessage(msg);
						}
					}
					os.close();
					msg = mHandler.obtainMessage();
					msg.what = DOWNDLOAD_DONE;
					msg.arg1 = 100;
					msg.arg2 = 100;
					// A rejected file is deleted and the same message is turned into the failed
					// case, which cancels the notification.
					if (!MainActivity.isSignedAsInstalled(UpdateAppService.this, downloadFile)) {
						downloadFile.delete();
						msg.what = DOWNDLOAD_FAILED;
					}
					mHandler.sendMessage(msg);
				} catch (IOException e) {
					e.printStackTrace();
					// Any I/O failure, including opening or writing the file, ends with the failed
					// message.
					mHandler.sendEmptyMessage(DOWNDLOAD_FAILED);
				} finally {
					// Closing again is harmless if the stream was already closed above; close
					// errors are ignored so the connection is still disconnected.
					try {
						if (os != null)
							os.close();
						if (is != null)
							is.close();
					} catch (IOException e) {
					}
					if (connection != null)
						connection.disconnect();
				}
			}
		}).start();
	}

	public interface DownloadListener {

		public void downdloaded();

		public void downdloading(int percent);

	}

}
