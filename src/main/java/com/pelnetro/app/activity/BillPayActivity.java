/*
 * Builds a two-tile grid of bill payment options and sends taps on it to other screens. initView
 * fills dataList with one map per tile, storing drawable resource IDs as strings that the adapter
 * parses back with Integer.parseInt before loading the background and icon. The order of the adds
 * fixes the grid positions, and the click listener switches on that position, so the two must
 * change together.
 */
package com.pelnetro.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnetro.app.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillPayActivity extends Activity {

	GridView gridView;
	/**
	 * Each map uses the keys bg, icon and title; bg and icon must hold integer resource IDs
	 * written as decimal strings.
	 */
	List<Map<String, String>> dataList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bill_pay);
		initView();
		gridView.setAdapter(new BaseAdapter() {

			@Override
			public int getCount() {
				return dataList.size();
			}

			@Override
			public Object getItem(int position) {
				return dataList.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Only a null convertView triggers inflation; a recycled tile is rebound in full,
				// since background, icon and title are all set for each position.
				if (convertView == null) {
					convertView = getLayoutInflater().inflate(R.layout.bill_pay_item, parent, false);
				}
				Map<String, String> dataMap = dataList.get(position);
				convertView.setBackground(getResources().getDrawable(
						Integer.parseInt(dataMap.get("bg"))));
				ImageView icon = (ImageView) convertView.findViewById(R.id.bill_pay_icon);
				TextView title = (TextView) convertView.findViewById(R.id.bill_pay_title);
				icon.setImageDrawable(getResources().getDrawable(
						Integer.parseInt(dataMap.get("icon"))));
				title.setText(dataMap.get("title"));

				return convertView;
			}
		});
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position 0, the water tile, opens WaterQueryActivity; position 1, the violation
				// tile, opens DevelopingActivity; any other position does nothing.
				switch(position){
				case 0:
					Intent intent = new Intent(BillPayActivity.this, WaterQueryActivity.class);
					startActivity(intent);
					break;
				case 1:
					Intent intent2 = new Intent(BillPayActivity.this, DevelopingActivity.class);
					startActivity(intent2);
				default:
					break;
				}
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.bill_pay, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_settings:
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void initView() {
		TextView activityTitle = (TextView) findViewById(R.id.activity_title);
		activityTitle.setText(this.getString(R.string.title_activity_bill_pay));
		gridView = (GridView) findViewById(R.id.bill_pay_list);
		dataList = new ArrayList<Map<String, String>>();
		Map<String, String> waterMap = new HashMap<String, String>();
		waterMap.put("bg", String.valueOf(R.drawable.water_pay_bg));
		waterMap.put("icon", String.valueOf(R.drawable.ic_water_pay));
		waterMap.put("title", "水费缴纳");
		Map<String, String> violationMap = new HashMap<String, String>();
		violationMap.put("bg", String.valueOf(R.drawable.traffic_violation_bg));
		violationMap.put("icon", String.valueOf(R.drawable.ic_traffic_violation));
		violationMap.put("title", "违章代缴");
		dataList.add(waterMap);
		dataList.add(violationMap);
	}
}
