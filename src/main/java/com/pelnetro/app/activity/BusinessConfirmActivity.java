/*
 * Shows the business record returned after a submission as label/value rows in a list. onCreate
 * parses the JSON from the "result" extra and adds rows through addItem into the shared dataList,
 * which the adapter then binds. The rows are the type and fee taken from enumId, then each
 * non-empty data field, then the server's msg. The edit button only closes the screen, which
 * returns the user to the form.
 */
package com.pelnetro.app.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnetro.app.R;
import com.pelnetro.app.utils.BusinessFeeEnum;
import com.pelnetro.app.utils.BusinessTypeEnum;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 业务确认：显示提交成功的业务信息，可返回修改
 */
public class BusinessConfirmActivity extends Activity {

	// 业务数据字段及其名称
	private String[] keys = { "businessId", "idCardName", "idCardNo", "cardNo", "mobile", "grade", "linkMan", "mailAddress", "status", "createtime" };
	/**
	 * keys and labels are parallel: labels[i] is the caption for keys[i], so both arrays must keep
	 * the same length and order.
	 */
	private String[] labels = { "业务编号", "姓名", "身份证号", "市民卡号", "手机号码", "就读年级", "收件人", "收件地址", "业务状态", "提交时间" };
	private List<Map<String, String>> dataList = new ArrayList<Map<String, String>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_business_confirm);
		TextView activityTitle = (TextView) findViewById(R.id.activity_title);
		activityTitle.setText("业务确认");
		ListView listView = (ListView) findViewById(R.id.business_info_list);
		try {
			JSONObject json = new JSONObject(getIntent().getStringExtra("result"));
			JSONObject data = json.getJSONObject("data");
			// enumId is used as an ordinal into both BusinessTypeEnum and BusinessFeeEnum, so the
			// two enums must list their constants in the same order; e.g. enumId 2 picks the third
			// constant of each.
			int enumId = data.getInt("enumId");
			addItem("业务类型", BusinessTypeEnum.values()[enumId].toString());
			addItem("业务费用", BusinessFeeEnum.values()[enumId].toString() + "元");
			for (int i = 0; i < keys.length; i++) {
				// 未填写的字段不显示
				if (data.optString(keys[i]).length() > 0) {
					addItem(labels[i], data.getString(keys[i]));
				}
			}
			addItem("温馨提示", json.getString("msg"));
		} catch (JSONException e) {
			e.printStackTrace();
			Toast.makeText(this, "JSON格式错误~", Toast.LENGTH_SHORT).show();
		}
		// The adapter is set after the catch, so on a parse failure the rows added before the
		// failure are still shown.
		listView.setAdapter(new SimpleAdapter(this, dataList, R.layout.business_info_items,
				new String[] { "label", "value" }, new int[] { R.id.business_info_label, R.id.business_info_value }));
		// 返回修改业务信息
		findViewById(R.id.business_edit_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Appends one row under the keys "label" and "value", the names the SimpleAdapter maps to the
	 * two text views.
	 */
	private void addItem(String label, String value) {
		Map<String, String> item = new HashMap<String, String>();
		item.put("label", label);
		item.put("value", value);
		dataList.add(item);
	}

	/**
	 * Has the View-argument signature of an android:onClick handler; it only closes the screen.
	 */
	public void finish(View v) {
		super.finish();
	}
}
