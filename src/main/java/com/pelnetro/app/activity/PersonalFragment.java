/*
 * Shows a personal centre screen. Its header switches between a login button and the signed-in
 * user's head image, name and mobile, and below it a two-cell grid and two lists open other
 * screens. The user comes from the WebUser row where autoLogin and loginStatus are both 1, or from
 * the extras a login screen returns. That row is read when the activity is created, and again on
 * resume while the static modify flag is set. userId is the shared state: above 0, items open
 * their target screens; at 0, they send the user to login for a USER_LOGIN result instead.
 */
package com.pelnetro.app.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnetro.app.R;
import com.pelnetro.app.db.DBHelper;
import com.pelnetro.app.utils.URLConnectionUtils;
import com.pelnetro.app.view.MyGridView;
import com.pelnetro.app.view.NoneScrollListView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonalFragment extends Fragment implements View.OnClickListener{
	/**
	 * Request codes for startActivityForResult. onActivityResult uses them to tell a login result
	 * from a logout result, so they must stay distinct.
	 */
	public static final int USER_LOGIN =0X4001, USER_LOGOUT=0X4002;
	DBHelper dbHelper;
	SQLiteDatabase db;
	Button login;
	Activity activity;
	NoneScrollListView listView,bottomListView;
	LinearLayout userInfo;
	MyGridView topGridView;
	
	ImageView imageView;
	TextView userNameTextView, mobileTextView;
	/**
	 * Zero means nobody is signed in. Every guard tests userId > 0, so a negative id would also
	 * count as signed out.
	 */
	private int userId;
	private String userName,mobile,imageName,versionName;
	
	private List<String> nameList = new ArrayList<String>();
	/**
	 * Static, so all instances share it. onResume reloads the user from the database only while it
	 * is true, then resets it.
	 */
	public static boolean modify=false;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		return inflater.inflate(R.layout.activity_personal_center, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initView();
		dbHelper=new DBHelper(activity, "pelnetro.db", null, 1);
		db= dbHelper.getWritableDatabase();
		// Only the first matching row is read, so if several rows match, the one the cursor
		// returns first wins.
		String sql="select * from WebUser where autoLogin=? and loginStatus=?";
		String[] args={"1","1"};
		Cursor cursor = db.rawQuery(sql, args);
		if(cursor.moveToFirst()){
			userId=cursor.getInt(cursor.getColumnIndex("userId"));
			userName = cursor.getString(cursor.getColumnIndex("userName"));
			mobile = cursor.getString(cursor.getColumnIndex("mobile"));
			imageName = cursor.getString(cursor.getColumnIndex("headImage"));
			login.setVisibility(View.GONE);
			imageView.setVisibility(View.VISIBLE);
			userInfo.setVisibility(View.VISIBLE);
			try{
				// The head image is a file in the app's private storage, named by the headImage
				// column. If opening or decoding it throws, the catch shows the default drawable
				// instead.
				InputStream is = activity.openFileInput(imageName);
				BitmapFactory.Options newOpts = new BitmapFactory.Options();
				Bitmap bm = BitmapFactory.decodeStream(is, null, newOpts);
				is.close();
				// The decode fills outWidth and outHeight, so the aspect ratio comes from the
				// full-size image.
				double w=newOpts.outWidth;
				double h=newOpts.outHeight;
				double r=w/h;
				int width=180;
				// Height keeps the aspect ratio at a fixed width of 180. For example, a 360 by 240
				// image gives r = 1.5 and height = (int)(180 / 1.5) = 120; the cast drops any
				// fraction.
				int height=(int)(width/r);
				Bitmap scaled=Bitmap.createScaledBitmap(bm, width,height,false);
				imageView.setImageBitmap(scaled);
				if(scaled!=bm){// 宽已是180时返回的就是原图
					bm.recycle();
				}
			}catch(Exception e){
				imageView.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_personal_image_default));
			}finally{
				cursor.close();
				db.close();
				userNameTextView.setText(userName);
				mobileTextView.setText(mobile);
			}
		}else{
			// No signed-in row: the layout's default visibility is left untouched, and userId
			// keeps its initial 0.
			cursor.close();
			db.close();
		}
		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode==USER_LOGIN&&resultCode==Activity.RESULT_OK){
			// A missing userId extra yields 0, so the items keep behaving as signed out.
			userId=data.getIntExtra("userId", 0);
			userName=data.getStringExtra("userName");
			mobile=data.getStringExtra("mobile");
			imageName=data.getStringExtra("imageName");
			login.setVisibility(View.GONE);
			imageView.setVisibility(View.VISIBLE);
			userInfo.setVisibility(View.VISIBLE);
			try{
				InputStream is = activity.openFileInput(imageName);
				BitmapFactory.Options newOpts = new BitmapFactory.Options();
				Bitmap bm = BitmapFactory.decodeStream(is, null, newOpts);
				is.close();
				double w=newOpts.outWidth;
				double h=newOpts.outHeight;
				double r=w/h;
				int width=180;
				int height=(int)(width/r);
				Bitmap scaled=Bitmap.createScaledBitmap(bm, width,height,false);
				if(scaled!=bm){// 宽已是180时返回的就是原图
					bm.recycle();
				}
				imageView.setImageBitmap(scaled);
			}catch(Exception e){
				imageView.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_personal_image_default));
			}finally{
				userNameTextView.setText(userName);
				mobileTextView.setText(mobile);
			}
		}else if(requestCode==USER_LOGOUT&&resultCode==Activity.RESULT_OK){
			userId=0;
			login.setVisibility(View.VISIBLE);
			imageView.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_personal_image_default));
			userNameTextView.setText("");
			mobileTextView.setText("");
			imageView.setVisibility(View.GONE);
			userInfo.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if(modify){
			dbHelper=new DBHelper(activity, "pelnetro.db", null, 1);
			db= dbHelper.getWritableDatabase();
			String sql="select * from WebUser where autoLogin=? and loginStatus=?";
			String[] args={"1","1"};
			Cursor cursor = db.rawQuery(sql, args);
			if(cursor.moveToFirst()){
				userId=cursor.getInt(cursor.getColumnIndex("userId"));
				userName = cursor.getString(cursor.getColumnIndex("userName"));
				mobile = cursor.getString(cursor.getColumnIndex("mobile"));
				imageName = cursor.getString(cursor.getColumnIndex("headImage"));
				login.setVisibility(View.GONE);
				imageView.setVisibility(View.VISIBLE);
				userInfo.setVisibility(View.VISIBLE);
				try{
					InputStream is = activity.openFileInput(imageName);
					BitmapFactory.Options newOpts = new BitmapFactory.Options();
					Bitmap bm = BitmapFactory.decodeStream(is, null, newOpts);
					is.close();
					double w=newOpts.outWidth;
					double h=newOpts.outHeight;
					double r=w/h;
					int width=180;
					int height=(int)(width/r);
					Bitmap scaled=Bitmap.createScaledBitmap(bm, width,height,false);
					if(scaled!=bm){// 宽已是180时返回的就是原图
						bm.recycle();
					}
					imageView.setImageBitmap(scaled);
				}catch(Exception e){
					imageView.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_personal_image_default));
				}finally{
					cursor.close();
					db.close();
					userNameTextView.setText(userName);
					mobileTextView.setText(mobile);
				}
			}else{
				// Unlike onActivityCreated, a missing row here actively resets the header to the
				// signed-out state.
				cursor.close();
				db.close();
				userId=0;
				login.setVisibility(View.VISIBLE);
				imageView.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_personal_image_default));
				userNameTextView.setText("");
				mobileTextView.setText("");
				imageView.setVisibility(View.GONE);
				userInfo.setVisibility(View.GONE);
			}
			// Cleared after either branch, so later resumes skip the query until the flag is set
			// again.
			modify=false;
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.login_button:
			Intent intent = new Intent();
			intent.setClass(activity, LoginActivity.class);
			startActivityForResult(intent, USER_LOGIN);
			break;			
		 }
	}
	
	/**
	 * Views are found through the activity, not the fragment's own view. By onActivityCreated the
	 * inflated layout is attached, so the ids resolve there.
	 */
	private void initView(){
		activity = getActivity();
		
		// versionName must be set before BottomListAdapter is constructed, because that adapter
		// copies it into its desc array at creation.
		try {
			versionName = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		login = (Button)activity.findViewById(R.id.login_button);
		login.setOnClickListener(this);
		
		imageView=(ImageView)activity.findViewById(R.id.personal_image);
		userInfo=(LinearLayout)activity.findViewById(R.id.personal_info_layout);
		userNameTextView=(TextView)activity.findViewById(R.id.personal_user_name);
		mobileTextView=(TextView)activity.findViewById(R.id.personal_user_mobile);
		topGridView=(MyGridView)activity.findViewById(R.id.top_grid_view);
		// Each widget gets one adapter instance for data and a second for clicks. Both build
		// identical fixed arrays, so positions line up.
		topGridView.setAdapter(new TopGridAdapter());
		topGridView.setOnItemClickListener(new TopGridAdapter());
		
		listView=(NoneScrollListView)activity.findViewById(R.id.top_list_layout);
		listView.setAdapter(new MyAdapter());
		listView.setOnItemClickListener(new MyAdapter());
		
		bottomListView=(NoneScrollListView)activity.findViewById(R.id.bottom_list_layout);
		bottomListView.setAdapter(new BottomListAdapter());
		bottomListView.setOnItemClickListener(new BottomListAdapter());
	}
	
	/**
	 * Two fixed cells, in the order of name and image. onItemClick's positions 0 and 1 follow that
	 * order.
	 */
	public class TopGridAdapter extends BaseAdapter implements AdapterView.OnItemClickListener{
		String[] name={"市民卡","在线钱包"};
		int[] image={R.drawable.ic_personal_card,R.drawable.ic_personal_balance};
		@Override
		public int getCount() {
			return name.length;
		}

		@Override
		public Object getItem(int position) {
			return name[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			if(view==null){
				// A view is inflated only when none is passed in for reuse. The icon and text are
				// reset for every position.
				view=activity.getLayoutInflater().inflate(R.layout.personal_head_grid_item, parent,false);
			}
			ImageView itemImage =(ImageView)view.findViewById(R.id.item_icon);
			TextView itemName=(TextView)view.findViewById(R.id.item_name);
			itemImage.setImageDrawable(activity.getResources().getDrawable(image[position]));
			itemName.setText(name[position]);
			return view;
		}
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			final Intent intent=new Intent();
			switch(position){
			case 0:
				// When signed in, opens the card list with the userId. Otherwise it goes to login,
				// whose result updates this fragment.
				if(userId>0){
					intent.setClass(activity, QyscardListActivity.class);
					intent.putExtra("userId", userId);
					startActivity(intent);
				}else{
					intent.setClass(activity, LoginActivity.class);
					startActivityForResult(intent, USER_LOGIN);
				}
				break;
			// Queries the wallet balance on a background thread behind a progress dialog that
			// cannot be cancelled. The balance screen is then opened from the UI thread.
			case 1:
				if(userId>0){
					final AlertDialog.Builder builder=new AlertDialog.Builder(activity);
					View dialogView = activity.getLayoutInflater().inflate(R.layout.progress_bar, null);
					final AlertDialog dialog = builder.setView(dialogView).setCancelable(false).create();
					dialog.setCanceledOnTouchOutside(false);
					dialog.show();
					dialog.getWindow().setLayout(380, ViewGroup.LayoutParams.WRAP_CONTENT);
					new Thread(new Runnable() {
						@Override
						public void run() {
							String httpUrl="https://www.citycard.example/appservice_query_accountmoney?userId="+userId;
							try {
								String retMsg = URLConnectionUtils.getStringFromURL(httpUrl);
								JSONObject object=new JSONObject(retMsg);
								// The reply must contain code, balance and a dataList array. If
								// any is missing or the body is not JSON, a JSONException is
								// thrown and a toast is shown instead.
								final int code = object.getInt("code");
								final String balance = object.getString("balance");
								final String dataStr=object.getJSONArray("dataList").toString();
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										dialog.dismiss();
										intent.setClass(activity, BalanceActivity.class);
										intent.putExtra("balanceTitle", "在线钱包余额");
										intent.putExtra("balanceVal", balance);
										intent.putExtra("balanceUnits", "元");
										// The balance is always passed. The trade detail, which is
										// the dataList array serialised to a string, is added only
										// when code is 1.
										if (code == 1) {
											intent.putExtra("tradeDetail", dataStr);
											
										}
										if(isAdded()){// 用户已离开本页时不再打开
											startActivity(intent);
										}
									}
								});
							} catch (IOException e) {
								e.printStackTrace();
								dialog.dismiss();
								activity.runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										Toast.makeText(activity, "查询失败，请检查您的网络设置~", Toast.LENGTH_SHORT).show();
									}
								});
							} catch (JSONException e) {
								e.printStackTrace();
								dialog.dismiss();
								activity.runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										Toast.makeText(activity, "JSON格式错误~", Toast.LENGTH_SHORT).show();
									}
								});
							}
						}
					}).start();
				}else{
					intent.setClass(activity, LoginActivity.class);
					startActivityForResult(intent, USER_LOGIN);
				}
				break;			
			}
		}
	}
	
	/**
	 * Three fixed rows. desc holds one empty entry per row so getView can index it by the same
	 * position.
	 */
	public class MyAdapter extends BaseAdapter implements AdapterView.OnItemClickListener{
		String[] name={"已办业务","旅游套餐期限","市民卡使用攻略"};
		String[] desc={"","","" };
		int[] image={R.drawable.ic_personal_business,R.drawable.ic_personal_deadline,R.drawable.ic_personal_strategy};
		@Override
		public int getCount() {
			return name.length;
		}

		@Override
		public Object getItem(int position) {
			return name[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			if(view==null){
				view=activity.getLayoutInflater().inflate(R.layout.personal_main_grid_item, parent, false);
			}
			ImageView itemImage =(ImageView)view.findViewById(R.id.item_icon);
			TextView itemName=(TextView)view.findViewById(R.id.item_name);
			TextView itemDesc=(TextView)view.findViewById(R.id.item_desc);
			itemImage.setImageDrawable(activity.getResources().getDrawable(image[position]));
			itemName.setText(name[position]);
			itemDesc.setText(desc[position]);
			return view;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Only the travel card period row checks login. The business list and the guide open
			// for anyone.
			switch(position){
			case 0:
				Intent intent=new Intent();
				intent.setClass(activity,BusinessListActivity.class);
				startActivity(intent);
				break;
			case 1:
				if(userId>0){
					Intent i = new Intent(activity, TravelCardListActivity.class);
					startActivity(i);
				}else{
					Intent i = new Intent(activity, LoginActivity.class);
					startActivityForResult(i, USER_LOGIN);
				}
				break;
			case 2:
				Intent i = new Intent(activity, FAQActivity.class);
				startActivity(i);
				break;
			}
		}
	}
	
	/**
	 * Four fixed rows. desc shows a phone number under the first row and the app version under the
	 * third.
	 */
	public class BottomListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener{
		String[] name = {"联系客服","我的推荐","意见反馈","设置"};
		String[] desc = {"400-555-0100","","当前版本："+versionName,""};
		int[] image = {R.drawable.ic_personal_client,R.drawable.ic_personal_recommend,R.drawable.ic_personal_feedback,R.drawable.ic_personal_setting};
		@Override
		public int getCount() {
			return name.length;
		}

		@Override
		public Object getItem(int position) {
			return name[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			if(view==null){
				view=activity.getLayoutInflater().inflate(R.layout.personal_main_grid_item, parent, false);
			}
			ImageView itemImage =(ImageView)view.findViewById(R.id.item_icon);
			TextView itemName=(TextView)view.findViewById(R.id.item_name);
			TextView itemDesc=(TextView)view.findViewById(R.id.item_desc);
			itemImage.setImageDrawable(activity.getResources().getDrawable(image[position]));
			itemName.setText(name[position]);
			itemDesc.setText(desc[position]);
			return view;
		}

		/**
		 * Rows 1 and 2 pass userId only when signed in; otherwise they go to login, like the other
		 * adapters.
		 */
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			switch(position){
			case 0:
				// ACTION_DIAL opens the dialer with the number filled in but does not place the
				// call.
				Intent intent=new Intent(Intent.ACTION_DIAL);
				intent.setData(Uri.parse("tel:4005550100"));
				startActivity(intent);
				break;
			case 1:
				Intent i=new Intent();
				if(userId>0){
					i.setClass(activity, MyRecommendActivity.class);
					i.putExtra("userId", userId);
					startActivity(i);				
				}else{
					i.setClass(activity, LoginActivity.class);
					startActivityForResult(i, USER_LOGIN);					
				}
				break;
			case 2:
				Intent it=new Intent();
				if(userId>0){
					it.setClass(activity, FeedBackActivity.class);
					it.putExtra("userId", userId);
					startActivity(it);
				}else{
					it.setClass(activity, LoginActivity.class);
					startActivityForResult(it, USER_LOGIN);					
				}
				break;
			// Settings opens for everyone, even with userId 0. Its result returns as USER_LOGOUT,
			// which onActivityResult acts on only with RESULT_OK.
			case 3:
				Intent setting = new Intent();
				setting.setClass(activity, AppSettingActivity.class);
				setting.putExtra("userId", userId);
				startActivityForResult(setting, USER_LOGOUT);
			}
		}
	}
}
