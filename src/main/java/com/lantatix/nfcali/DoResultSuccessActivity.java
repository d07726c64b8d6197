/*
 * Shows a recharge result: a "back" extra of "1" switches to the failure image and text, and any
 * other value keeps the success text. The OK button reports "000001" or "000000" through
 * CheckCallback and then closes the screen.
 */
package com.lantatix.nfcali;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lantatix.util.CheckCallback;
import com.pelnetro.app.R;

public class DoResultSuccessActivity extends Activity {
	private TextView textView;
	private Object jinei;
	private Button button;
	private ImageView imageView;
	private String back;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recharge_success);
		textView = (TextView) findViewById(R.id.tv_balance);
		jinei = getIntent().getStringExtra("jinei");
		textView.setText("充值成功"+jinei+"元");
		imageView = (ImageView) findViewById(R.id.iv_success_logo);
		back = getIntent().getStringExtra("back");
		// A missing "back" extra makes back null, and this call then throws.
		if(back.equals("1")){
			imageView.setImageResource(R.drawable.failed);
			textView.setText("充值失败"+jinei+"元");
		}
		button = (Button) findViewById(R.id.bt_ok);
		button.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(back.equals("1")){
					CheckCallback.backMessage(0, "充值失败", "000001", null);
				}else{
					CheckCallback.backMessage(0, "充值成功", "000000", null);
				}
				finish();
			}
		});
	}
}
