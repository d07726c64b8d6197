/*
 * Lists the logged-in user's coupons. DataListActivity loads them for the stored user id, row adds
 * a two-line description, and show uses the platform two-line list item.
 */
package com.pelnetro.app.activity;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.pelnetro.app.R;
import com.pelnetro.app.db.DBHelper;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的优惠券列表
 */
public class CouponListActivity extends DataListActivity {

	ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_coupon_list);
		TextView activityTitle = (TextView) findViewById(R.id.activity_title);
		activityTitle.setText(getString(R.string.title_activity_coupon_list));
		listView = (ListView) findViewById(R.id.coupon_list_view);
		load("http://www.citycard.example/appservice_coupon_list?userId=" + DBHelper.getLoginUserId(this));
	}

	@Override
	Map<String, String> row(JSONObject temp) throws JSONException {
		Map<String, String> tempMap = super.row(temp);
		// Builds the second line from info and endtime, e.g. info "A" gives "A", then a new line
		// with the validity caption followed by endtime.
		tempMap.put("desc", tempMap.get("info") + "\n有效期至：" + tempMap.get("endtime"));
		return tempMap;
	}

	@Override
	void show() {
		// title fills text1 and the combined desc fills text2.
		listView.setAdapter(new SimpleAdapter(this, dataList, android.R.layout.simple_list_item_2,
				new String[] { "title", "desc" }, new int[] { android.R.id.text1, android.R.id.text2 }));
	}
}
