/*
 * Lets the user enter a 16-character card number, queries it on a background thread and routes the
 * answer. onClick checks the input, shows the progress layout and starts a TravelQueryService with
 * the handler and the number. The handler is created in onActivityCreated on the main thread and
 * receives the result there. A what of -1 carries an error text that is shown as a toast, and 0
 * opens a dialog offering to buy a package. A what of 1 converts data.cardList through arrayToList
 * and passes the number, the message and the rows to TravelQueryResultActivity.
 */
package com.pelnetro.app.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.pelnetro.app.R;
import com.pelnetro.app.service.TravelQueryService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TravelQueryFragment extends Fragment implements View.OnClickListener {
	Button queryBtn;
	EditText cardNoEdt;
	/**
	 * Assigned only through setQyscardProgressBar, but both onClick and handleMessage dereference
	 * it, so it has to be supplied before the first valid query.
	 */
	private LinearLayout qyscardProgressBar;
	Activity activity;
	private Handler handler;
	/**
	 * Written on every query click, even one that fails the length check, and read later when the
	 * handler builds its intents.
	 */
	private String cardNo;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.activity_travelcard_query, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		activity = this.getActivity();
		handler = new Handler() {
			public void handleMessage(Message msg) {
				// Hidden first, so every reply stops the progress display, including a
				// JSONException below or an unmatched what.
				qyscardProgressBar.setVisibility(View.GONE);

				int what = msg.what;
				if (what == -1) { // 只有在与服务器交互出现错误时，才没有返回JSON
					Toast.makeText(activity, msg.obj.toString(), Toast.LENGTH_SHORT).show();
				} else {
					JSONObject jsonObject = (JSONObject) msg.obj;
					try {
						// Read before the branch, so a reply without a message throws here and
						// neither the dialog nor the result screen opens.
						String message = jsonObject.getString("message");
						// what=0:表示该卡号没有购买旅游卡
						// what=1:表示该卡号有正常的交易记录。
						if (what == 0) {
							AlertDialog.Builder builder = new AlertDialog.Builder(activity);
							builder.setIcon(activity.getResources().getDrawable(R.drawable.ic_question)).setTitle("提示")
									.setMessage("该卡号没有购买旅游卡套餐，是否立即购买？")
									.setPositiveButton("立即购买", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											Intent intent = new Intent(activity, BusinessTravelCardActivity.class);
											intent.putExtra("cardNo", cardNo);
											startActivity(intent);
										}
									})
									.setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									});
							Dialog dialog = builder.create();
							// A stray tap beside the dialog does not close it; it closes through
							// one of its two buttons.
							dialog.setCanceledOnTouchOutside(false);
							dialog.show();
						} else if (what == 1) {
							// 开始解析返回的json数据的cardList部分
							Intent intent = new Intent();
							intent.setClass(activity, TravelQueryResultActivity.class);
							JSONObject item = jsonObject.getJSONObject("data");
							JSONArray dataArray = item.getJSONArray("cardList");
							// Each cardList element becomes a string map; a reply whose data has
							// no cardList throws and is only logged.
							List<Map<String, String>> dataList = arrayToList(dataArray);
							// 将得到的数据压进intent
							intent.putExtra("cardNo", cardNo);
							intent.putExtra("message", message);
							// The cast holds because arrayToList builds an ArrayList of HashMaps,
							// and TravelQueryResultActivity casts it back to ArrayList.
							intent.putExtra("dataList", (Serializable) dataList);
							startActivity(intent);
						} // 交易记录解析完毕
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		};
		// Views are looked up through the activity, so the fragment layout has to be attached by
		// this point.
		cardNoEdt = (EditText) activity.findViewById(R.id.travelcard_no);
		queryBtn = (Button) activity.findViewById(R.id.travel_query_btn);
		queryBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.travel_query_btn:
			// 先取消显示软键盘
			// 如果确定按钮，则查询
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(cardNoEdt.getWindowToken(), 0);
			cardNo = cardNoEdt.getText().toString();
			// Only the length is checked: a 15-character entry shows the error toast and starts no
			// thread, while any 16 characters go to the service.
			if (cardNo == null || cardNo.length() != 16) {
				Toast.makeText(activity, "卡号错误,请重新输入！", Toast.LENGTH_SHORT).show();
			} else {
				qyscardProgressBar.setVisibility(View.VISIBLE);
				TravelQueryService travelQueryService = new TravelQueryService(handler, cardNo);
				new Thread(travelQueryService).start();
			}
			break;
		default:
			break;
		}

	}
	
	/**
	 * Turns each array element into one map that holds all of its keys with string values. A
	 * display label is prefixed to bal and userfulDate, and to consume unless its value is the
	 * text null in any case. For {name:A, bal:3, consume:null}, name stays A, bal becomes the
	 * label plus 3, and consume stays null. TravelQueryResultActivity then files that row under
	 * the balance list.
	 */
	public List<Map<String, String>> arrayToList(JSONArray dataArray) throws JSONException {
		List<Map<String, String>> dataList = new ArrayList<Map<String, String>>();
		for (int i = 0; i < dataArray.length(); i++) {
			JSONObject tempJson = dataArray.getJSONObject(i);
			Map<String, String> tempMap = new HashMap<String, String>();
			Iterator<String> iterator = tempJson.keys();
			// 如果json的key是bal--修改其中文含义
			// 如果json的key是userfulDate--修改其中文含义
			// 如果json的key是consume且不为"null" 消费时间
			while (iterator.hasNext()) {
				String key = iterator.next();
				// Keys are matched ignoring case, but the map stores each key as received.
				if (key.equalsIgnoreCase("bal")) {
					tempMap.put(key, "剩余次数：" + tempJson.getString(key));
				} else if (key.equalsIgnoreCase("userfulDate")) {
					tempMap.put(key, "有效期至：" + tempJson.getString(key));
				} else if (key.equalsIgnoreCase("consume") && !tempJson.getString(key).equalsIgnoreCase("null")) {
					tempMap.put(key, "消费时间：" + tempJson.getString(key));
				} else {
					tempMap.put(key, tempJson.getString(key));
				}
			}
			dataList.add(tempMap);
		}
		return dataList;
	}

	public LinearLayout getQyscardProgressBar() {
		return qyscardProgressBar;
	}

	public void setQyscardProgressBar(LinearLayout qyscardProgressBar) {
		this.qyscardProgressBar = qyscardProgressBar;
	}
}
