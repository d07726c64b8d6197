/*
 * Displays a balance passed in through string extras and a list of transactions decoded from a
 * JSON array string in the tradeDetail extra. initView must run before the adapter is attached,
 * because it finds the views and creates dataList, which the adapter reads on every call. Each row
 * shows the entry's tradetitle, its trademoney formatted to two decimals with the units string
 * appended, and its tradetime.
 */
package com.pelnetro.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnetro.app.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BalanceActivity extends Activity {

	TextView title;
	TextView balance;
	TextView units;
	ListView tradeDetail;
	List<Map<String, String>> dataList;
	String balanceVal;
	String titleVal;
	String unitsVal;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_balance);
		// dataList is created before any JSON is parsed, so if parsing throws, the exception is
		// only logged and the list keeps whatever entries were added before the failure, possibly
		// none.
		try {
			initView();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		tradeDetail.setAdapter(new BaseAdapter() {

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
				if(convertView == null){
					// Rows are inflated only when no recycled view is offered; passing false for
					// attachToRoot leaves attaching the row to the ListView.
					convertView = getLayoutInflater().inflate(R.layout.card_trade_detail_items, parent,false);
				}
				TextView tradeTitle = (TextView) convertView.findViewById(R.id.merchant_name);
				TextView tradeType = (TextView) convertView.findViewById(R.id.trade_type);
				TextView tradeTime = (TextView) convertView.findViewById(R.id.trade_time);
				Map<String, String> dataMap = dataList.get(position);
				tradeTitle.setText(dataMap.get("tradetitle"));
				// trademoney must parse as a double: 12.5 becomes 12.50, followed directly by
				// unitsVal with no space between.
				tradeType.setText("交易额："+String.format("%.2f", Double.parseDouble(dataMap.get("trademoney")))+unitsVal);
				tradeTime.setText(dataMap.get("tradetime"));
				
				return convertView;
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.balance, menu);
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

	public void initView() throws JSONException {
		Intent intent = getIntent();
		
		TextView activityTitle = (TextView) findViewById(R.id.activity_title);
		activityTitle.setText(this.getString(R.string.title_activity_balance));
		title = (TextView) findViewById(R.id.balance_title);
		balance = (TextView) findViewById(R.id.balance_number);
		units = (TextView) findViewById(R.id.balance_units);
		tradeDetail = (ListView) findViewById(R.id.trade_detail_list);
		
		titleVal = intent.getStringExtra("balanceTitle");
		balanceVal = intent.getStringExtra("balanceVal");
		unitsVal = intent.getStringExtra("balanceUnits");
		dataList = new ArrayList<Map<String,String>>();
		
		title.setText(intent.getStringExtra("balanceTitle"));
		balance.setText(intent.getStringExtra("balanceVal"));
		units.setText(intent.getStringExtra("balanceUnits"));
		// Without a tradeDetail extra the list stays empty and the adapter reports zero rows.
		if(intent.getStringExtra("tradeDetail")!=null){
			String tradeDetailVal = intent.getStringExtra("tradeDetail");
			JSONArray dataArray = new JSONArray(tradeDetailVal);
			for(int i=0;i<dataArray.length();i++){
				JSONObject tempObject = dataArray.getJSONObject(i);
				Map<String, String> tempMap = new HashMap<String, String>();
				Iterator<String> keys = tempObject.keys();
				while(keys.hasNext()){
					String key = keys.next();
					tempMap.put(key, tempObject.getString(key));
				}
				dataList.add(tempMap);
			}
		}
	}
	
	public void finish(View v){
		super.finish();
	}
}
