/*
 * Shows the card numbers bound to a user, lets the user bind a new one, and offers per-row actions
 * to unbind a card, show its balance or copy its number. onCreate reads userId from the intent and
 * fetches the list on a worker thread, which posts the reply to a main-thread Handler keyed by
 * Message.what; binding a card follows the same worker-then-Handler path. Unbinding and balance
 * lookups instead return to the main thread through runOnUiThread. All paths share cardNoList: the
 * Handler replaces it or adds to it, the adapter draws it, and the context menu indexes it by
 * adapter position.
 */
package com.pelnetro.app.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnetro.app.R;
import com.pelnetro.app.model.CardInfo;
import com.pelnetro.app.utils.URLConnectionUtils;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QyscardListActivity extends Activity implements View.OnClickListener{
	
	/**
	 * Message.what codes the Handler dispatches on; -1 is used alongside them for any failure
	 * whose obj is text to show in place of the list.
	 */
	public static final int GET_CARD_LIST = 0x00050001;
	public static final int USER_ADD_CARD = 0x00050002;
	
	ListView listView;
	TextView tips;
	EditText cardNo;
	Button button;
	Handler handler;
	
	private List<String> cardNoList;
	private int userId;
	/**
	 * Number typed at the last valid tap on the add button; the Handler inserts it into the list
	 * after the server accepts it, so it is set before the worker starts.
	 */
	private String cardNoVal;
	LinearLayout progressBar;

	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qyscard_list);
		// Defaults to 0 when the extra is absent; the same id is sent with the list, add and
		// delete requests.
		userId = getIntent().getIntExtra("userId", 0);
		// Starts empty so an add that succeeds before the list reply arrives can still insert at
		// index 0.
		cardNoList = new ArrayList<String>();
		
		initView();
		
		handler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				
				// Every message hides the overlay first, so both the initial load and an add end
				// the busy state here.
				progressBar.setVisibility(View.GONE);

				if(msg.what == -1){
					listView.setVisibility(View.GONE);
					tips.setVisibility(View.VISIBLE);
					tips.setText(msg.obj.toString());
				}else if(msg.what == GET_CARD_LIST){
					try{
						// Reply code 0 shows a fixed tip instead of the list, and code 1 shows the
						// list; any other code changes nothing but the overlay, and a parse
						// failure shows a toast.
						JSONObject object = new JSONObject(msg.obj.toString());
						int code = object.getInt("code");
						if(code == 0){
							listView.setVisibility(View.GONE);
							tips.setVisibility(View.VISIBLE);
							tips.setText("\u60a8\u8fd8\u6ca1\u6709\u7ed1\u5b9a\u5e02\u6c11\u5361\u54e6~");
						}else if(code == 1){
							listView.setVisibility(View.VISIBLE);
							tips.setVisibility(View.GONE);
							
							// Keeps server order, e.g. data [{"cardno":"A"},{"cardno":"B"}] gives
							// rows A then B.
							JSONArray array = object.getJSONArray("data");
							List<String> dataList = new ArrayList<String>();
							for(int i=0;i<array.length();++i){
								JSONObject obj = array.getJSONObject(i);
								String cardNo = obj.getString("cardno");
								dataList.add(cardNo);
							}
							
							// The whole list is replaced and a new adapter is set, rather than
							// notifying the old one; registering the ListView enables the
							// long-press menu.
							QyscardListActivity.this.cardNoList = dataList;
							registerForContextMenu(listView);
							listView.setAdapter(new MyAdapter());
						}
					}catch(Exception e){
						e.printStackTrace();
						Toast.makeText(QyscardListActivity.this, "\u67e5\u8be2\u53d1\u751f\u5f02\u5e38\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5~", Toast.LENGTH_SHORT).show();
					}
					
				}else if(msg.what == USER_ADD_CARD){
					cardNo.setText("");
					listView.setVisibility(View.VISIBLE);
					tips.setVisibility(View.GONE);
					
					// Inserting at index 0 puts the newly bound card at the top of the list.
					QyscardListActivity.this.cardNoList.add(0, QyscardListActivity.this.cardNoVal);
					registerForContextMenu(listView);
					listView.setAdapter(new MyAdapter());
				}
			}
			
		};
		
		Runnable runnable = new Runnable(){
			
			@Override
			public void run() {
				Message msg = handler.obtainMessage();
				String httpUrl = "https://api.citycard.example/appservice_get_card_list?userId=" + userId;
				try{
					// Only IOException is mapped to the -1 text; the finally block sends the
					// message on every path.
					String retMsg = URLConnectionUtils.getStringFromURL(httpUrl);
					Log.i("info", retMsg);
					
					msg.what = GET_CARD_LIST;
					msg.obj = retMsg;
				}catch(IOException e){
					e.printStackTrace();
					
					msg.what = -1;
					msg.obj = "\u67e5\u8be2\u53d1\u751f\u5f02\u5e38\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5~";
				}finally{
					handler.sendMessage(msg);
				}
			}
			
		};
		
		new Thread(runnable).start();

	}
	
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.add_btn){
			progressBar.setVisibility(View.VISIBLE);
			InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
			// Any view's window token will do to close the keyboard; the overlay's is used.
			imm.hideSoftInputFromWindow(progressBar.getWindowToken(), 0);
			
			cardNoVal = cardNo.getText().toString();
			// Only the length is checked, exactly 16 characters with no digit check; e.g. "1234"
			// shows a toast and hides the overlay again without any request.
			if(cardNoVal.length() != 16){
				progressBar.setVisibility(View.GONE);
				Toast.makeText(this, "\u8bf7\u8f93\u5165\u6b63\u786e\u7684\u5e02\u6c11\u5361\u5361\u53f7~", Toast.LENGTH_SHORT).show();
			}else{
				Runnable runnable = new Runnable() {
					
					@Override
					public void run() {
						Message msg = handler.obtainMessage();
						try{
							// The card number is URL-encoded as UTF-8, while userId is appended as
							// a plain int.
							String httpUrl = "https://api.citycard.example/appservice_add_qtscard?cardNo=" + URLEncoder.encode(cardNoVal, "UTF-8") + "&userId=" + userId;
							String retMsg = URLConnectionUtils.getStringFromURL(httpUrl);
							JSONObject object = new JSONObject(retMsg);
							int code = object.getInt("code");
							// Code 1 sends USER_ADD_CARD with no obj; any other code passes the
							// server's message text through the -1 path, which hides the list and
							// shows that text in tips.
							if(code == 1){
								msg.what = USER_ADD_CARD;
							}else{
								msg.what = -1;
								msg.obj = object.getString("message");
							}
						}catch(IOException e){
							e.printStackTrace();
							
							msg.what = -1;
							msg.obj = "\u7ed1\u5b9a\u5e02\u6c11\u5361\u53d1\u751f\u5f02\u5e38\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5~";
						}catch(JSONException e){
							e.printStackTrace();
							
							msg.what = -1;
							msg.obj = "JSON\u683c\u5f0f\u8f6c\u6362\u5f02\u5e38~";
						}finally{
							handler.sendMessage(msg);
						}
					}
				};
				
				new Thread(runnable).start();
			}
			
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.qyscard_list, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		
		// The cast holds because the menu is registered only on listView; position indexes
		// cardNoList.
		AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo)menuInfo;
		String cardNo = QyscardListActivity.this.cardNoList.get(adapterMenuInfo.position);
		
		menu.setHeaderTitle(cardNo);
		// Item ids 0, 1 and 2 are the cases onContextItemSelected switches on, so both places
		// change together.
		menu.add(0, 0, 0, "\u89e3\u9664\u7ed1\u5b9a");
		menu.add(0, 1, 0, "\u67e5\u8be2\u4f59\u989d");
		menu.add(0, 2, 0, "\u590d\u5236\u5361\u53f7");
		
		super.onCreateContextMenu(menu, v, menuInfo);
		
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		final AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		// The number is read now, so the dialog and worker use this card even if the list changes
		// meanwhile.
		String cardNo = QyscardListActivity.this.cardNoList.get(menuInfo.position);
		
		// deleteCard and queryBalance are called only from worker threads here, with results
		// handed back through runOnUiThread.
		final CardInfo cardInfo = new CardInfo(cardNo);
		
		switch(item.getItemId()){
			case 0: {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setIcon(getResources().getDrawable(R.drawable.ic_question));
				builder.setTitle("\u786e\u8ba4\u64cd\u4f5c");
				builder.setMessage("\u662f\u5426\u786e\u8ba4\u89e3\u7ed1\u8be5\u5e02\u6c11\u5361\uff1f");
				builder.setPositiveButton("\u786e\u8ba4", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						progressBar.setVisibility(View.VISIBLE);
						
						Runnable runnable = new Runnable(){

							@Override
							public void run() {
								// A result of 1 means the card was unbound; any other value shows
								// the failure toast and keeps the row.
								final int code = cardInfo.deleteCard(userId);
								
								QyscardListActivity.this.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										progressBar.setVisibility(View.GONE);
										
										if(code == 1){
											// Removes by the position captured when the menu
											// opened, then rebuilds the adapter.
											QyscardListActivity.this.cardNoList.remove(menuInfo.position);
											listView.setAdapter(new MyAdapter());
											
											Toast.makeText(QyscardListActivity.this, "\u5220\u9664\u6210\u529f~", Toast.LENGTH_SHORT).show();
										}else{
											Toast.makeText(QyscardListActivity.this, "\u5220\u9664\u5931\u8d25~", Toast.LENGTH_SHORT).show();
										}
									}
								});
								
							}
							
						};
						
						new Thread(runnable).start();
					}
				});
				
				builder.setNegativeButton("\u53d6\u6d88", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				
				Dialog dialog = builder.create();
				// The user must tap one of the two buttons; touches outside do not close the
				// dialog.
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
			}break;
			case 1: {
				progressBar.setVisibility(View.VISIBLE);
				
				Runnable runnable = new Runnable(){

					@Override
					public void run() {
						// A negative balance is treated as a failed lookup.
						final double balance = cardInfo.queryBalance();
						
						QyscardListActivity.this.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								progressBar.setVisibility(View.GONE);
								
								if(balance < 0){
									Toast.makeText(QyscardListActivity.this, "\u67e5\u8be2\u4f59\u989d\u5931\u8d25~", Toast.LENGTH_SHORT).show();
								}else{
									// child views are indexed from the first visible row, not the adapter position
									View itemView = listView.getChildAt(menuInfo.position - listView.getFirstVisiblePosition());
									// Null when the row has scrolled off screen, in which case the
									// balance is dropped; e.g. position 12 with first visible 10
									// is child 2.
									if(itemView != null){
										TextView balanceView = (TextView)itemView.findViewById(R.id.card_balance);
										// The text lasts only until the row is rebound, since
										// getView clears card_balance.
										balanceView.setText("\uffe5" + balance);
									}
								}
							}
						});
					}
					
				};
				
				new Thread(runnable).start();
			}break;
			case 2: {
				ClipboardManager cm = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
				ClipData clip = ClipData.newPlainText("qyscard_number", cardNo);
				// Copies the card number as plain text.
				cm.setPrimaryClip(clip);
				
				Toast.makeText(this, "\u5361\u53f7\u590d\u5236\u6210\u529f~", Toast.LENGTH_LONG).show();
			}break;
		}
		return super.onContextItemSelected(item);
	}

	public void initView(){
		TextView activityTitle = (TextView)findViewById(R.id.activity_title);
		activityTitle.setText(getString(R.string.title_activity_qyscard_list));
		
		listView = (ListView)findViewById(R.id.qyscard_list_view);
		tips = (TextView)findViewById(R.id.tips);
		cardNo = (EditText)findViewById(R.id.card_no);
		button = (Button)findViewById(R.id.add_btn);
		button.setOnClickListener(this);
		
		progressBar = (LinearLayout)findViewById(R.id.progressBar);
		// Returning true swallows every touch, so views under the overlay cannot be used while it
		// is shown.
		progressBar.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		// Starts visible because onCreate starts the list fetch right after this.
		progressBar.setVisibility(View.VISIBLE);
	}
	
    /**
     * The View parameter fits the signature a layout onClick attribute requires; it only closes
     * the activity.
     */
    public void finish(View v){  
        super.finish();  
    }  
	
	/**
	 * Reads cardNoList directly on each call, so it reflects whatever list the activity holds; ids
	 * are positions.
	 */
	class MyAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return QyscardListActivity.this.cardNoList.size();
		}

		@Override
		public Object getItem(int position) {
			return QyscardListActivity.this.cardNoList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null){
				convertView = QyscardListActivity.this.getLayoutInflater().inflate(R.layout.qyscard_list_item, parent, false);
			}
			
			// Recycled rows may still show another card's balance, so each bind sets the number
			// and clears card_balance.
			TextView cardNo = (TextView)convertView.findViewById(R.id.card_number);
			cardNo.setText(QyscardListActivity.this.cardNoList.get(position));
			((TextView)convertView.findViewById(R.id.card_balance)).setText("");
			
			return convertView;
		}
		
	}

}
