/*
 * Lets the user enter an 18-character ID number, runs ApplyQueryService on a background thread,
 * and reacts on the UI thread to the Message it posts back through the shared handler. The click
 * listener validates the input, hides the keyboard, shows the blocking progress overlay and starts
 * the worker. The handler always hides the overlay first and then branches on msg.what. A
 * successful reply is flattened from JSON into a list of string maps and passed, with the ID
 * number and the reply message, to ApplyQueryResultActivity.
 */
package com.pelnetro.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnetro.app.R;
import com.pelnetro.app.service.ApplyQueryService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApplyQueryActivity extends Activity {

	EditText editText;
	Button btn;
	LinearLayout progressBar;
	Handler handler;
	/**
	 * Written by the click listener before the worker starts and read again by the handler when it
	 * builds the result intent, so it holds the last submitted number.
	 */
	String idCardNo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_apply_query);
		TextView activityTitle = (TextView) findViewById(R.id.activity_title);
		activityTitle.setText("办卡进度查询");
		editText = (EditText) findViewById(R.id.idcard_no);
		btn = (Button) findViewById(R.id.idcard_query_btn);
		progressBar =(LinearLayout) findViewById(R.id.apply_query_progressBar);
		// Swallow touches so the UI underneath is blocked while the query runs
		progressBar.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		// Created on the main thread inside onCreate, so it is bound to the main looper and
		// handleMessage can touch views even though the message comes from the worker thread.
		// Codes: -1 shows a network error toast, 0 shows the reply's message field, and any other
		// value is treated as a result carrying data.cardList.
		handler = new Handler(){
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				progressBar.setVisibility(View.GONE);
				switch (msg.what) {
				case -1:
					Toast.makeText(ApplyQueryActivity.this, "网络连接出错，查询失败！",Toast.LENGTH_SHORT).show();
					break;
				case 0:
					try{
						JSONObject jsonObject = (JSONObject) msg.obj;
						Toast.makeText(ApplyQueryActivity.this, jsonObject.getString("message"),Toast.LENGTH_SHORT).show();
					}catch(Exception e){
						e.printStackTrace();
					}
					break;
				default:
					try{
						JSONObject jsonObject = (JSONObject) msg.obj;
						JSONArray dataArray = jsonObject.getJSONObject("data").getJSONArray("cardList");
						List<Map<String, String>> dataList = new ArrayList<Map<String,String>>();
						// Each card object becomes a HashMap of key to string value; ArrayList and
						// HashMap are both Serializable, which is what lets the list travel as an
						// Intent extra below.
						for(int i=0;i<dataArray.length();i++){
							JSONObject tempJson = dataArray.getJSONObject(i);
							Map<String, String> tempMap = new HashMap<String, String>();
							Iterator<String> iterator = tempJson.keys();
							while(iterator.hasNext()){
								String key = iterator.next();
								tempMap.put(key, tempJson.getString(key));
							}
							dataList.add(tempMap);
						}
						Intent intent = new Intent();
						intent.setClass(ApplyQueryActivity.this, ApplyQueryResultActivity.class);
						intent.putExtra("idCardNo", idCardNo);
						intent.putExtra("retMsg", jsonObject.getString("message"));
						intent.putExtra("dataList", (Serializable)dataList);
						ApplyQueryActivity.this.startActivity(intent);
					}catch(Exception e){
						e.printStackTrace();
					}
					break;
				}
			}
		};
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				idCardNo = editText.getText().toString();
				// Only the length is checked: a 17-character entry is rejected with a toast, while
				// any 18 characters, digits or not, go on to the query.
				if(idCardNo.length() !=18 ){
					Toast.makeText(ApplyQueryActivity.this, "身份证号码错误,请重新输入！",Toast.LENGTH_SHORT).show();
				}else{
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE); 
					imm.hideSoftInputFromWindow(editText.getWindowToken(),0); //强制隐藏键盘
					// The overlay is shown before the thread starts, so it is already up before
					// any reply can arrive and hide it.
					progressBar.setVisibility(View.VISIBLE);
					ApplyQueryService applyQueryService = new ApplyQueryService(handler, idCardNo);
					new Thread(applyQueryService).start();
				}
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.apply_query, menu);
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
	
	public void finish(View v) {
		super.finish();
	}
	
}
