/*
 * Settings list with three fixed entries. The userId extra, 0 when missing, gates account settings
 * and logout. Logout sets loginStatus to 0 for that user in the local database, broadcasts a
 * logout action, and finishes with RESULT_OK; version update starts UpdateAppService.
 */
package com.pelnetro.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnetro.app.R;
import com.pelnetro.app.db.DBHelper;
import com.pelnetro.app.service.UpdateAppService;

/**
 * 设置：账户设置、版本更新、退出登录（退出后返回RESULT_OK）
 */
public class AppSettingActivity extends Activity implements AdapterView.OnItemClickListener {

	private String[] listData = { "账户设置", "版本更新", "退出登录" };
	private int userId;
	ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_setting);
		TextView activityTitle = (TextView) findViewById(R.id.activity_title);
		activityTitle.setText(getString(R.string.title_activity_app_setting));
		userId = getIntent().getIntExtra("userId", 0);
		listView = (ListView) findViewById(R.id.setting_list_view);
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, listData));
		listView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Positions follow listData order, so reordering the array changes which action each row
		// runs.
		switch (position) {
		case 0:
			if (userId == 0) {
				Toast.makeText(this, "请先登录~", Toast.LENGTH_SHORT).show();
				break;
			}
			Intent intent = new Intent(this, AccountSettingActivity.class);
			intent.putExtra("userId", userId);
			startActivity(intent);
			break;
		case 1:
			startService(new Intent(this, UpdateAppService.class));
			Toast.makeText(this, "正在下载新版本~", Toast.LENGTH_SHORT).show();
			break;
		case 2:
			if (userId == 0) {
				Toast.makeText(this, "请先登录~", Toast.LENGTH_SHORT).show();
				break;
			}
			SQLiteDatabase db = new DBHelper(this, "pelnetro.db", null, 1).getWritableDatabase();
			// Values are bound as parameters; the row stays and only its status changes.
			db.execSQL("update WebUser set loginStatus=? where userId=?", new Object[] { 0, userId });
			db.close();
			// Sent before setResult and finish; the result alone reaches only the screen that
			// started this one.
			sendBroadcast(new Intent("com.pelnetro.app.broadcast.logout"));
			setResult(RESULT_OK);
			finish();
			break;
		}
	}

	/**
	 * Takes a View so a layout click can call it; it closes without setResult, so the starter sees
	 * the default RESULT_CANCELED.
	 */
	public void finish(View v) {
		super.finish();
	}
}
