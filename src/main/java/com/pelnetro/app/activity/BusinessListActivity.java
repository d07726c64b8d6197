/*
 * Lists the logged-in user's submitted business records. DataListActivity fetches the list for the
 * stored login user id, row adds a readable business name to each record, and show binds the name,
 * applicant, time and status columns.
 */
package com.pelnetro.app.activity;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.pelnetro.app.R;
import com.pelnetro.app.db.DBHelper;
import com.pelnetro.app.utils.BusinessTypeEnum;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 已办业务列表
 */
public class BusinessListActivity extends DataListActivity {

	ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_business_list);
		TextView activityTitle = (TextView) findViewById(R.id.activity_title);
		activityTitle.setText(getString(R.string.title_activity_business_list));
		listView = (ListView) findViewById(R.id.business_list_view);
		load("http://www.smartcard.example/appservice_business_list?userId=" + DBHelper.getLoginUserId(this));
	}

	@Override
	Map<String, String> row(JSONObject temp) throws JSONException {
		Map<String, String> tempMap = super.row(temp);
		// enumId is an ordinal into BusinessTypeEnum; e.g. 0 becomes the text of its first
		// constant.
		tempMap.put("businessName", BusinessTypeEnum.values()[temp.getInt("enumId")].toString());
		return tempMap;
	}

	@Override
	void show() {
		// Keys and view ids pair up by position, e.g. businessName goes to business_name and
		// status to business_status.
		listView.setAdapter(new SimpleAdapter(this, dataList, R.layout.business_list_item,
				new String[] { "businessName", "idCardName", "createtime", "status" }, new int[] { R.id.business_name, R.id.true_name, R.id.create_time, R.id.business_status }));
	}
}
