/*
 * Displays either a page from the "url" extra or HTML text from the "data" extra, with the "title"
 * extra as its heading. JavaScript is enabled, and links open inside this same WebView.
 */
package com.pelnetro.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.pelnetro.app.R;

/**
 * 网页浏览：extras title（可为空）和 url 或 data（HTML文本）
 */
public class WebViewActivity extends Activity {

	WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_view);
		Intent intent = getIntent();
		TextView activityTitle = (TextView) findViewById(R.id.activity_title);
		activityTitle.setText(intent.getStringExtra("title"));
		webView = (WebView) findViewById(R.id.web_view);
		webView.getSettings().setJavaScriptEnabled(true);
		// 链接在当前WebView中打开
		webView.setWebViewClient(new WebViewClient());
		String url = intent.getStringExtra("url");
		// When both extras are present, url wins; data is read only when url is null.
		if (url != null) {
			webView.loadUrl(url);
		} else {
			// Because the base URL is null, relative links inside the HTML have no page address to
			// resolve against.
			webView.loadDataWithBaseURL(null, intent.getStringExtra("data"), "text/html", "utf-8", null);
		}
	}

	public void finish(View v) {
		super.finish();
	}
}
