/*
 * Opens the order screen (DoDoMainActivity) at once, with the order info from BaseDodo. Behind it,
 * a splash image shows for three seconds and is then swapped for a WebView and a custom action
 * bar, which load the site's index page. Layout, views, animations, strings and the menu are
 * looked up by name through res() rather than generated constants, except imageView1. The WebView
 * client sends mailto, geo and tel links to the system and recharge links back to
 * DoDoMainActivity. It loads every other URL in place, showing the progress bar while a page
 * loads. The back key first walks WebView history, then needs two presses within two seconds to
 * quit.
 */
package com.pelnetro.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.pelnetro.app.nfc.BaseDodo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class IndexActivity extends Activity {

	private WebView wv;
	private ImageView imageView;
	private ProgressBar pb;

	Handler handler;
	/**
	 * Time in milliseconds of the last back press that showed the exit toast; starting at 0
	 * guarantees the first press only shows the toast.
	 */
	private long exitTime = 0;

	private LinearLayout my_action_bar;

	private String url_base = "https://www.citycard.example/";
	/**
	 * Built once from url_base when the field is initialised, so changing url_base afterwards does
	 * not change this URL.
	 */
	private String url_index = url_base + "wap_index";
	public static String mCookieStr;
	int nfcStatus;
	/**
	 * Read once in onCreate and reused whenever the page follows a recharge link, so both launches
	 * of DoDoMainActivity carry the same message.
	 */
	String info_check;
	
	/**
	 * 用于初始化开始的等待页面
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The order screen is started before this activity has even set its layout, so it appears
		// on top of the splash.
		info_check = BaseDodo.getOrderInfo();
		Intent m_intent = new Intent(IndexActivity.this,
				DoDoMainActivity.class);
		m_intent.putExtra("message", info_check);
		startActivity(m_intent);
		
		Resources resource=this.getResources();
		String pkgName=this.getPackageName();
		setContentView(resource.getIdentifier("activity_index", "layout", pkgName));

		my_action_bar = (LinearLayout) findViewById(res("my_action_bar", "id"));

		wv = (WebView) findViewById(res("webView1", "id"));
		imageView = (ImageView) findViewById(R.id.imageView1);
		pb = (ProgressBar) findViewById(res("progressBar1", "id"));
		// Hidden until the first onPageStarted makes it visible.
		pb.setVisibility(View.GONE);
		// 设置初始页面停留时间
		new Handler().postDelayed(new Runnable() {
			public void run() {
				imageView.setVisibility(View.GONE);
				wv.setVisibility(View.VISIBLE);
				my_action_bar.setVisibility(View.VISIBLE);

				imageView.setAnimation(AnimationUtils.loadAnimation(
						IndexActivity.this, res("translate_out", "drawable")));
				wv.setAnimation(AnimationUtils.loadAnimation(
						IndexActivity.this, res("translate_in", "drawable")));
				my_action_bar
						.setAnimation(AnimationUtils.loadAnimation(
								IndexActivity.this, res("translate_in", "drawable")));
			}

		}, 3000);

		// JavaScript must be on for the pages' scripts, and their alert() calls are routed to wvcc
		// below.
		wv.getSettings().setJavaScriptEnabled(true);

		WebChromeClient wvcc = new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					final JsResult result) {
				// The dialog cannot be cancelled and result.confirm() runs only from the button,
				// so the page's script stays paused until the user taps it. Returning true tells
				// the WebView the alert was handled.
				AlertDialog.Builder ad = new AlertDialog.Builder(IndexActivity.this);
				ad.setTitle(res("tips_title", "string"));
				ad.setMessage(message);
				ad.setCancelable(false);
				ad.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int i) {
						result.confirm();
					}
				});
				ad.show();
				return true;
			}
		};
		wv.setWebChromeClient(wvcc);

		wv.setWebViewClient(new WebViewClient() {
			// Always returns true, so the WebView never navigates by itself: each URL is either
			// handed to another activity or loaded explicitly with loadUrl.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				if (url.startsWith("mailto:") || url.startsWith("geo:")
						|| url.startsWith("tel:")) {
					Intent intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(url));
					startActivity(intent);
				} else if (url.contains("app_recharge")) {
					Intent m_intent = new Intent(IndexActivity.this,
							DoDoMainActivity.class);
					m_intent.putExtra("message", info_check);
					startActivity(m_intent);
				} else {

					view.loadUrl(url);

				}
				return true;
			}

			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				pb.setVisibility(View.VISIBLE);
				super.onPageStarted(view, url, favicon);

			}

			public void onPageFinished(WebView view, String url) {
				pb.setVisibility(View.GONE);
				super.onPageFinished(view, url);
			}
		});

		wv.loadUrl(url_index);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(res("index", "menu"), menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items are matched by resource entry name because their ids are not taken from R.
		switch (getResources().getResourceEntryName(item.getItemId())) {
		case "reload":
			wv.reload();
			break;
		case "close_title":

			confirmExit();

			break;
		default:
			break;

		}
		// The result is always the superclass result, even when an item was handled here.
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Only a new intent carrying FLAG_ACTIVITY_CLEAR_TOP ends the activity and the process;
		// any other new intent is ignored.
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
			finish();
			System.exit(0);
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean return_value = true;

		if (wv.canGoBack() == false) {
			if (keyCode == KeyEvent.KEYCODE_BACK
					&& event.getAction() == KeyEvent.ACTION_DOWN) {
				// Example: exitTime 0, press at 10000 ms shows the toast and stores 10000. A press
				// at 11500 (gap 1500) finishes and exits, while a press at 12500 (gap 2500) only
				// shows the toast again.
				if ((System.currentTimeMillis() - exitTime) > 2000) {
					Toast.makeText(getApplicationContext(),
							res("click_again_to_close", "string"), Toast.LENGTH_SHORT)
							.show();
					exitTime = System.currentTimeMillis();
				} else {
					finish();
					System.exit(0);
				}
				return return_value;
			}
		}

		else {
			// With history present, back only steps the WebView back and never leads to exit.
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				wv.goBack(); //goBack()表示返回WebView的上一页面
				return return_value;
			}
		}

		// Keys other than back, in either branch, fall through to default handling.
		return super.onKeyDown(keyCode, event);
	}

	// 提示框
	public void confirmExit() {
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setTitle("提示");
		ad.setMessage("是否退出");
		// "是" only finishes this activity, without the System.exit used by the back-key path; "否"
		// just dismisses the dialog.
		ad.setPositiveButton("是", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int i) {
				IndexActivity.this.finish();
			}
		});

		ad.setNegativeButton("否", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int i) {
			}
		});
		ad.show();
	}

	// 取 R.java 中没有的资源
	private int res(String name, String type) {
		// Returns 0 when no resource of that name and type exists in this package.
		return getResources().getIdentifier(name, type, getPackageName());
	}

	/**
	 * Blocking HTTP request that reads only the first line of the body and parses it as an int. A
	 * missing or empty line yields 0, and the connection is disconnected in the finally block even
	 * when reading throws.
	 */
	public int getNfcStatus() throws IOException {
		// 得到url对象
		URL url = new URL("http://www.citycard.example/app_services_status");
		// 打开连接
		HttpURLConnection httpUrlConnection = (HttpURLConnection) url
				.openConnection();
		String line;
		try {
			// 打开到输入流的连接，向web服务器请求数据，获得服务器响应
			httpUrlConnection.setDoInput(true);
			InputStream is = httpUrlConnection.getInputStream();
			BufferedReader in = new BufferedReader(new InputStreamReader(is));
			line = in.readLine();
			in.close();
		} finally {
			httpUrlConnection.disconnect();
		}
		if (line == null || line.equals("")) {
			line = "0";
		}

		return Integer.valueOf(line);
	}
}
