/*
 * Lists the users that the given user recommended. onCreate binds the list view and calls the
 * inherited load with the userId extra. row and show override DataListActivity hooks: row adds a
 * combined "user" field to each item's map, and show binds dataList to a two-line list.
 */
package com.pelnetro.app.activity;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.pelnetro.app.R;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我推荐的用户列表
 */
public class MyRecommendActivity extends DataListActivity {

	ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_recommend);
		TextView activityTitle = (TextView) findViewById(R.id.activity_title);
		activityTitle.setText(getString(R.string.title_activity_my_recommend));
		listView = (ListView) findViewById(R.id.recommend_list_view);
		// A missing userId extra sends userId=0.
		load("http://www.citycard.example/appservice_my_recommend?userId=" + getIntent().getIntExtra("userId", 0));
	}

	@Override
	Map<String, String> row(JSONObject temp) throws JSONException {
		Map<String, String> tempMap = super.row(temp);
		tempMap.put("user", tempMap.get("userName") + "　" + tempMap.get("mobile"));
		return tempMap;
	}

	@Override
	void show() {
		// The first line shows "user" and the second shows "createtime", so every map must already
		// carry the "user" key that row adds.
		listView.setAdapter(new SimpleAdapter(this, dataList, android.R.layout.simple_list_item_2,
				new String[] { "user", "createtime" }, new int[] { android.R.id.text1, android.R.id.text2 }));
	}
}
