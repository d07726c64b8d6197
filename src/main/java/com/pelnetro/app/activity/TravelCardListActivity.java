/*
 * Shows the logged-in user's travel-card packages in a list. onCreate shows a loading dialog that
 * cannot be cancelled, reads the user id through DBHelper and starts MyThread, which fetches a
 * JSON array over HTTP and posts it to MyHandler on the main thread. MyHandler dismisses the
 * dialog, replaces dataArray on success and calls MyAdapter.notifyDataSetChanged. That call either
 * shows the list or, when the array is empty, hides it and shows the tips text. All three nested
 * classes reach the activity only through a WeakReference and read its fields directly, so
 * handler, adapter, tips and userId must be set before the thread starts.
 */
package com.pelnetro.app.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnetro.app.R;
import com.pelnetro.app.db.DBHelper;
import com.pelnetro.app.utils.URLConnectionUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TravelCardListActivity extends Activity {
	ListView travelCardList;
	Dialog loading;
	private MyHandler handler;
	private MyAdapter adapter;
	/**
	 * Starts as an empty array so the adapter reports zero rows until the first response arrives;
	 * MyHandler replaces the whole object rather than editing it.
	 */
	private JSONArray dataArray = new JSONArray();
	private int userId;
	TextView tips;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_travel_card_list);
		TextView activityTitle = (TextView) findViewById(R.id.activity_title);
		activityTitle
				.setText(getString(R.string.title_activity_travel_card_list));
		travelCardList = (ListView) findViewById(R.id.travel_card_list);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View dialogView = getLayoutInflater().inflate(R.layout.progress_bar,
				null);
		builder.setView(dialogView).setCancelable(false);
		loading = builder.create();
		loading.setCanceledOnTouchOutside(false);
		loading.show();
		// Called after show() so the size is applied to the window the dialog has just created.
		loading.getWindow().setLayout(380, ViewGroup.LayoutParams.WRAP_CONTENT);
		adapter = new MyAdapter(this);
		travelCardList.setAdapter(adapter);
		tips = (TextView) findViewById(R.id.tips);
		handler = new MyHandler(this);
		userId = DBHelper.getLoginUserId(TravelCardListActivity.this);
		// Started last because run() reads handler and userId from the activity; starting it
		// earlier could find them unset.
		new MyThread(this).start();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.travel_card_list, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Takes a View so it fits the click-handler signature; the view is ignored and the activity is
	 * closed.
	 */
	public void finish(View v) {
		super.finish();
	}

	/**
	 * Renders one row per element of dataArray, each expected to hold a cardNo string and a
	 * dataList string that itself parses as a JSON array of package entries.
	 */
	public static class MyAdapter extends BaseAdapter {
		private WeakReference<TravelCardListActivity> wr;

		public MyAdapter(TravelCardListActivity activity) {
			wr = new WeakReference<TravelCardListActivity>(activity);
		}

		@Override
		public int getCount() {
			return wr.get().dataArray.length();
		}

		@Override
		public Object getItem(int position) {
			return wr.get().dataArray;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = wr.get().getLayoutInflater()
						.inflate(R.layout.travel_card_list_item, parent, false);
			TextView cardNo = (TextView) convertView.findViewById(R.id.card_no);
			LinearLayout contents = (LinearLayout) convertView
					.findViewById(R.id.travel_card_content);
			// The ListView reuses row views, so the package lines left from a previous row are
			// cleared before this row's lines are added.
			contents.removeAllViews();
			try {
				JSONObject object = wr.get().dataArray.getJSONObject(position);
				String cardNoVal = object.getString("cardNo");
				cardNo.setText(cardNoVal);
				JSONArray dataList = new JSONArray(object.getString("dataList"));
				for (int i = 0; i < dataList.length(); i++) {
					JSONObject cardObj = dataList.getJSONObject(i);
					// An entry is skipped when consume is present and holds anything but the text
					// "null", so only entries without a consume value get a line; a card whose
					// entries are all skipped shows just its number.
					if (cardObj.has("consume")
							&& !cardObj.getString("consume").equals("null"))
						continue;
					TextView item = new TextView(wr.get());
					item.setPadding(0, 5, 0, 0);
					item.setTextColor(wr.get().getResources()
							.getColor(R.color.label_desc_6));
					String name = cardObj.getString("name");
					// getInt throws JSONException for a non-numeric bal, which ends the loop for
					// this row through the catch below.
					String bal = cardObj.getInt("bal") + "次";
					String userfulDate = cardObj.getString("userfulDate");
					item.setText(name + "　" + bal + "\r\n" + "有效期至：" + userfulDate);
					contents.addView(item);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return convertView;
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
			if (wr.get().dataArray.length() == 0) {
				wr.get().travelCardList.setVisibility(View.GONE);
				wr.get().tips.setText("暂无旅游套餐记录\r\n请添加购买旅游套餐的市民卡再查询");
				wr.get().tips.setVisibility(View.VISIBLE);
			} else {
				wr.get().travelCardList.setVisibility(View.VISIBLE);
				wr.get().tips.setVisibility(View.GONE);
			}
		}
	}

	public static class MyHandler extends Handler {
		private WeakReference<TravelCardListActivity> wr;

		public MyHandler(TravelCardListActivity activity) {
			wr = new WeakReference<TravelCardListActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			wr.get().loading.dismiss();
			// arg1 is 1 only when MyThread got a response body; on 0 the previous dataArray,
			// initially empty, is kept and the adapter is still refreshed.
			if (msg.arg1 == 1) {
				try {
					// On a parse error the toast is shown and the old array stays in place.
					wr.get().dataArray = new JSONArray(msg.obj.toString());
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(wr.get(), "JSON格式转换错误~", Toast.LENGTH_SHORT)
							.show();
				}
			}
			wr.get().adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Runs the blocking HTTP query off the main thread; the finally block sends exactly one
	 * message whether or not the request fails, so the loading dialog is always dismissed.
	 */
	public static class MyThread extends Thread {
		private WeakReference<TravelCardListActivity> wr;

		public MyThread(TravelCardListActivity activity) {
			wr = new WeakReference<TravelCardListActivity>(activity);
		}

		@Override
		public void run() {
			super.run();
			Message message = wr.get().handler.obtainMessage();
			String httpUrl = "http://www.citycard.example/appservice_user_travelcard_query?userId="
					+ wr.get().userId;
			try {
				URLConnectionUtils.setTimeOut(20000);
				String retMsg = URLConnectionUtils.getStringFromURL(httpUrl);
				Log.i("msg", retMsg);
				message.arg1 = 1;
				message.obj = retMsg;
			} catch (IOException e) {
				e.printStackTrace();
				message.arg1 = 0;
			} finally {
				wr.get().handler.sendMessage(message);
			}
		}
	}
}
