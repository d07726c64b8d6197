/*
 * Lists news items loaded by DataListActivity, showing title and time, and opens a web view with
 * the tapped item's contents.
 */
package com.pelnetro.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.pelnetro.app.R;

/**
 * 资讯列表，点击打开资讯详情
 */
public class InfoListActivity extends DataListActivity implements AdapterView.OnItemClickListener {

	ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info_list);
		TextView activityTitle = (TextView) findViewById(R.id.activity_title);
		activityTitle.setText(getString(R.string.title_activity_info_list));
		listView = (ListView) findViewById(R.id.info_list);
		listView.setOnItemClickListener(this);
		load("http://www.citycard.example/appservice_news_list");
	}

	@Override
	void show() {
		listView.setAdapter(new SimpleAdapter(this, dataList, R.layout.latest_info_items,
				new String[] { "title", "createtime" }, new int[] { R.id.info_title, R.id.info_detail }));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(this, WebViewActivity.class);
		intent.putExtra("title", "资讯详情");
		// position indexes dataList directly because the adapter is built on the same list; the
		// contents field is passed as the page data.
		intent.putExtra("data", dataList.get(position).get("contents"));
		startActivity(intent);
	}
}
