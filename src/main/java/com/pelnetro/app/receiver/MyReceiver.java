/*
 * Forwards each received broadcast to a listener held only through a WeakReference, so the
 * receiver never keeps that listener alive. setBroadcastListener must be called before any
 * broadcast arrives, since onReceive reads wr directly.
 */
package com.pelnetro.app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelnetro.app.model.BroadcastListener;

import java.lang.ref.WeakReference;

public class MyReceiver extends BroadcastReceiver {
	
	private WeakReference<BroadcastListener> wr;

	@Override
	public void onReceive(Context context, Intent intent) {
		// A cleared reference skips delivery.
		if (wr.get() != null) {
			wr.get().doInReceiver(context, intent);
		}
	}

	/**
	 * 设置监听对象的方法
	 * @param cl 实现了BroadcastListener接口的对象
	 *
	 */
	public void setBroadcastListener(BroadcastListener cl) {
		wr = new WeakReference<BroadcastListener>(cl);
	}
}
