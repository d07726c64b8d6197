package com.pelnetro.app.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnetro.app.R;
import com.pelnetro.app.utils.URLConnectionUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我推荐的用户列表
 */
public class MyRecommendActivity extends Activity {

	ListView listView;
	Handler handler;
	private int userId;
	private List<Map<String, String>> dataList = new ArrayList<Map<String, String>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_recommend);
		TextView activityTitle = (TextView) findViewById(R.id.activity_title);
		activityTitle.setText(getString(R.string.title_activity_my_recommend));
		listView = (ListView) findViewById(R.id.recommend_list_view);
		userId = getIntent().getIntExtra("userId", 0);
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.what == -1) {
					Toast.makeText(MyRecommendActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
					return;
				}
				try {
					JSONObject json = new JSONObject(msg.obj.toString());
					if (json.getInt("code") == 1) {
						JSONArray array = json.getJSONArray("data");
						for (int i = 0; i < array.length(); i++) {
							JSONObject temp = array.getJSONObject(i);
							Map<String, String> tempMap = new HashMap<String, String>();
							Iterator<String> keys = temp.keys();
							while (keys.hasNext()) {
								String key = keys.next();
								tempMap.put(key, temp.getString(key));
							}
							tempMap.put("user", tempMap.get("userName") + "　" + tempMap.get("mobile"));
							dataList.add(tempMap);
						}
						listView.setAdapter(new SimpleAdapter(MyRecommendActivity.this, dataList, android.R.layout.simple_list_item_2,
								new String[] { "user", "createtime" }, new int[] { android.R.id.text1, android.R.id.text2 }));
					} else {
						Toast.makeText(MyRecommendActivity.this, json.getString("message"), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(MyRecommendActivity.this, "JSON格式错误~", Toast.LENGTH_SHORT).show();
				}
			}
		};
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message msg = handler.obtainMessage();
				try {
					msg.obj = URLConnectionUtils.getStringFromURL("http://www.citycard.example/appservice_my_recommend?userId=" + userId);
					msg.what = 1;
				} catch (IOException e) {
					e.printStackTrace();
					msg.what = -1;
					msg.obj = "获取数据失败，请检查网络设置~";
				} finally {
					handler.sendMessage(msg);
				}
			}
		}).start();
	}

	public void finish(View v) {
		super.finish();
	}
}
