/*
 * Runs one screen for both account registration and password reset, choosing the layout and the
 * server call from the "flag" intent extra. Both buttons route through onClick, which reads all
 * four inputs, validates them and runs the UserRegist network call on a worker thread, then hands
 * the result map back to the UI thread. A successful verify-code request saves the returned
 * session id in SharedPreferences and starts a 60-second resend countdown. Submit reads that saved
 * id back, so the code must be requested before submitting. On success the mobile and password are
 * returned to the caller as the activity result.
 */
package com.pelnetro.app.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnetro.app.R;
import com.pelnetro.app.model.UserRegist;

import java.util.Map;

/**
 * Listens to its own two buttons; initView registers it on both, and onClick tells them apart by
 * view id.
 */
public class RegistActivity extends Activity implements View.OnClickListener {

	EditText mobile, verifyCode, password, rePassword;
	Button verifyCodeBtn, submitBtn;
	private String mobileVal, verifyCodeVal, passwordVal, rePasswordVal;
	/**
	 * Set once in onCreate: 0 selects registration and 1 selects password reset, for the layout,
	 * the title and the submit call.
	 */
	private int flag;
	/**
	 * Countdown value shared between handlerVerifyCodeResult and the Runnable it reposts each
	 * second.
	 */
	private int seconds;

	private static Handler handler = new Handler();
	LinearLayout progressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// A missing extra defaults to 0, so a plain launch opens registration.
		flag = intent.getIntExtra("flag", 0);
		if (flag == 0) {
			setContentView(R.layout.activity_regist);
		} else if (flag == 1) {
			setContentView(R.layout.activity_reset_password);
		}
		initView();
	}

	@Override
	public void onClick(View v) {
		// Every click re-reads all fields first, so the UserRegist built here always reflects the
		// current input, even for the get-code button that only needs the mobile.
		fetchValue();
		final UserRegist userRegist = new UserRegist(flag, mobileVal, passwordVal, verifyCodeVal);
		switch (v.getId()) {
			case R.id.get_code_btn:
				// The pattern accepts exactly 11 digits starting with 1: "13800000000" passes,
				// while "2380000000" (wrong first digit) and "1380000000" (10 digits) fail.
				if (!mobileVal.matches("^[1]{1}[0-9]{10}$")) {
					Toast.makeText(this, "请输入正确的手机号码~", Toast.LENGTH_SHORT).show();
				} else {
					progressBar.setVisibility(View.VISIBLE);
					// The request runs off the main thread; only the result handling is posted
					// back with runOnUiThread, because views may only be touched on the UI thread.
					new Thread(new Runnable() {
						@Override
						public void run() {
							final Map<String, Object> retMap = userRegist.getVerifyCode();
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									progressBar.setVisibility(View.GONE);
									handlerVerifyCodeResult(retMap);
								}
							});
						}
					}).start();
				}
				break;
			case R.id.submit_btn:
				if (!mobileVal.matches("^[1]{1}[0-9]{10}$")) {
					Toast.makeText(this, "请输入正确的手机号码~", Toast.LENGTH_SHORT).show();
				} else if (verifyCodeVal.length() == 0) {
					Toast.makeText(this, "请输入收到的短信验证码~", Toast.LENGTH_SHORT).show();
				} else if (passwordVal.length() < 6) {
					Toast.makeText(this, "请输入6-16位登录密码~", Toast.LENGTH_SHORT).show();
				} else if (!passwordVal.equals(rePasswordVal)) {
					Toast.makeText(this, "两次输入的密码不一致，请重新输入~", Toast.LENGTH_SHORT).show();
				} else {
					progressBar.setVisibility(View.VISIBLE);
					//get Session Id
					SharedPreferences sharedPreferences = getSharedPreferences("SESSIONID", Context.MODE_PRIVATE);
					// Defaults to an empty string when no verify code has been requested yet in
					// any session, and that empty id is sent as is.
					final String sessionIdVal = sharedPreferences.getString("SESSIONID", "");
					new Thread(new Runnable() {
						@Override
						public void run() {
							final Map retMap;
							// The same flag that chose the layout decides between the registration
							// and reset calls.
							if (flag == 0) {
								retMap = userRegist.submitRegist(sessionIdVal);
							} else {
								retMap = userRegist.resetPassword(sessionIdVal);
							}
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									progressBar.setVisibility(View.GONE);
									handlerResult(retMap);
								}
							});
						}
					}).start();
				}
				break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.regist, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}


	/**
	 * init activity view
	 */
	public void initView() {
		String title = flag == 0 ? getString(R.string.title_activity_regist) : getString(R.string.title_activity_reset_password);
		TextView activityTitle = (TextView) findViewById(R.id.activity_title);
		activityTitle.setText(title);

		mobile = (EditText) findViewById(R.id.mobile);
		verifyCode = (EditText) findViewById(R.id.verify_code);
		password = (EditText) findViewById(R.id.password);
		rePassword = (EditText) findViewById(R.id.re_password);
		verifyCodeBtn = (Button) findViewById(R.id.get_code_btn);
		verifyCodeBtn.setOnClickListener(this);
		submitBtn = (Button) findViewById(R.id.submit_btn);
		submitBtn.setOnClickListener(this);
		progressBar = (LinearLayout) findViewById(R.id.progressBar);
	}

	/**
	 * get value from input view
	 */
	public void fetchValue() {
		mobileVal = mobile.getText().toString();
		verifyCodeVal = verifyCode.getText().toString();
		passwordVal = password.getText().toString();
		rePasswordVal = rePassword.getText().toString();
	}

	/**
	 * handler verify code result
	 */
	public void handlerVerifyCodeResult(Map<String, Object> retMap) {
		// The map must hold "code" and "message"; 1 means success, -1 means the request failed,
		// and anything else shows the server message.
		int code = Integer.parseInt(retMap.get("code").toString());
		if (code == 1) {
			//save sessionId
			SharedPreferences sharedPreferences = getSharedPreferences("SESSIONID", Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = sharedPreferences.edit();
			// On success the "message" field carries the session id that the submit branch of
			// onClick later reads.
			edit.putString("SESSIONID", retMap.get("message").toString());
			edit.commit();

			verifyCode.requestFocus();
			verifyCode.getText().clear();
			verifyCodeBtn.setBackground(getResources().getDrawable(R.color.gray));
			verifyCodeBtn.setEnabled(false);
			// Trace: 60 is shown at once, then 59 down to 0 one second apart; at about 61 seconds
			// seconds is -1 and the button is re-enabled.
			seconds = 60;

			verifyCodeBtn.setText(String.valueOf(seconds--) + "秒后重新获取");
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// The post-decrement on each tick drives seconds below zero, which ends the
					// loop without reposting.
					if (seconds >= 0) {
						verifyCodeBtn.setText(String.valueOf(seconds--) + "秒后重新获取");
						handler.postDelayed(this, 1000);
					} else {
						verifyCodeBtn.setBackground(getResources().getDrawable(R.color.text_red));
						verifyCodeBtn.setEnabled(true);
						verifyCodeBtn.setText("获取验证码");
					}
				}
			}, 1000);
		} else if (code == -1) {
			Toast.makeText(this, "获取验证码失败，请检查网络设置~", Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(this, retMap.get("message").toString(), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * handler submit result
	 */
	public void handlerResult(Map<String, Object> retMap) {
		int code = Integer.parseInt(retMap.get("code").toString());
		if (code == 1) {
			Toast.makeText(this, retMap.get("message").toString(), Toast.LENGTH_LONG).show();
			Intent intent = new Intent();
			intent.putExtra("mobile", mobileVal);
			intent.putExtra("password", passwordVal);
			// The caller receives the just-entered mobile and password in the result Intent, for
			// example to fill in its login form.
			setResult(RESULT_OK, intent);
			finish();
		} else {
			Toast.makeText(this, retMap.get("message").toString(), Toast.LENGTH_SHORT).show();
		}
	}

	public void finish(View view) {
		super.finish();
	}
}
