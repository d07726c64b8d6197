/*
 * Shows a card query result as two swipeable lists with clickable tab labels. onCreate reads
 * cardNo, message and the dataList extra built by TravelQueryFragment. It splits the rows by their
 * consume value, binds each group to its own SimpleAdapter and puts both inflated list layouts
 * into a ViewPager. Index 0 is the balance page and index 1 the consumption page in both
 * viewContainer and labelContainer, so label clicks and the page listener map between pages and
 * labels by position. Without a dataList extra, only the header texts are filled and no pager
 * adapter is set.
 */
package com.pelnetro.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.pelnetro.app.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TravelQueryResultActivity extends Activity implements View.OnClickListener {
	/**
	 * Rows whose consume is absent or is the text null; shown on page 0.
	 */
	List<Map<String, String>> itemList = new ArrayList<Map<String, String>>();
	/**
	 * Rows with a real consume value; shown on page 1.
	 */
	List<Map<String, String>> consumeList = new ArrayList<Map<String, String>>();
	/**
	 * Pager pages, in the same order as labelContainer because both are indexed by page position.
	 */
	List<View> viewContainer = new ArrayList<View>();
	List<TextView> labelContainer = new ArrayList<TextView>();
	ViewPager viewPage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_travel_query_result);
		Intent intent = this.getIntent();
		String cardNo = intent.getStringExtra("cardNo");
		String message = intent.getStringExtra("message");

		TextView activityTitle = (TextView) findViewById(R.id.activity_title);
		activityTitle.setText(getString(R.string.title_activity_travel_query_result));

		TextView cardNoView = (TextView) findViewById(R.id.travel_result_cardNo);
		TextView messageView = (TextView) findViewById(R.id.travel_result_msg);
		TextView itemsLabel = (TextView) findViewById(R.id.travel_items_label);
		TextView consumeLabel = (TextView) findViewById(R.id.travel_consume_label);

		// Both pages inflate the same layout, so each ListView is found inside its own copy rather
		// than through the activity.
		LinearLayout travelItemsView = (LinearLayout) this.getLayoutInflater().inflate(R.layout.list_view_layout, null, false);
		LinearLayout travelConsumeView = (LinearLayout) this.getLayoutInflater().inflate(R.layout.list_view_layout, null, false);

		ListView travelItemsList = (ListView) travelItemsView.findViewById(R.id.travel_query_result_list);
		ListView travelConsumeList = (ListView) travelConsumeView.findViewById(R.id.travel_query_result_list);

		cardNoView.setText(cardNo);
		messageView.setText(message);
		itemsLabel.setText("旅游卡余额");
		consumeLabel.setText("消费记录");
		itemsLabel.setOnClickListener(this);
		consumeLabel.setOnClickListener(this);

		labelContainer.add(itemsLabel);
		labelContainer.add(consumeLabel);

		Serializable serializableExtra = intent.getSerializableExtra("dataList");
		try {
			if (serializableExtra != null) {
				@SuppressWarnings("unchecked")
				List<Map<String, String>> dataList = (ArrayList<Map<String, String>>) intent.getSerializableExtra("dataList");
				for (int i = 0; i < dataList.size(); i++) {
					Map<String, String> tempMap = dataList.get(i);
					// A row without consume, or whose consume equals "null" in any case, is a
					// balance entry; every other row is a consumption record.
					if (tempMap.get("consume") == null || tempMap.get("consume").equalsIgnoreCase("null")) {
						itemList.add(tempMap);
					} else
						consumeList.add(tempMap);
				}

				travelItemsList.setSelector(android.R.color.transparent);
				travelConsumeList.setSelector(android.R.color.transparent);
				// Keys map in order to views: name to merchant_name, bal to trade_type and
				// userfulDate to trade_time. The consume page reuses the same row layout and fills
				// only merchant_name and trade_time.
				String[] from = { "name", "bal", "userfulDate" };
				SimpleAdapter listAdapter = new SimpleAdapter(this, itemList, R.layout.card_trade_detail_items, from, new int[] {
						R.id.merchant_name, R.id.trade_type, R.id.trade_time });
				String[] from2 = { "name", "consume" };
				SimpleAdapter consumeListAdapter = new SimpleAdapter(this, consumeList, R.layout.card_trade_detail_items, from2, new int[] {
						R.id.merchant_name, R.id.trade_time });
				travelItemsList.setAdapter(listAdapter);
				travelConsumeList.setAdapter(consumeListAdapter);
				viewContainer.add(travelItemsView);
				viewContainer.add(travelConsumeView);

				viewPage = (ViewPager) findViewById(R.id.travel_query_result_viewpager);
				// Each page is a prebuilt view from viewContainer, not a fragment, so the adapter
				// only attaches and detaches those views.
				viewPage.setAdapter(new PagerAdapter() {

					@Override
					public int getCount() {
						return viewContainer.size();
					}

					@Override
					public void destroyItem(ViewGroup container, int position, Object object) {
						// A view can have only one parent, so it is removed here before
						// instantiateItem adds the same object again when the page comes back.
						container.removeView(viewContainer.get(position));
					}

					@Override
					public Object instantiateItem(ViewGroup container, int position) {
						container.addView(viewContainer.get(position));
						// Returns the page view itself as its key, which is why isViewFromObject
						// compares by identity.
						return viewContainer.get(position);
					}

					@Override
					public boolean isViewFromObject(View view, Object object) {
						return view == object;
					}

				});

				viewPage.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

					@Override
					public void onPageScrollStateChanged(int state) {
					}

					@Override
					public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
					}

					@Override
					public void onPageSelected(int position) {
						// Resets every label to the plain background, then highlights the selected
						// one. The position indexes labelContainer directly, so it needs as many
						// labels as pages.
						for (int i = 0; i < labelContainer.size(); i++) {
							labelContainer.get(i).setBackground(getResources().getDrawable(R.drawable.query_label_bg));
						}
						labelContainer.get(position).setBackground(getResources().getDrawable(R.drawable.query_label_bg_on));
					}

				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.card_query_result, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.travel_items_label:
			// Jumps without animation; when the page changes, onPageSelected updates the label
			// backgrounds.
			viewPage.setCurrentItem(0, false);
			break;
		case R.id.travel_consume_label:
			viewPage.setCurrentItem(1, false);
			break;
		}
	}

	/**
	 * Closes the activity; the View parameter matches the click-handler signature.
	 */
	public void finish(View v) {
		super.finish();
	}
}
