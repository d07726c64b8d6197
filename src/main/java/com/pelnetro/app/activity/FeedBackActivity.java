/*
 * Sends the typed feedback to the server on a background thread and handles the reply through a
 * Handler on the UI thread. The reply's message is always toasted, and the screen closes only when
 * code is 1. Network failures and malformed replies are toasted without closing.
 */
package com.pelnetro.app.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnetro.app.R;
import com.pelnetro.app.utils.URLConnectionUtils;

import java.io.IOException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 意见反馈
 */
public class FeedBackActivity extends Activity {

	EditText content;
	Handler handler;
	/**
	 * Taken from the launching Intent's "userId" extra; 0 if the extra is absent.
	 */
	private int userId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feed_back);
		TextView activityTitle = (TextView) findViewById(R.id.activity_title);
		activityTitle.setText(getString(R.string.title_activity_feed_back));
		userId = getIntent().getIntExtra("userId", 0);
		content = (EditText) findViewById(R.id.feed_back_content);
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// what -1 carries a readable error string, not JSON.
				if (msg.what == -1) {
					Toast.makeText(FeedBackActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
					return;
				}
				try {
					JSONObject json = new JSONObject(msg.obj.toString());
					Toast.makeText(FeedBackActivity.this, json.getString("message"), Toast.LENGTH_SHORT).show();
					// The message is toasted before this check, so the success toast stays visible
					// after finish.
					if (json.getInt("code") == 1) {
						finish();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(FeedBackActivity.this, "JSON格式错误~", Toast.LENGTH_SHORT).show();
				}
			}
		};
		findViewById(R.id.submit_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String contentVal = content.getText().toString().trim();
				// Whitespace-only input is rejected after trim, before any request is made.
				if (contentVal.length() == 0) {
					Toast.makeText(FeedBackActivity.this, "请输入您的意见或建议~", Toast.LENGTH_SHORT).show();
					return;
				}
				new Thread(new Runnable() {
					@Override
					public void run() {
						Message msg = handler.obtainMessage();
						try {
							// The content is URL-encoded as UTF-8 so characters such as & or =
							// cannot break the form body; userId is an int and goes in as is.
							msg.obj = URLConnectionUtils.postStringFromURL("http://www.citycard.example/appservice_feedback",
									"userId=" + userId + "&content=" + URLEncoder.encode(contentVal, "UTF-8"));
							msg.what = 1;
						} catch (IOException e) {
							e.printStackTrace();
							msg.what = -1;
							msg.obj = "提交失败，请检查网络设置~";
						} finally {
							handler.sendMessage(msg);
						}
					}
				}).start();
			}
		});
	}

	public void finish(View v) {
		super.finish();
	}
}
