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
import com.pelnetro.app.db.DBHelper;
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
 * 我的优惠券列表
 */
public class CouponListActivity extends Activity {

	ListView listView;
	Handler handler;
	private int userId;
	private List<Map<String, String>> dataList = new ArrayList<Map<String, String>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_coupon_list);
		TextView activityTitle = (TextView) findViewById(R.id.activity_title);
		activityTitle.setText(getString(R.string.title_activity_coupon_list));
		listView = (ListView) findViewById(R.id.coupon_list_view);
		userId = DBHelper.getLoginUserId(this);
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.what == -1) {
					Toast.makeText(CouponListActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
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
							tempMap.put("desc", tempMap.get("info") + "\n有效期至：" + tempMap.get("endtime"));
							dataList.add(tempMap);
						}
						listView.setAdapter(new SimpleAdapter(CouponListActivity.this, dataList, android.R.layout.simple_list_item_2,
								new String[] { "title", "desc" }, new int[] { android.R.id.text1, android.R.id.text2 }));
					} else {
						Toast.makeText(CouponListActivity.this, json.getString("message"), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(CouponListActivity.this, "JSON格式错误~", Toast.LENGTH_SHORT).show();
				}
			}
		};
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message msg = handler.obtainMessage();
				try {
					msg.obj = URLConnectionUtils.getStringFromURL("http://www.citycard.example/appservice_coupon_list?userId=" + userId);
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
