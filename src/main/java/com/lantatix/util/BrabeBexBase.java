/*
 * Base for recharge-flow helpers. It keeps the Context and one ProgressDialog, and shows or
 * dismisses the dialog through a Handler on the main Looper, so worker threads can call
 * sendMessage and closeProgress.
 */
package com.lantatix.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * 充值流程基类：进度框和消息发送
 */
public abstract class BrabeBexBase {
	protected static final int SHOW_PROGRESS = 404;
	protected String tagName;
	protected BrabeBexBase brabebexUtils;
	private Context context;
	private ProgressDialog progress;

	// 进度框在UI线程显示、关闭
	private Handler uiHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Only SHOW_PROGRESS is handled; other codes sent here are dropped.
			if (msg.what == SHOW_PROGRESS) {
				Object[] o = (Object[]) msg.obj;
				// Indeterminate and cancelable; o[2] must be an OnCancelListener or null. Each
				// show replaces progress, so only the newest dialog can be closed.
				progress = ProgressDialog.show(context, (String) o[0], (String) o[1], true, true,
						(DialogInterface.OnCancelListener) o[2]);
			}
		}
	};

	public BrabeBexBase(Context context) {
		this.context = context;
	}

	protected abstract String getTag();

	public Context getContext() {
		return context;
	}

	// 404：显示进度框，obj 为{标题, 内容, OnCancelListener}
	public void sendMessage(int what, Object[] obj) {
		uiHandler.obtainMessage(what, obj).sendToTarget();
	}

	public void sendMessage(int what, String obj, Handler handler) {
		handler.obtainMessage(what, obj).sendToTarget();
	}

	public void closeProgress() {
		// Posted to the same queue as the show message, so a close issued after a show always runs
		// after it.
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					if (progress != null && progress.isShowing()) {
						progress.dismiss();
					}
				} catch (Exception e) {
				}
			}
		});
	}
}
