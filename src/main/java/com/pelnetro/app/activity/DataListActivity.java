/*
 * Base for screens that fetch a JSON list from a URL. load makes the network call on a new thread
 * and posts the text to a Handler on the calling thread, where handle parses it. With code 1, each
 * element of data goes through row into dataList and then show is called; otherwise the server
 * message or an error is toasted. Subclasses override row to reshape records and show to bind
 * them.
 */
package com.pelnetro.app.activity;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import com.pelnetro.app.utils.URLConnectionUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 从服务器取列表的界面：code为1时data各条经row加入dataList后调用show，否则提示message
 */
abstract class DataListActivity extends Activity {

	/**
	 * Rows are only appended and nothing here clears the list, so every completed load adds to it.
	 */
	List<Map<String, String>> dataList = new ArrayList<Map<String, String>>();

	/**
	 * 在线程中取url，结果交给handle
	 */
	void load(final String url) {
		// The Handler is bound to the thread that calls load, normally the UI thread, so handle
		// can touch views.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				handle(msg);
			}
		};
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message msg = handler.obtainMessage();
				try {
					msg.obj = URLConnectionUtils.getStringFromURL(url);
					msg.what = 1;
				} catch (IOException e) {
					e.printStackTrace();
					msg.what = -1;
					msg.obj = "获取数据失败，请检查网络设置~";
				} finally {
					// Sent in finally so the UI always gets a reply: what 1 with the response
					// text, or -1 with an error message.
					handler.sendMessage(msg);
				}
			}
		}).start();
	}

	void handle(Message msg) {
		if (msg.what == -1) {
			Toast.makeText(this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
			return;
		}
		try {
			JSONObject json = new JSONObject(msg.obj.toString());
			if (json.getInt("code") == 1) {
				JSONArray array = json.getJSONArray("data");
				// If one element fails to parse, the earlier rows stay in dataList but show is
				// skipped.
				for (int i = 0; i < array.length(); i++) {
					dataList.add(row(array.getJSONObject(i)));
				}
				show();
			} else {
				Toast.makeText(this, json.getString("message"), Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Toast.makeText(this, "JSON格式错误~", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 一条数据的全部字段
	 */
	Map<String, String> row(JSONObject temp) throws JSONException {
		// Copies every key as a string; subclasses can call this and then add fields.
		Map<String, String> tempMap = new HashMap<String, String>();
		Iterator<String> keys = temp.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			tempMap.put(key, temp.getString(key));
		}
		return tempMap;
	}

	/**
	 * 显示dataList
	 */
	abstract void show();

	public void finish(View v) {
		super.finish();
	}
}
