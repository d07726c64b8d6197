/*
 * Forwards every message to a listener supplied through setOnHandlerListener, so callers add
 * handling without subclassing; the listener must be set before the first message arrives.
 */
package com.pelnetro.app.handler;

import android.os.Handler;
import android.os.Message;

public class MyHandler extends Handler {
	
	private OnHandlerListener onHandlerListener;

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		onHandlerListener.handle(msg);
	}

	public void setOnHandlerListener(OnHandlerListener onHandlerListener) {
		this.onHandlerListener = onHandlerListener;
	}
	
	public interface OnHandlerListener {
		void handle(Message msg);
	}

}
