/*
 * Shows the card number and balance passed in the launching Intent and, when present, the trade
 * list from the "detailList" extra. If the list is missing or empty, the list view is hidden and a
 * no-detail tip is shown instead. Otherwise an inline adapter renders each trade map into a
 * recycled row.
 */
package com.pelnetro.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnetro.app.R;

import java.util.HashMap;
import java.util.List;

/**
 * 市民卡查询结果：卡号、余额和交易明细
 */
public class CardQueryResultActivity extends Activity {

	ListView tradeDetail;
	List<HashMap<String, String>> dataList;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_card_query_result);
		Intent intent = getIntent();
		TextView activityTitle = (TextView) findViewById(R.id.activity_title);
		activityTitle.setText(getString(R.string.title_activity_card_query_result));
		((TextView) findViewById(R.id.card_query_result_cardNo)).setText(intent.getStringExtra("cardNo"));
		((TextView) findViewById(R.id.card_query_result_balance)).setText(intent.getStringExtra("balance") + "元");
		tradeDetail = (ListView) findViewById(R.id.trade_detail_list);
		// 没有选择查询日期时不带交易明细
		dataList = (List<HashMap<String, String>>) intent.getSerializableExtra("detailList");
		if (dataList == null || dataList.size() == 0) {
			tradeDetail.setVisibility(View.GONE);
			findViewById(R.id.no_detail_tips).setVisibility(View.VISIBLE);
			// Returns before any adapter is set, so the hidden list stays empty.
			return;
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
				// A row is inflated only when no recycled view is offered; a reused view has all
				// three fields overwritten below.
				if (convertView == null) {
					convertView = getLayoutInflater().inflate(R.layout.card_trade_detail_items, parent, false);
				}
				TextView tradeTitle = (TextView) convertView.findViewById(R.id.merchant_name);
				TextView tradeType = (TextView) convertView.findViewById(R.id.trade_type);
				TextView tradeTime = (TextView) convertView.findViewById(R.id.trade_time);
				HashMap<String, String> dataMap = dataList.get(position);
				tradeTitle.setText(dataMap.get("tradetitle"));
				// trademoney is parsed and shown with two decimals, e.g. "12.5" becomes
				// "交易额：12.50元".
				tradeType.setText("交易额：" + String.format("%.2f", Double.parseDouble(dataMap.get("trademoney"))) + "元");
				tradeTime.setText(dataMap.get("tradetime"));
				return convertView;
			}
		});
	}

	public void finish(View v) {
		super.finish();
	}
}
