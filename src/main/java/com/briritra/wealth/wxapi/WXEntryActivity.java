/*
 * Completes a WeChat authorization round trip: the SDK hands the returning intent to this
 * activity, and onResp dispatches on the result code. A successful auth response whose state is
 * "wechat_sdk_login" triggers a login/registration request. Any other successful auth response
 * triggers an account-binding request. Either request runs on a background thread, then updates
 * the shared MyApplication state on the UI thread and finishes the activity. Failed or cancelled
 * responses show a toast, set the bind flag and finish.
 */
package com.briritra.wealth.wxapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.briritra.wealth.MyApplication;
import com.briritra.wealth.util.HttpUtils;
import com.briritra.wealth.util.SPUtils;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONObject;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler{
	private final String TAG = "WXEntryActivity123";
	private MyApplication app;
	private String result;
	private Context mContext = this;

	public static final String APP_ID = "YOUR_WECHAT_APP_ID";

	private IWXAPI api;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (MyApplication) getApplication();

		api = WXAPIFactory.createWXAPI(this, APP_ID, true);
		api.registerApp(APP_ID);

		// handleIntent parses the launching intent and calls back onReq or onResp on this handler.
		api.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent keeps getIntent consistent with the response being handled
		// when the activity is reused.
		setIntent(intent);
		api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq baseReq) {
		
	}

	@Override
	public void onResp(BaseResp resp) {
		String result = "";

		// Only ERR_OK leaves result as "ok", so every other code falls through to the
		// toast-and-finish block below.
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_OK: // 成功
			result = "ok";
			// 微信授权登录的回调
			if (resp instanceof SendAuth.Resp) { // 用于分享时不会进入
				final SendAuth.Resp newResp = (SendAuth.Resp) resp;

				final String code = newResp.code;
				String state = newResp.state;

				// Any state other than exactly "wechat_sdk_login", including null, takes the
				// binding branch.
				if ("wechat_sdk_login".equals(state)) {
					// 微信登录/注册
					final String path = "http://server.example:8080/index.php?s=/Appi/index/wxreg/key/YOUR_API_KEY/vcode/YOUR_VCODE/code/" + code;
					new Thread(new Runnable() {
						@Override
						public void run() {
							sendGetData(path);
						}
					}).start();
					
				} else {
					// 绑定微信
					final String path = "http://server.example:8080/index.php?s=/Appi/index/bdwx/key/YOUR_API_KEY/vcode/YOUR_VCODE/code/" + code;
					new Thread(new Runnable() {
						@Override
						public void run() {
							final String cookie = app.getCookie();
							// Binding sends the cookie held by the application, unlike the login
							// request, which sends an empty cookie.
							final String result = HttpUtils.requestByGet(path, cookie);
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (!"".equals(result)) {
										try {
											JSONObject jo = new JSONObject(result);
											String code = jo.getString("code");
											app.setCode(code);
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
									// Runs even when the response is empty or fails to parse, so
									// binding is always flagged before finishing.
									app.setWXBind(true);
									finish();
								}
							});
						}
					}).start();
				}
			} else {
				// Non-auth successes, such as share results, need no server call.
				finish();
			}
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			result = "取消授权";
			break;
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			result = "拒绝授权";
			break;
		default:
			result = "unknown";
			break;
		}
		
		// The local result, not the field, is checked here.
		if (!"ok".equals(result)) {
			Toast.makeText(this, result, Toast.LENGTH_SHORT).show();
			new Thread(new Runnable() {
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							app.setWXBind(true);
							finish();
						}
					});
				}
			}).start();
		}
	}

	private void sendGetData(final String path) {
		// Runs on the worker thread; the response is kept in the field so the UI runnable can read
		// it.
		result = HttpUtils.requestByGet(path, "");
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					if (!"".equals(result)) {
						JSONObject jo = new JSONObject(result);
						String code = jo.getString("code");
						String msg = jo.getString("msg");
						Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
						// Only code "1" records the session (uid, cookie, login flag, WebView
						// cookie sync, persisted uid and weixin). Every branch, including a parse
						// exception, ends with finish().
						if ("1".equals(code)) {
							String uid = jo.getJSONObject("uinfo").getString("id");
							String weixin = jo.getJSONObject("uinfo").getString("weixin");
							String cookie = jo.getString("cookiekey");
							app.setUid(uid);
							app.setCookie(cookie);
							app.setLogin(true);
							HttpUtils.syncCookie(cookie);

							SPUtils.put(mContext, "uid", uid);
							SPUtils.put(mContext, "weixin", weixin);

							finish();
						} else {
							finish();
						}
					} else {
						finish();
					}
				} catch (Exception e) {
					e.printStackTrace();
					finish();
				}
			}
		});
	}
}
