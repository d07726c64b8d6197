/*
 * Callback contract that receives a broadcast's context and intent.
 */
package com.pelnetro.app.model;

import android.content.Context;
import android.content.Intent;

public interface BroadcastListener {
	
	void doInReceiver(Context context, Intent intent);
	
}
