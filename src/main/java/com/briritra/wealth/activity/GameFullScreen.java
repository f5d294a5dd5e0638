/*
 * Shows the page named by the "url" extra in a full-screen WebView with JavaScript enabled, and
 * sets the screen orientation from the "type" extra before the layout is set.
 */
package com.briritra.wealth.activity;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.WebView;

import com.briritra.wealth.R;

/**
 * 全屏显示网页，type为"1"时横屏
 */
public class GameFullScreen extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Only the exact string "1" selects landscape. A missing extra reads as null, which
		// "1".equals treats as a mismatch, so the screen falls back to portrait.
		if ("1".equals(getIntent().getStringExtra("type"))) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		setContentView(R.layout.activity_gamefull);

		WebView webView = (WebView) findViewById(R.id.game_webView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(getIntent().getStringExtra("url"));
	}
}
