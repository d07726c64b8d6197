/*
 * Shows the outcome of an application-progress query: the ID number and reply message come from
 * string extras, and the card list arrives as a serialized list of string maps built by
 * ApplyQueryActivity. When the list is non-empty, a fixed label is put in front of each card's
 * status and takeCardSpot values. A SimpleAdapter then binds cardNumber, status and takeCardSpot
 * to the three text views of the reused trade-detail row layout.
 */
package com.pelnetro.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.pelnetro.app.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ApplyQueryResultActivity extends Activity {
	
	TextView idCardNoView;
	TextView messageView;
	TextView listTitleView;
	ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_apply_query_result);
		Intent intent = this.getIntent();
		String idCardNo = intent.getStringExtra("idCardNo");
		String retMsg = intent.getStringExtra("retMsg");
		TextView activityTitle = (TextView) findViewById(R.id.activity_title);
		activityTitle.setText(this.getString(R.string.title_activity_apply_query_result));
		@SuppressWarnings("unchecked")
		List<Map<String, String>> dataList = (ArrayList<Map<String, String>>) 
		intent.getSerializableExtra("dataList");
		
		idCardNoView = (TextView) findViewById(R.id.query_result_idCardNo);
		idCardNoView.setText(idCardNo);
		messageView = (TextView) findViewById(R.id.query_result_msg);
		messageView.setText(retMsg);
		
		listTitleView = (TextView) findViewById(R.id.apply_card_list_title);
		listView = (ListView) findViewById(R.id.apply_query_result_list);
		// With an empty list the list title and ListView are never made visible here, and no
		// adapter is set.
		if(dataList.size() > 0){
			List<Map<String, String>> itemList = new ArrayList<Map<String,String>>();
			for(int i=0;i<dataList.size();i++){
				Map<String, String> tempMap = dataList.get(i);
				Set<String> set = tempMap.keySet();
				for (Iterator<String> iterator = set.iterator(); iterator.hasNext();) {
					String key = iterator.next();
					// Replacing the value of an existing key does not change the map's structure,
					// so putting while walking keySet does not throw
					// ConcurrentModificationException; for example a status of X becomes the label
					// followed by X.
					if(key.equalsIgnoreCase("status")){
						tempMap.put(key, "当前状态："+tempMap.get(key));
					}else if(key.equalsIgnoreCase("takeCardSpot")){
						tempMap.put(key, "联系单位："+tempMap.get(key));
					}
				}
				itemList.add(tempMap);
			}
			listTitleView.setVisibility(View.VISIBLE);
			listView.setVisibility(View.VISIBLE);
			String[] from = {"cardNumber","status","takeCardSpot"};
			SimpleAdapter adapter = new SimpleAdapter(this, itemList, 
					R.layout.card_trade_detail_items, from, 
					new int[]{R.id.merchant_name,R.id.trade_type,R.id.trade_time});
			listView.setAdapter(adapter);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.apply_query_result, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
		case R.id.action_settings:
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * The View argument is ignored; it only gives the method a click-callback signature, and the
	 * call simply closes this screen.
	 */
	public void finish(View v) {
		super.finish();
	}

}
