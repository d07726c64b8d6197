package com.pelnetro.app.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnetro.app.R;
import com.pelnetro.app.utils.URLConnectionUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 常见问题，按搜索框内容筛选
 */
public class FAQActivity extends Activity {

	EditText searchText;
	ListView listView;
	View progress;
	Handler handler;
	// 全部问题
	private List<Map<String, String>> allList = new ArrayList<Map<String, String>>();
	// 筛选后显示的问题
	private List<Map<String, String>> dataList = new ArrayList<Map<String, String>>();
	private SimpleAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_faq);
		TextView activityTitle = (TextView) findViewById(R.id.activity_title);
		activityTitle.setText(getString(R.string.title_activity_faq));
		searchText = (EditText) findViewById(R.id.search_text);
		listView = (ListView) findViewById(R.id.faq_list);
		progress = findViewById(R.id.progress);
		adapter = new SimpleAdapter(this, dataList, R.layout.faq_list_item,
				new String[] { "question", "answer" }, new int[] { R.id.faq_question, R.id.faq_answer });
		listView.setAdapter(adapter);
		findViewById(R.id.clear_search_text).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchText.setText("");
			}
		});
		searchText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void afterTextChanged(Editable s) {
				filter();
			}
		});
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				progress.setVisibility(View.GONE);
				if (msg.what == -1) {
					Toast.makeText(FAQActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
					return;
				}
				try {
					JSONObject json = new JSONObject(msg.obj.toString());
					if (json.getInt("code") == 1) {
						JSONArray array = json.getJSONArray("data");
						for (int i = 0; i < array.length(); i++) {
							JSONObject temp = array.getJSONObject(i);
							Map<String, String> tempMap = new HashMap<String, String>();
							tempMap.put("question", temp.getString("question"));
							tempMap.put("answer", temp.getString("answer"));
							allList.add(tempMap);
						}
						filter();
					} else {
						Toast.makeText(FAQActivity.this, json.getString("message"), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(FAQActivity.this, "JSON格式错误~", Toast.LENGTH_SHORT).show();
				}
			}
		};
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message msg = handler.obtainMessage();
				try {
					msg.obj = URLConnectionUtils.getStringFromURL("http://www.citycard.example/appservice_faq_list");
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

	/**
	 * 显示问题或答案中包含搜索内容的条目
	 */
	private void filter() {
		String key = searchText.getText().toString().trim();
		dataList.clear();
		for (Map<String, String> item : allList) {
			if (item.get("question").contains(key) || item.get("answer").contains(key)) {
				dataList.add(item);
			}
		}
		adapter.notifyDataSetChanged();
	}

	public void finish(View v) {
		super.finish();
	}
}
