/*
 * Cancelling closes the socket of the shared BrabeBexId.client when it is set; no Context is kept.
 */
package com.lantatix.util;

import android.content.Context;

import com.aldelor.recharge.BrabeBexId;

/**
 * 充值网络连接管理
 */
public class NetworkManager {

	public NetworkManager(Context context) {
	}

	// 取消时断开与充值服务器的连接
	public void cancel() {
		if (BrabeBexId.client != null) {
			BrabeBexId.client.closeSocket();
		}
	}
}
