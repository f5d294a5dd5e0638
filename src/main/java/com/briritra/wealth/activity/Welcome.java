/*
 * Shows the full-screen splash, asks for external-storage write permission on Android 6.0 and
 * later, then picks the next screen after a one-second timer. On the first launch (isShow true) it
 * opens Welcome_ViewPager and clears the flag. On later launches it opens Login when the uid is
 * "0" and otherwise tries automatic login with loginByPost. timeControl is reached from onCreate,
 * or from onRequestPermissionsResult whether or not the permission was granted. A successful login
 * syncs the cookie and opens MainActivity; on any failure HttpUtils.clearUserInfo is called and
 * the activity finishes.
 */
package com.briritra.wealth.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.WindowManager;
import android.widget.Toast;

import com.briritra.wealth.MyApplication;
import com.briritra.wealth.R;
import com.briritra.wealth.util.HttpUtils;
import com.briritra.wealth.util.SPUtils;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class Welcome extends Activity {
	private Context mContext = this;
	private boolean isShow;
	private MyApplication app;

	/**
	 * Matched in doNext so that only this permission request continues to timeControl.
	 */
	private final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE = 123;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 全屏设置，隐藏窗口所有装饰
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_welcome);
		// Defaults to true when nothing is stored, so a fresh install shows the guide pages.
		isShow = (Boolean) SPUtils.get(mContext, "isShow", true);
		app = (MyApplication) getApplication();
		
		 //友盟日志统计
				PushAgent.getInstance(mContext).onAppStart();
		 
		 //Android6.0处理动态权限
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			int writeAES = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (writeAES != PackageManager.PERMISSION_GRANTED) {
				// Both branches make the same request; when a rationale should be shown, a toast
				// is added first.
				if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {					
			    	
			    	Toast.makeText(this, "请允许该权限", Toast.LENGTH_SHORT).show();
			    	
			    	ActivityCompat.requestPermissions(this,
							new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
							REQUEST_CODE_WRITE_EXTERNAL_STORAGE);
				} else {
					ActivityCompat.requestPermissions(this,
							new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
							REQUEST_CODE_WRITE_EXTERNAL_STORAGE);
				}
			} else {
				// The permission is already granted, or the device is below 6.0 in the outer else,
				// so the timer starts straight away.
				timeControl();
			}
		} else {
			timeControl();
		}
	}
	
	private void timeControl() {
		final Timer timer = new Timer();
		TimerTask timerTask = new TimerTask() {

			@Override
			public void run() {
				// The task runs on the Timer's own thread; cancel() ends that thread after this
				// single run.
				timer.cancel(); // 只执行一次，结束计时线程
				Intent intent = new Intent();
				
				// 第一次进入应用，显示引导页
				if (isShow) {
					SPUtils.put(mContext, "isShow", false);
					
					intent.setClass(mContext, Welcome_ViewPager.class);
					startActivity(intent);
					overridePendingTransition(R.anim.slide_right, R.anim.slide_left);
					finish();
				} else {
					// 第二次进入应用,判断uid,如果登陆过,进行自动登录
					String uid = app.getUid();

					// A uid of "0" is treated as never logged in.
					if (uid.equals("0")) {
						// 没有登陆过，跳转到登陆界面
						intent.setClass(mContext, Login.class);
						startActivity(intent);
						overridePendingTransition(R.anim.slide_right, R.anim.slide_left);
						finish();
					} else {
						// 已经登陆过,自动登录
						loginByPost();
					}
				}
			}
			
		};
		// Runs the task once, 1000 ms after scheduling.
		timer.schedule(timerTask, 1000);
	}
	
	/**
	 * Called from the Timer's background thread, so the blocking POST stays off the UI thread; the
	 * result is handled on the UI thread.
	 */
	private void loginByPost() {
		
		String urlPath = "http://api.wealth.example/index.php?s=/Appi/index/login/key/YOUR_APP_KEY/vcode/YOUR_APP_VCODE";
		
		String weixin = String.valueOf(SPUtils.get(mContext, "weixin", ""));
		String param = "";
		// A non-empty stored password selects phone login; otherwise the stored weixin value and
		// the uid are sent as username and password.
		if(!"".equals(app.getPassword())){
			 // 用手机号登录
			 param = "username="+Uri.encode(app.getUsername())
							+"&password="+Uri.encode(app.getPassword());
		} else {
			// 用微信登录
			 param = "username="+weixin
						+"&password="+app.getUid();
			
		}

		final String result = HttpUtils.requestByPost(urlPath, param);
		
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					// Every failure branch, including the catch below, clears stored user info and
					// finishes without opening another screen.
					if("".equals(result)){
						HttpUtils.clearUserInfo(Welcome.this, mContext);
						finish();
					}else{
						JSONObject object = new JSONObject(result);
						String code = object.getString("code");
						
						if ("1".equals(code)) {
							// The cookie is read before anything is saved, so a missing cookiekey
							// goes to the catch and counts as a failed login.
							String cookie = object.getString("cookiekey");
							
							// 登陆成功
							HttpUtils.syncCookie(cookie);
							app.setCookie(cookie);
							
							Intent intent = new Intent(mContext,
									MainActivity.class);
							startActivity(intent);
							overridePendingTransition(R.anim.slide_right, R.anim.slide_left);
							finish();
						} else {
							// 登陆失败
							HttpUtils.clearUserInfo(Welcome.this, mContext);
							finish();
						}	
					}
				} catch (Exception e) {
					e.printStackTrace();
					// 返回数据无法解析，按登录失败处理
					HttpUtils.clearUserInfo(Welcome.this, mContext);
					finish();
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
	
	public void onRequestPermissionsResult(int requestCode,
            @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        doNext(requestCode, grantResults);
    }

    /**
     * Granted and denied results both continue to timeControl, so the app proceeds without the
     * permission; an empty grantResults (a cancelled request) is handled as denied.
     */
    private void doNext(int requestCode, int[] grantResults) {
        if (requestCode == REQUEST_CODE_WRITE_EXTERNAL_STORAGE) {
            // 请求被取消时grantResults为空
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                timeControl();
            } else {
                // Permission Denied
				timeControl();
            }
        }
    }
}
