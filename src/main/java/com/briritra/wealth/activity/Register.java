/*
 * Registers a new account by phone number: the user enters a phone number, an image code, an SMS
 * code, the password twice and an optional invite code. onClick validates the input on the UI
 * thread and then starts a worker thread for each network call (sendVerificationCode or
 * registerByPost). Each call POSTs through HttpUtils.requestByPost and returns to the UI thread
 * with runOnUiThread to toast the server's msg. The username, password, vcode and inviteCode
 * fields are written by onClick before the thread starts and are read by that thread. On a "1"
 * code the new session is stored in MyApplication and through SPUtils, the cookie is synced and
 * MainActivity opens.
 */
package com.briritra.wealth.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.briritra.wealth.MyApplication;
import com.briritra.wealth.R;
import com.briritra.wealth.util.CodeUtils;
import com.briritra.wealth.util.HttpUtils;
import com.briritra.wealth.util.SPUtils;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import org.json.JSONObject;

public class Register extends Activity implements View.OnClickListener {
	private Context mContext = this;
	private EditText ed_username, ed_vcode, ed_password, ed_confirmPassword,ed_inviteCode,ed_imageCode;
	private Button btn_code;
	private ImageView iv_showCode;
	/**
	 * Created anew for each accepted SMS request and kept so onDestroy can cancel the countdown.
	 */
	private TimeCount count;

	/**
	 * Filled from the input views in onClick just before a worker thread starts; the request
	 * methods read them from that thread, so a later click overwrites them.
	 */
	private String username, password, vcode,inviteCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		initViews();
		
		 //友盟日志统计
				PushAgent.getInstance(mContext).onAppStart();
	}

	private void initViews() {
		Button back = (Button) findViewById(R.id.register_btnBack);
		btn_code = (Button) findViewById(R.id.register_btnCode);
		Button register = (Button) findViewById(R.id.register_btn);

		ed_username = (EditText) findViewById(R.id.register_edPhone);
		ed_imageCode = (EditText) findViewById(R.id.register_edImageCode);
		ed_vcode = (EditText) findViewById(R.id.register_edConfirmCode);
		ed_password = (EditText) findViewById(R.id.register_edPassword);
		ed_confirmPassword = (EditText) findViewById(R.id.register_edConfirmPassword);
		ed_inviteCode = (EditText) findViewById(R.id.register_edInvite);
		iv_showCode = (ImageView) findViewById(R.id.register_ivShowCode);
		
		// Shows a first image code as soon as the screen opens; onClick compares the user's text
		// with CodeUtils.getInstance().getCode().
		iv_showCode.setImageBitmap(CodeUtils.getInstance().createBitmap());

		back.setOnClickListener(this);
		btn_code.setOnClickListener(this);
		register.setOnClickListener(this);
        iv_showCode.setOnClickListener(this);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.register_btnBack:
			finish();
			break;
		case R.id.register_ivShowCode:
			iv_showCode.setImageBitmap(CodeUtils.getInstance().createBitmap());
			break;
		case R.id.register_btnCode:
			// 获取短信验证码
			username = ed_username.getText().toString();
			String imageCode = ed_imageCode.getText().toString();
			String realCode = CodeUtils.getInstance().getCode();
			// Only the length is checked: any 11-character input passes, e.g. "12345678901", while
			// 10 or 12 characters show the toast and send nothing.
			if (username.length()!=11) {
				Toast.makeText(mContext, "请输入正确的手机号码", Toast.LENGTH_SHORT)
						.show();
			} else {
			  // The comparison ignores case, so "ab12" matches "AB12".
			  if(realCode.equalsIgnoreCase(imageCode)){
				// A 60 s countdown with 1 s ticks; from the first tick onTick makes btn_code
				// unclickable until onFinish restores it.
				count = new TimeCount(60000, 1000);
				count.start();

				// The blocking network call runs on its own thread because Android does not allow
				// network access on the main thread.
				new Thread(new Runnable() {
					public void run() {
						sendVerificationCode();
					}
				}).start();
			  }else {
				Toast.makeText(mContext, "图片验证码输入错误", Toast.LENGTH_SHORT).show();
				// After a mismatch a new image replaces the old one, so the next attempt must use
				// the new code.
				iv_showCode.setImageBitmap(CodeUtils.getInstance().createBitmap());
			  }
			}
			break;
		case R.id.register_btn:
			// 注册
			username = ed_username.getText().toString();
			vcode = ed_vcode.getText().toString();
			password = ed_password.getText().toString();
			String confirmPassword = ed_confirmPassword.getText().toString();
			inviteCode=ed_inviteCode.getText().toString();
			String imageCode1 = ed_imageCode.getText().toString();
			String realCode1 = CodeUtils.getInstance().getCode();

			// The checks run in this order and stop at the first failure, so each tap shows at
			// most one toast; the image is regenerated only when the image-code check is the one
			// that fails.
			if (username.length()!=11) {
				Toast.makeText(mContext, "请输入正确的手机号码", Toast.LENGTH_SHORT)
						.show(); 
			} else if(!realCode1.equalsIgnoreCase(imageCode1)) {
				Toast.makeText(mContext, "您输入的图片验证码不正确", Toast.LENGTH_SHORT)
						.show();
				iv_showCode.setImageBitmap(CodeUtils.getInstance().createBitmap());
			} else if (vcode.length()!=4) {
				Toast.makeText(mContext, "您输入的短信验证码不正确", Toast.LENGTH_SHORT)
						.show();
			} else if(password.length()==0){
				Toast.makeText(mContext, "密码不能为空", Toast.LENGTH_SHORT)
					.show();
			} else if(!password.equals(confirmPassword)){
				Toast.makeText(mContext, "两次输入的密码不一致", Toast.LENGTH_SHORT)
						.show();
			} else {
			    new Thread(new Runnable(){	
					public void run() {
						registerByPost();
					}						
				}).start();
			}

			break;
		}
	}

	private void sendVerificationCode() {
		
		String urlPath = "http://api.wealth.example/index.php?s=/Appi/index/getSmsVcode/key/YOUR_APP_KEY/vcode/YOUR_APP_VCODE";
		String param = "mob="+username;
		
		// A blocking POST on the worker thread; TextUtils.isEmpty treats both null and "" as a
		// failed request.
		final String result = HttpUtils.requestByPost(urlPath, param);
		
		// Toasts have to be shown on the UI thread, which is why the response is handled inside
		// runOnUiThread.
		runOnUiThread(new Runnable() {
			public void run() {
				if (TextUtils.isEmpty(result)) {
					Toast.makeText(mContext, "数据请求失败", Toast.LENGTH_SHORT)
							.show();
				} else {
					try {
						JSONObject object = new JSONObject(result);
						String msg = object.getString("msg");
						Toast.makeText(mContext, msg, Toast.LENGTH_SHORT)
								.show();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	// 注册
	private void registerByPost() {
		
		String urlPath = "http://api.wealth.example/index.php?s=/Appi/index/register/key/YOUR_APP_KEY/vcode/YOUR_APP_VCODE";
		// Each value is URL-encoded so that characters such as & or = in the password do not split
		// the form body; an empty invite code is sent as "puid=".
		String param = "username="+Uri.encode(username)+"&password="
				+Uri.encode(password)+"&vcode="+Uri.encode(vcode)+"&puid="+Uri.encode(inviteCode);
		
		final String result = HttpUtils.requestByPost(urlPath, param);
		
		runOnUiThread(new Runnable() {
			public void run() {
				if (TextUtils.isEmpty(result)) {
					Toast.makeText(mContext, "数据请求失败", Toast.LENGTH_SHORT)
							.show();
				} else {
					try {
						JSONObject object = new JSONObject(result);
						String msg = object.getString("msg");
						// getString also turns a numeric 1 into "1", so the check below passes
						// whether the server sends the code as a number or as a string.
						String code = object.getString("code");
						Toast.makeText(mContext, msg, Toast.LENGTH_SHORT)
						.show();
						
						// 注册成功后，自动登录
						if("1".equals(code)){
							Intent in = new Intent();
							// Result code 1 tells the activity that started this one for a result
							// that registration succeeded; it is delivered when finish() runs
							// below.
							setResult(1, in);
							
							// If cookiekey or uinfo.id is missing, the exception is thrown after
							// setResult, so the saves and navigation are skipped and the error is
							// only logged.
							String cookie = object.getString("cookiekey");
							JSONObject userInfo = object.getJSONObject("uinfo");
							String uid = userInfo.getString("id");
							
							// 将cookie，用户名和密码保存到MyApplication
							MyApplication app = (MyApplication) getApplication();
							app.setCookie(cookie);
							app.setUsername(username);
							app.setPassword(password);
							app.setUid(uid);
							
							// 保存到SharedPreference
							SPUtils.put(mContext, "username",
									username);
							SPUtils.put(mContext, "password",
									password);
							SPUtils.put(mContext, "uid",
									uid);
							// 同步cookie
							HttpUtils.syncCookie(cookie);

							// 注册成功后，跳转到MainActivity
							Intent intent = new Intent(mContext,
									MainActivity.class);
							startActivity(intent);
							overridePendingTransition(R.anim.slide_right, R.anim.slide_left);
							finish();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(mContext); // 统计时长
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(mContext);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// count is null if no SMS code was ever requested; cancelling stops ticks from changing
		// btn_code after the activity is destroyed.
		if (count != null) {
			count.cancel();
		}
	}

	/**
	 * Drives the resend countdown shown on btn_code and locks the button while the countdown runs.
	 */
	class TimeCount extends CountDownTimer {
		private TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}

		@Override
		public void onFinish() { // 计时完毕时触发
			btn_code.setClickable(true);
			btn_code.setText("获取验证码");
		}

		@Override
		public void onTick(long millisUntilFinished) { // 计时过程显示
			btn_code.setClickable(false);
			// Integer division truncates, so with 59500 ms left the label shows 59.
			btn_code.setText("再次获取验证码(" + millisUntilFinished / 1000 + ")");
		}
	}
}
