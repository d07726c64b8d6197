/*
 * Finds the cards registered under an 18-character ID number and lets the user report one as lost.
 * Querying and reporting each run LossCardService on a new thread, each with its own handler and
 * overlay. The query handler replaces cardList and refreshes the adapter. The report handler
 * re-runs the query on success so the new status shows, reusing idCardNoVal, the last ID accepted
 * by the query button.
 */
package com.pelnetro.app.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnetro.app.R;
import com.pelnetro.app.service.LossCardService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自助挂失：按身份证号查询名下市民卡，逐张挂失
 */
public class LossCardActivity extends Activity {

	EditText idCardNo;
	ListView listView;
	LinearLayout queryProgressBar;
	LinearLayout doProgressBar;
	Handler queryHandler;
	Handler lossHandler;
	private String idCardNoVal;
	/**
	 * Starts empty so the adapter shows no rows before the first query.
	 */
	private JSONArray cardList = new JSONArray();
	private MyAdapter adapter = new MyAdapter();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_loss_card);
		TextView activityTitle = (TextView) findViewById(R.id.activity_title);
		activityTitle.setText(getString(R.string.title_activity_loss_card));
		idCardNo = (EditText) findViewById(R.id.id_card_no);
		listView = (ListView) findViewById(R.id.loss_card_query_list);
		listView.setAdapter(adapter);
		queryProgressBar = (LinearLayout) findViewById(R.id.loss_card_query_progressBar);
		doProgressBar = (LinearLayout) findViewById(R.id.loss_card_do_progressBar);
		// 屏蔽下层事件
		View.OnTouchListener swallow = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		};
		queryProgressBar.setOnTouchListener(swallow);
		// One listener instance serves both overlays; it only swallows touches.
		doProgressBar.setOnTouchListener(swallow);

		// 查询结果：1成功，0失败（提示message），-1网络错误
		queryHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				queryProgressBar.setVisibility(View.GONE);
				try {
					// what -1 carries a plain string, while 1 and 0 carry the parsed JSONObject.
					if (msg.what == -1) {
						Toast.makeText(LossCardActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
					} else if (msg.what == 1) {
						// Replaces the whole list instead of adding to it, so a re-query shows
						// only the current cards.
						cardList = ((JSONObject) msg.obj).getJSONObject("data").getJSONArray("cardList");
						adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(LossCardActivity.this, ((JSONObject) msg.obj).getString("message"), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(LossCardActivity.this, "JSON格式错误~", Toast.LENGTH_SHORT).show();
				}
			}
		};

		// 挂失结果：obj为提示信息，成功后重新查询以显示新状态
		lossHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				doProgressBar.setVisibility(View.GONE);
				Toast.makeText(LossCardActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
				if (msg.what == 1) {
					// Re-queries with the stored ID so the reported card shows its new status.
					query();
				}
			}
		};

		findViewById(R.id.loss_card_query_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				idCardNoVal = idCardNo.getText().toString();
				// Only the length is checked: any input of exactly 18 characters passes.
				if (idCardNoVal.length() != 18) {
					Toast.makeText(LossCardActivity.this, "身份证号码错误,请重新输入！", Toast.LENGTH_SHORT).show();
				} else {
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					// Hides the keyboard so it does not cover the results list.
					imm.hideSoftInputFromWindow(idCardNo.getWindowToken(), 0);
					query();
				}
			}
		});
	}

	private void query() {
		queryProgressBar.setVisibility(View.VISIBLE);
		// The third argument is 0 for this query; the report button passes 1 together with a card
		// number.
		new Thread(new LossCardService(queryHandler, idCardNoVal, 0)).start();
	}

	class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return cardList.length();
		}

		@Override
		public Object getItem(int position) {
			return cardList.opt(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.loss_card_result_items, parent, false);
			}
			// optString yields an empty string for a missing field instead of throwing.
			JSONObject card = cardList.optJSONObject(position);
			final String cardNumber = card.optString("cardNumber");
			String status = card.optString("status");
			((TextView) convertView.findViewById(R.id.loss_card_no)).setText(cardNumber);
			((TextView) convertView.findViewById(R.id.loss_card_balance)).setText("余额：" + card.optString("balance") + "元");
			((TextView) convertView.findViewById(R.id.loss_card_status)).setText(status);
			Button lossBtn = (Button) convertView.findViewById(R.id.loss_do_btn);
			// 已挂失的卡不能再挂失
			lossBtn.setEnabled(!status.equals("挂失"));
			// The button state and listener are set again on every bind because rows are recycled;
			// cardNumber is final, so each listener reports the card of the row it was last bound
			// to.
			lossBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					doProgressBar.setVisibility(View.VISIBLE);
					new Thread(new LossCardService(lossHandler, cardNumber, 1)).start();
				}
			});
			return convertView;
		}
	}

	public void finish(View v) {
		super.finish();
	}
}
