package com.pelnetro.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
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
 * 资讯列表，点击打开资讯详情
 */
public class InfoListActivity extends Activity implements AdapterView.OnItemClickListener {

	ListView listView;
	Handler handler;
	private List<Map<String, String>> dataList = new ArrayList<Map<String, String>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info_list);
		TextView activityTitle = (TextView) findViewById(R.id.activity_title);
		activityTitle.setText(getString(R.string.title_activity_info_list));
		listView = (ListView) findViewById(R.id.info_list);
		listView.setOnItemClickListener(this);
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.what == -1) {
					Toast.makeText(InfoListActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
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
							dataList.add(tempMap);
						}
						listView.setAdapter(new SimpleAdapter(InfoListActivity.this, dataList, R.layout.latest_info_items,
								new String[] { "title", "createtime" }, new int[] { R.id.info_title, R.id.info_detail }));
					} else {
						Toast.makeText(InfoListActivity.this, json.getString("message"), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(InfoListActivity.this, "JSON格式错误~", Toast.LENGTH_SHORT).show();
				}
			}
		};
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message msg = handler.obtainMessage();
				try {
					msg.obj = URLConnectionUtils.getStringFromURL("http://www.citycard.example/appservice_news_list");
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

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(this, WebViewActivity.class);
		intent.putExtra("title", "资讯详情");
		intent.putExtra("data", dataList.get(position).get("contents"));
		startActivity(intent);
	}

	public void finish(View v) {
		super.finish();
	}
}
