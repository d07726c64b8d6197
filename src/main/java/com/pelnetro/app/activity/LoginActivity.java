/*
 * Logs a user in and hands the account back to the caller. The login button checks the fields,
 * shows a touch-blocking overlay and runs UserLoginService on a new thread; its result comes back
 * to handler on the UI thread. On success the account replaces any stored row in WebUser, a login
 * broadcast is sent, and the user fields are returned with RESULT_OK. The register and
 * forgot-password buttons open RegistActivity for a result and fill the form from it.
 */
package com.pelnetro.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnetro.app.R;
import com.pelnetro.app.db.DBHelper;
import com.pelnetro.app.service.UserLoginService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户登录，成功后保存登录用户并返回用户信息
 */
public class LoginActivity extends Activity implements View.OnClickListener {

	// 注册、找回密码的请求码
	public static final int USER_REGIST = 0x4003;

	EditText userNameEdt;
	EditText passwordEdt;
	LinearLayout progressBar;
	Handler handler;
	private String userNameVal;
	/**
	 * Saved at click time so the handler stores the password that was typed for this attempt.
	 */
	private String passwordVal;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		TextView activityTitle = (TextView) findViewById(R.id.activity_title);
		activityTitle.setText(getString(R.string.title_activity_login));
		userNameEdt = (EditText) findViewById(R.id.login_user_name);
		passwordEdt = (EditText) findViewById(R.id.login_password);
		progressBar = (LinearLayout) findViewById(R.id.progressBar);
		// 屏蔽下层事件
		progressBar.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		findViewById(R.id.clear_user_name).setOnClickListener(this);
		findViewById(R.id.clear_password).setOnClickListener(this);
		findViewById(R.id.login_btn).setOnClickListener(this);
		findViewById(R.id.regist_btn).setOnClickListener(this);
		findViewById(R.id.forget_password_btn).setOnClickListener(this);

		// what：1成功，-1网络错误（obj为错误提示），其他为失败（obj为服务器返回的JSON文本）
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Hidden first so the overlay clears on every outcome.
				progressBar.setVisibility(View.GONE);
				if (msg.what == -1) {
					Toast.makeText(LoginActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
					return;
				}
				try {
					JSONObject object = new JSONObject(msg.obj.toString());
					// Any what other than 1 and -1 carries JSON whose message is shown.
					if (msg.what != 1) {
						Toast.makeText(LoginActivity.this, object.getString("message"), Toast.LENGTH_SHORT).show();
						return;
					}
					JSONObject data = object.getJSONObject("data");
					int userId = data.getInt("userId");
					String userName = data.getString("userName");
					String mobile = data.getString("mobile");
					// imageName is read from the top-level object with optString, so a missing
					// value becomes an empty string instead of an error.
					String imageName = object.optString("imageName");
					// 只保留一个登录用户
					SQLiteDatabase db = new DBHelper(LoginActivity.this, "pelnetro.db", null, 1).getWritableDatabase();
					// Deleting all WebUser rows first keeps at most one stored login user.
					db.execSQL("delete from WebUser");
					// Values are bound in the table's column order, and seven columns are
					// expected.
					db.execSQL("insert into WebUser values(?,?,?,?,?,?,?)",
							new Object[] { userId, userName, mobile, passwordVal, imageName, 1, 1 });
					db.close();
					// Sent after the row is written, so any receiver that reads WebUser already
					// finds the new user.
					sendBroadcast(new Intent("com.pelnetro.app.broadcast.login"));
					Intent intent = new Intent();
					intent.putExtra("userId", userId);
					intent.putExtra("userName", userName);
					intent.putExtra("mobile", mobile);
					intent.putExtra("imageName", imageName);
					setResult(RESULT_OK, intent);
					finish();
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(LoginActivity.this, "JSON格式错误~", Toast.LENGTH_SHORT).show();
				}
			}
		};
	}

	@Override
	public void onClick(View v) {
		// One Intent serves both register and forgot-password; the flag extra is 0 from the
		// register button and 1 from forgot-password.
		Intent intent = new Intent(this, RegistActivity.class);
		switch (v.getId()) {
		case R.id.clear_user_name:
			userNameEdt.setText("");
			break;
		case R.id.clear_password:
			passwordEdt.setText("");
			break;
		case R.id.login_btn:
			userNameVal = userNameEdt.getText().toString();
			passwordVal = passwordEdt.getText().toString();
			// Only emptiness is checked and nothing is trimmed, so spaces count as input.
			if (userNameVal.length() == 0) {
				Toast.makeText(this, "请输入用户名~", Toast.LENGTH_SHORT).show();
			} else if (passwordVal.length() == 0) {
				Toast.makeText(this, "请输入密码~", Toast.LENGTH_SHORT).show();
			} else {
				progressBar.setVisibility(View.VISIBLE);
				// The overlay stays up until handler receives a reply.
				new Thread(new UserLoginService(this, handler, userNameVal, passwordVal)).start();
			}
			break;
		case R.id.regist_btn:
			intent.putExtra("flag", 0);
			startActivityForResult(intent, USER_REGIST);
			break;
		case R.id.forget_password_btn:
			intent.putExtra("flag", 1);
			startActivityForResult(intent, USER_REGIST);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 注册或重置密码成功后填入手机号和密码
		if (requestCode == USER_REGIST && resultCode == RESULT_OK) {
			userNameEdt.setText(data.getStringExtra("mobile"));
			passwordEdt.setText(data.getStringExtra("password"));
		}
	}

	public void finish(View v) {
		super.finish();
	}
}
