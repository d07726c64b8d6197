/*
 * Loads all FAQ entries into dataList and shows only those whose question or answer contains the
 * trimmed search text. show rebuilds shownList, which backs the single adapter, after loading and
 * on every text change. This lets typing and clearing refilter without another request. The
 * progress view is hidden as soon as any response arrives.
 */
package com.pelnetro.app.activity;

import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.pelnetro.app.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 常见问题，按搜索框内容筛选
 */
public class FAQActivity extends DataListActivity {

	EditText searchText;
	ListView listView;
	View progress;
	// 筛选后显示的问题（全部问题在dataList）
	private List<Map<String, String>> shownList = new ArrayList<Map<String, String>>();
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
		adapter = new SimpleAdapter(this, shownList, R.layout.faq_list_item,
				new String[] { "question", "answer" }, new int[] { R.id.faq_question, R.id.faq_answer });
		listView.setAdapter(adapter);
		findViewById(R.id.clear_search_text).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the text triggers afterTextChanged, which refilters back to the full
				// list.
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
				// Before the response arrives dataList is empty, so filtering then leaves the list
				// empty.
				show();
			}
		});
		load("http://www.citycard.example/appservice_faq_list");
	}

	@Override
	void handle(Message msg) {
		// Hidden before the parent's handling so it also goes away on error responses.
		progress.setVisibility(View.GONE);
		super.handle(msg);
	}

	@Override
	Map<String, String> row(JSONObject temp) throws JSONException {
		// Only question and answer are kept; a record missing either one throws and ends parsing
		// of the whole response.
		Map<String, String> tempMap = new HashMap<String, String>();
		tempMap.put("question", temp.getString("question"));
		tempMap.put("answer", temp.getString("answer"));
		return tempMap;
	}

	/**
	 * 显示问题或答案中包含搜索内容的条目
	 */
	@Override
	void show() {
		// An empty key matches every entry, because contains("") is always true.
		String key = searchText.getText().toString().trim();
		shownList.clear();
		for (Map<String, String> item : dataList) {
			if (item.get("question").contains(key) || item.get("answer").contains(key)) {
				shownList.add(item);
			}
		}
		// The adapter holds shownList itself, so the list is changed in place and then the adapter
		// is notified.
		adapter.notifyDataSetChanged();
	}
}
