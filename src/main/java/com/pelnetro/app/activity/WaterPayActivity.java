/*
 * Shows the client number, name and fee handed over by the launching screen. It lists two payment
 * methods and, when the pay button is pressed, opens the screen for the chosen method. The inner
 * adapter draws the two rows and also serves as the list's item-click listener, which records the
 * choice in payTypeId. onClick reads that field to pick the next screen and passes on only the
 * client number and name; the fee is displayed here and not forwarded. Until a row is tapped,
 * pressing pay only shows a dialog asking the user to pick a method.
 */
package com.pelnetro.app.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.pelnetro.app.R;

public class WaterPayActivity extends Activity implements View.OnClickListener{
	LinearLayout progressBar;
	TextView clientNo;
	TextView clientName;
	TextView totalFee;
	Button payBtn;
	ListView payTypeList;
	RadioButton payTypeRadio;
	Dialog dialog;
	
	private String clientNoVal;
	private String clientNameVal;
	private String totalFeeVal;
	
	public static final int CHECK_CARD_STATUS = 1;
	public static final int CREATE_BILL = 2;
	/**
	 * Stays 0 until a row is tapped, then holds the row position plus one, so 1 means card payment
	 * and 2 means online payment; any other value falls into the prompt dialog.
	 */
	private int payTypeId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_water_pay);

		TextView titleTxt = (TextView) findViewById(R.id.activity_title);
		titleTxt.setText(getString(R.string.title_activity_water_pay));

		Intent mIntent = this.getIntent();
		clientNoVal = mIntent.getStringExtra("clientNo");
		clientNameVal = mIntent.getStringExtra("clientName");
		totalFeeVal = mIntent.getStringExtra("totalFee");
		
		progressBar=(LinearLayout) findViewById(R.id.water_pay_progressBar);
		
		clientNo = (TextView) findViewById(R.id.clientNoTxt);
		clientName = (TextView) findViewById(R.id.clientNameTxt);
		totalFee = (TextView) findViewById(R.id.totalFeeTxt);
		payTypeList = (ListView) findViewById(R.id.pay_type_list);
		payBtn = (Button) findViewById(R.id.water_pay_btn);
	
		clientNo.setText(clientNoVal);
		clientName.setText(clientNameVal);
		totalFee.setText("￥"+totalFeeVal);
		
		payBtn.setOnClickListener(this);
		payTypeList.setAdapter(new PayTypeAdapter());
		// A second adapter instance acts as the listener; this works because onItemClick uses only
		// the clicked views and the outer payTypeId, never adapter state.
		payTypeList.setOnItemClickListener(new PayTypeAdapter());
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.water_pay, menu);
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

	@Override
	public void onClick(View v) {
		Intent mIntent = new Intent();
		mIntent.putExtra("clientNo", clientNoVal);
		mIntent.putExtra("clientName", clientNameVal);
		
		// The value is set by the adapter's onItemClick; with no selection it is still 0 and
		// reaches the default branch.
		switch(payTypeId){
		
		case 1:
			mIntent.setClass(WaterPayActivity.this,WaterPayQyscardActivity.class);
			startActivity(mIntent);
			break;
			
		case 2:
			mIntent.setClass(WaterPayActivity.this,WaterPayOnlineActivity.class);
			startActivity(mIntent);
			break;
			
		default:
			AlertDialog.Builder builder = new AlertDialog.Builder(WaterPayActivity.this);
			builder.setTitle("提示");
			builder.setIcon(getResources().getDrawable(R.drawable.ic_alert));
			builder.setMessage("请选择缴交水费的方式！");		
			builder.setPositiveButton("确认", new android.content.DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog,int which) {
					// The dialog field is assigned below before show() is called, so it is always
					// set by the time this button can be pressed.
					WaterPayActivity.this.dialog.dismiss();
				}
			});
		
			//创建dialog对话框，触摸对话框外部不触发事件
			dialog = builder.create();
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();			
		}
	}

	/**
	 * Takes a View so it can be used as a click handler; it simply closes this screen.
	 */
	public void finish(View view) {
		super.finish();
	}

	class PayTypeAdapter extends BaseAdapter  implements AdapterView.OnItemClickListener{
		/**
		 * The two arrays are parallel: index 0 is card payment and index 1 is online payment.
		 * getCount uses the names array, so both arrays must keep the same length.
		 */
		String[] payTypeNameArray={"市民卡缴纳","线上缴纳"};
		String[] payTypeDescArray={"需持卡到线下缴费点刷卡缴纳","直接在线支付即可缴纳水费"};
		
		@Override
		public int getCount() {
			return payTypeNameArray.length;
		}

		@Override
		public Object getItem(int position) {
			return payTypeNameArray[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused when the list passes one in; the layout is inflated only
			// when none is given.
			if(convertView==null){
				convertView = getLayoutInflater().inflate(R.layout.pay_type_item_layout, parent, false);
			}
			
			TextView payTypeName = (TextView) convertView.findViewById(R.id.pay_type_name);
			TextView payTypeDesc = (TextView) convertView.findViewById(R.id.pay_type_desc);
			
			payTypeName.setText(payTypeNameArray[position]);
			payTypeDesc.setText(payTypeDescArray[position]);
			
			return convertView;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Clears the check mark on every row currently attached to the list, so only the
			// tapped row ends up marked.
			for(int i=0;i<parent.getChildCount();i++){
				View v = parent.getChildAt(i);
				ImageView checkedIcon = (ImageView)v.findViewById(R.id.pay_type_icon_checked);
				checkedIcon.setImageDrawable(null);
			}
			ImageView checkedIcon = (ImageView)view.findViewById(R.id.pay_type_icon_checked);
		    checkedIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_checked));
		    // Tapping the second row (position 1) stores 2, which onClick routes to the online
		    // payment screen.
		    WaterPayActivity.this.payTypeId = position+1;
		}
		
	}
	

}
