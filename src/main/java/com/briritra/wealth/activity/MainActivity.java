/*
 * Hosts the web site in a WebView that keeps every link inside the view and exposes native code to
 * pages as the object "android". On creation it also forwards any link saved from a tapped push
 * message to JumpActivity, which clears that link once opened. Back walks the WebView history
 * before it leaves the screen.
 */
package com.briritra.wealth.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.briritra.wealth.MyApplication;
import com.briritra.wealth.R;
import com.briritra.wealth.WebJSInterfaceImp;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

/**
 * 主界面：加载网站，网页通过android调用原生方法
 */
public class MainActivity extends Activity {
	private Context mContext = this;
	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		webView = (WebView) findViewById(R.id.main_webView);
		initWebView(webView, this);
		webView.loadUrl("http://api.wealth.example/");

		// 点击推送消息进入应用时，打开推送的页面
		MyApplication app = (MyApplication) getApplication();
		// Any non-empty stored link is passed on. JumpActivity empties it, so recreating this
		// screen does not reopen the page.
		if (!"".equals(app.getUrl())) {
			Intent intent = new Intent(mContext, JumpActivity.class);
			intent.putExtra("url", app.getUrl());
			startActivity(intent);
		}

		PushAgent.getInstance(mContext).onAppStart();
	}

	/*开启JavaScript，链接在本页打开，注册网页调用的原生接口*/
	static void initWebView(WebView webView, Activity activity) {
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			// Loading the URL in the same view and returning true keeps navigation inside the app
			// instead of handing links to a browser.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
		webView.addJavascriptInterface(new WebJSInterfaceImp(activity, activity), "android");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 返回键返回上一页
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		// When the WebView has no history left, Back falls through to the default handling, which
		// closes the activity.
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(mContext);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(mContext);
	}
}
