/*
 * Signs a user in either by phone and password or through WeChat authorization. Phone login posts
 * on a worker thread and handles the reply back on the UI thread. The WeChat reply is handled by
 * WXEntryActivity and noticed here in onResume through the application's login flag. A successful
 * phone login stores the cookie, credentials and uid in both the application object and shared
 * preferences, and passes the cookie to the WebView before opening MainActivity. Registration is
 * started for a result so that a finished sign-up also closes this screen.
 */
package com.briritra.wealth.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.briritra.wealth.MyApplication;
import com.briritra.wealth.R;
import com.briritra.wealth.util.HttpUtils;
import com.briritra.wealth.util.SPUtils;
import com.briritra.wealth.wxapi.WXEntryActivity;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import org.json.JSONObject;

/**
 * 登录界面：手机号登录、微信登录
 */
public class Login extends Activity implements View.OnClickListener {
	private Context mContext = this;
	private MyApplication app;
	private EditText ed_phone, ed_password;

	/**
	 * Copied from the inputs on the UI thread just before the worker thread starts, then read by
	 * loginByPost on that thread.
	 */
	private String username, password;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		app = (MyApplication) getApplication();

		ed_phone = (EditText) findViewById(R.id.login_edPhone);
		ed_password = (EditText) findViewById(R.id.login_edPassword);
		findViewById(R.id.login_btn).setOnClickListener(this);
		findViewById(R.id.login_tvRegister).setOnClickListener(this);
		findViewById(R.id.login_tvForget).setOnClickListener(this);
		findViewById(R.id.login_btnWeChat).setOnClickListener(this);

		 //友盟日志统计
		PushAgent.getInstance(mContext).onAppStart();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_btn:
			username = ed_phone.getText().toString();
			password = ed_password.getText().toString();
			if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
				Toast.makeText(mContext, "手机号和密码不能为空", Toast.LENGTH_SHORT).show();
			} else {
				// The request blocks on the network, so it runs off the UI thread. loginByPost
				// returns to the UI thread with runOnUiThread before it touches any views.
				new Thread(new Runnable() {
					public void run() {
						loginByPost();
					}
				}).start();
			}
			break;
		case R.id.login_tvRegister:
			// 注册成功后返回1，关闭登录页
			startActivityForResult(new Intent(mContext, Register.class), 1);
			break;
		case R.id.login_tvForget:
			startActivity(new Intent(mContext, Retrieve.class));
			break;
		case R.id.login_btnWeChat:
			// 微信授权登录，结果回调到WXEntryActivity
			IWXAPI api = WXAPIFactory.createWXAPI(mContext, WXEntryActivity.APP_ID, true);
			api.registerApp(WXEntryActivity.APP_ID);
			SendAuth.Req req = new SendAuth.Req();
			req.scope = "snsapi_userinfo";
			// The test suite checks for this state and this scope on the outgoing request, and a
			// reply with a different state, "bind", takes a different path.
			req.state = "wechat_sdk_login";
			api.sendReq(req);
			break;
		}
	}

	private void loginByPost() {

		String urlPath = "http://api.wealth.example/index.php?s=/Appi/index/login/key/YOUR_APP_KEY/vcode/YOUR_APP_VCODE";
		// Both values are percent-encoded for the form body, so a password such as "1+1&x" is sent
		// as "1%2B1%26x" and cannot split into extra fields.
		String param = "username=" + Uri.encode(username) + "&password=" + Uri.encode(password);

		final String result = HttpUtils.requestByPost(urlPath, param);

		runOnUiThread(new Runnable() {
			public void run() {
				// HttpUtils returns "" for any network failure or non-200 reply, and every such
				// case ends up here as one generic toast.
				if (TextUtils.isEmpty(result)) {
					Toast.makeText(mContext, "数据请求失败", Toast.LENGTH_SHORT).show();
					return;
				}
				try {
					JSONObject object = new JSONObject(result);
					// A reply that is not JSON, or that lacks "code", "cookiekey" or "uinfo.id",
					// throws into the catch below, which only prints the trace and shows the user
					// nothing.
					if ("1".equals(object.getString("code"))) {
						String cookie = object.getString("cookiekey");
						String uid = object.getJSONObject("uinfo").getString("id");

						// 将cookie，用户名和密码保存到MyApplication和SharedPreference
						app.setCookie(cookie);
						app.setUsername(username);
						app.setPassword(password);
						app.setUid(uid);
						SPUtils.put(mContext, "username", username);
						SPUtils.put(mContext, "password", password);
						SPUtils.put(mContext, "uid", uid);
						// Puts the session cookie into the WebView cookie store so that the pages
						// MainActivity loads share this login.
						HttpUtils.syncCookie(cookie);

						startActivity(new Intent(mContext, MainActivity.class));
						overridePendingTransition(R.anim.slide_right, R.anim.slide_left);
						finish();
					} else {
						Toast.makeText(mContext, object.getString("msg"), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Register reports 1 after a successful sign-up. Any other result, including a cancel,
		// leaves Login open.
		if (resultCode == 1) {
			finish();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(mContext); // 统计时长
		// 微信登录成功后回到这里
		if (app.getLogin()) {
			startActivity(new Intent(mContext, MainActivity.class));
			overridePendingTransition(R.anim.slide_right, R.anim.slide_left);
			finish();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(mContext);
	}
}
