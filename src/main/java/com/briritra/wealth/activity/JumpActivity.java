/*
 * Opens a pushed or advertised link in a WebView configured the same way as the main screen. If
 * this is the application's pending push link, it clears that link.
 */
package com.briritra.wealth.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import com.briritra.wealth.MyApplication;
import com.briritra.wealth.R;

/**
 * 打开推送或广告的链接
 */
public class JumpActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_jump);

		WebView webView = (WebView) findViewById(R.id.jump_webView);
		MainActivity.initWebView(webView, this);
		webView.loadUrl(getIntent().getStringExtra("url"));
		// 推送的页面已打开，不再由主界面打开
		MyApplication app = (MyApplication) getApplication();
		// TextUtils.equals accepts null. Emptying the stored link stops MainActivity.onCreate,
		// which starts JumpActivity whenever that link is non-empty, from opening the same page
		// again.
		if (TextUtils.equals(app.getUrl(), getIntent().getStringExtra("url"))) {
			app.setUrl("");
		}

		findViewById(R.id.jump_btnBack).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
}
