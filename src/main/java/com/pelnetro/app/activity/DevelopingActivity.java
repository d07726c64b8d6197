/*
 * Placeholder screen that only sets its layout and title; the back control closes it through
 * finish(View).
 */
package com.pelnetro.app.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pelnetro.app.R;

/**
 * 功能开发中页面
 */
public class DevelopingActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_developing);
		TextView activityTitle = (TextView) findViewById(R.id.activity_title);
		activityTitle.setText(getString(R.string.title_activity_developing));
	}

	public void finish(View v) {
		super.finish();
	}
}
