/*
 * Collects a water meter number and client name, hides the keyboard, checks that neither is empty,
 * and starts a WaterPayService on a new thread that reports back through the static handler. The
 * handler hides the progress view and acts on msg.what: -1 shows a toast, 0 shows a confirm
 * dialog, and 1 opens WaterPayActivity with fields taken from a JSONObject. onCreate must run
 * before any click, since the views and the handler are set there.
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnetro.app.R;
import com.pelnetro.app.service.WaterPayService;

import org.json.JSONException;
import org.json.JSONObject;

public class WaterQueryActivity extends Activity implements View.OnClickListener {
	
	EditText clientNo, clientName;
	Button queryBtn;
	LinearLayout progressBar;
	
	/**
	 * Static, so every instance shares it and each onCreate replaces it with one bound to the
	 * newest activity's views. It is created on the main thread, so handleMessage runs there and
	 * may touch views even when the service posts from a worker thread.
	 */
	static Handler handler;
	/**
	 * Holds the dialog built for a what of 0 so that the button listener can dismiss it.
	 */
	Dialog dialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_water_query);
		
		TextView activityTitle = (TextView) this.findViewById(R.id.activity_title);
		activityTitle.setText(this.getString(R.string.title_activity_water_query));
		
		progressBar = (LinearLayout) this.findViewById(R.id.water_query_progressBar);
		clientNo = (EditText) this.findViewById(R.id.water_client_no);
		clientName = (EditText) this.findViewById(R.id.water_client_name);
		queryBtn = (Button) this.findViewById(R.id.water_query_btn);
		queryBtn.setOnClickListener(this);
		
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Hidden for every message, including a what outside -1, 0 and 1.
				progressBar.setVisibility(View.GONE);
				switch (msg.what) {
				// 返回-1，提示错误信息
				case -1:
					// For -1 and 0, obj is only used through toString, so any object works.
					String errorMessage = msg.obj.toString();
					Toast.makeText(WaterQueryActivity.this, errorMessage, Toast.LENGTH_LONG).show();
					break;
				// 返回0，弹框显示提示信息
				case 0:
					AlertDialog.Builder builder = new AlertDialog.Builder(WaterQueryActivity.this);
					builder.setIcon(R.drawable.ic_alert);
					builder.setTitle("提示");
					builder.setMessage(msg.obj.toString());
					builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							WaterQueryActivity.this.dialog.dismiss();
						}
					});
					dialog = builder.create();
					dialog.setCanceledOnTouchOutside(false);
					dialog.show();
					break;
				// 返回1，跳到缴费界面，显示详细
				case 1:
					Intent intent;
					try {
						intent = new Intent();
						// For 1, obj must be a JSONObject with all four keys. A missing key throws
						// JSONException, which the catch below turns into a toast, and no activity
						// starts.
						JSONObject json = (JSONObject) msg.obj;
						intent.putExtra("clientNo", json.getString("clientNo"));
						intent.putExtra("clientName", json.getString("clientName"));
						intent.putExtra("message", json.getString("message"));
						intent.putExtra("totalFee", json.getString("totalFee"));
						intent.setClass(WaterQueryActivity.this, WaterPayActivity.class);
						startActivity(intent);
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(WaterQueryActivity.this, "数据出错，请检查JSON格式~", Toast.LENGTH_LONG).show();
					}
					break;
				}
			}
		};
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.water_query, menu);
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
	
	/**
	 * Takes a View so it matches a click callback's signature; it only closes the activity.
	 */
	public void finish(View v) {
		super.finish();
	}

	@Override
	public void onClick(View v) {
		
		// 使软键盘失效
		InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Both fields share the activity's window, so the clientNo token hides the keyboard
		// whichever field had focus.
		imm.hideSoftInputFromWindow(clientNo.getWindowToken(), 0);

		String clientNoVal = clientNo.getText().toString();
		String clientNameVal = clientName.getText().toString();
		
		// Only emptiness is checked, so spaces pass. The number is checked first, so with both
		// fields empty only the number prompt shows.
		if (clientNoVal.length() == 0) {
			Toast.makeText(this, "请输入查询的水表编号", Toast.LENGTH_SHORT).show();
			return;
		} else if (clientNameVal.length() == 0) {
			Toast.makeText(this, "请输入水表的用户姓名", Toast.LENGTH_SHORT).show();
			return;
		}
		
		// Shown here and hidden only when the handler receives a message.
		progressBar.setVisibility(View.VISIBLE);
		WaterPayService waterPayService = new WaterPayService(handler, clientNoVal, clientNameVal, null, 0);
		// The query runs on its own thread so it does not block the main thread; its result comes
		// back only through the handler.
		new Thread(waterPayService).start();
	}
}
