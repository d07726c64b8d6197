/*
 * Screen for a recharge whose outcome is unknown: it shows the amount from the jinei extra with a
 * running card animation, and its confirm button reports code 000001 through CheckCallback before
 * closing.
 */
package com.lantatix.nfcali;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.lantatix.util.CheckCallback;
import com.pelnetro.app.R;

/**
 * 充值结果可疑页面
 */
public class NewNUnkowActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_new_nfcard_second);
		// A missing extra is concatenated into the message as "null".
		String jinei = getIntent().getStringExtra("jinei");
		((TextView) findViewById(R.id.tv_second)).setText("充值" + jinei + "元，结果未知，请稍后查询卡内余额");
		((AnimationDrawable) ((ImageView) findViewById(R.id.card_animationIV)).getDrawable()).start();
	}

	// 确定按钮：返回结果后关闭
	public void finish(View v) {
		// 000001 is not the success code, so CheckCallback sends this result to fail.
		CheckCallback.backMessage(0, "充值结果未知", "000001", null);
		finish();
	}
}
