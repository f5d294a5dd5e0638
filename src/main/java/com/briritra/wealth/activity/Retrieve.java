/*
 * Resets the password for a phone number: the user enters the phone number, an image code and a
 * 4-character SMS code. onClick validates the input on the UI thread and then runs
 * sendVerificationCode or retrievePassword on a new thread. Each call POSTs through
 * HttpUtils.requestByPost and returns to the UI thread with runOnUiThread to toast the server's
 * msg. The userName and vcode fields are set in onClick and read by the worker thread. A "1" code
 * from the reset request closes the screen; no new password is entered here.
 */
package com.briritra.wealth.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.briritra.wealth.R;
import com.briritra.wealth.util.CodeUtils;
import com.briritra.wealth.util.HttpUtils;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import org.json.JSONObject;

public class Retrieve extends Activity implements View.OnClickListener {
	private Context mContext = this;
    private EditText ed_phone,ed_code,ed_imageCode;
    private Button btn_code;
    private ImageView iv_showCode;
    /**
     * Created for each accepted SMS request and kept so onDestroy can cancel it.
     */
    private TimeCount count;
    
    /**
     * Written by onClick right before a worker thread starts and read by that thread, so their
     * values are the ones present at the click.
     */
    private String userName,vcode;
    
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_retrieve);
		initViews();
		
		 //友盟日志统计
		PushAgent.getInstance(mContext).onAppStart();
	}
	
	private void initViews() {
        Button back = (Button) findViewById(R.id.retrieve_btnBack);
		btn_code = (Button) findViewById(R.id.retrieve_btnCode);
        Button retrieve = (Button) findViewById(R.id.retrieve_btn);
        
        ed_phone = (EditText) findViewById(R.id.retrieve_edPhone);
        ed_imageCode = (EditText) findViewById(R.id.retrieve_edImageCode);
        ed_code = (EditText) findViewById(R.id.retrieve_edConfirmCode);
        iv_showCode = (ImageView) findViewById(R.id.retrieve_ivShowCode);
        
        // Shows a first image code; onClick compares the typed text with
        // CodeUtils.getInstance().getCode() without regard to case.
        iv_showCode.setImageBitmap(CodeUtils.getInstance().createBitmap());

        back.setOnClickListener(this);
		btn_code.setOnClickListener(this);
		retrieve.setOnClickListener(this);
        iv_showCode.setOnClickListener(this);
	}
	
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.retrieve_btnBack:
			this.finish();
			break;
		case R.id.retrieve_ivShowCode:
			iv_showCode.setImageBitmap(CodeUtils.getInstance().createBitmap());
			break;
		case R.id.retrieve_btnCode:
			// 获取验证码
			userName = ed_phone.getText().toString();
			String imageCode = ed_imageCode.getText().toString();
			String realCode = CodeUtils.getInstance().getCode();
			
			// Only the length is validated: any 11 characters pass, whatever they are.
			if(userName.length()!=11){
				Toast.makeText(mContext, "请输入正确的手机号码",Toast.LENGTH_SHORT).show();
			} else {
			  if(realCode.equalsIgnoreCase(imageCode)){
				// A 60 s countdown with 1 s ticks; onTick keeps btn_code unclickable until
				// onFinish re-enables it.
				count = new TimeCount(60000, 1000);
				count.start();
				
				new Thread(new Runnable() {
					public void run() {
						sendVerificationCode();
					}
				}).start();
			   } else {
					Toast.makeText(mContext, "图片验证码输入错误", Toast.LENGTH_SHORT).show();
					// After a mismatch a new image replaces the old one, so a retry must use the
					// new code.
					iv_showCode.setImageBitmap(CodeUtils.getInstance().createBitmap());
			   }
			}
			break;
		case R.id.retrieve_btn:
			userName = ed_phone.getText().toString();
			vcode = ed_code.getText().toString();
			String imageCode1 = ed_imageCode.getText().toString();
			String realCode1 = CodeUtils.getInstance().getCode();
			
			 // The checks run in this order (phone length, image code, then SMS code length), and
			 // only the first failure is reported.
			 if(userName.length()!=11){
					Toast.makeText(mContext, "请输入正确的手机号码",Toast.LENGTH_SHORT).show();
				} else {
				  if(realCode1.equalsIgnoreCase(imageCode1)){
					  // The SMS code must be exactly 4 characters; whether it is correct is left
					  // to the server.
					  if(vcode.length()!=4){
							Toast.makeText(mContext, "请您输入正确的手机验证码格式",Toast.LENGTH_SHORT).show();
						} else {
							// The blocking reset request runs off the UI thread.
							new Thread(new Runnable() {
								public void run() {
									retrievePassword();
								}
							}).start();
						}
				   } else {
						Toast.makeText(mContext, "图片验证码输入错误", Toast.LENGTH_SHORT).show();
						iv_showCode.setImageBitmap(CodeUtils.getInstance().createBitmap());
				   }
				}
			
			break;
		}
	}
	
	/**
	 * Shows the seconds left on btn_code, e.g. "(59)" with 59500 ms remaining because the division
	 * truncates.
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
			btn_code.setText("再次获取验证码(" + millisUntilFinished / 1000 + ")");
		}
	}
	
	private void sendVerificationCode() {
		
		String path = "http://api.wealth.example:8080/index.php?s=/Appi/index/getSmsVcode1/key/YOUR_APP_KEY/vcode/YOUR_APP_VCODE";
		String param = "mob="+userName;
		
		// Blocking call on the worker thread; a null or empty result is reported as a failed
		// request.
		final String result = HttpUtils.requestByPost(path, param);
		
		// Toasts are posted back to the UI thread.
		runOnUiThread(new Runnable() {
			public void run() {
				if(TextUtils.isEmpty(result)){
					Toast.makeText(mContext, "数据请求失败",Toast.LENGTH_SHORT).show();
				} else {
					try {
						JSONObject object = new JSONObject(result);
						String msg = object.getString("msg");
						Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();	
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}
	
	private void retrievePassword() {
		
		String path = "http://api.wealth.example/index.php?s=/Appi/index/resetPassword/key/YOUR_APP_KEY/vcode/YOUR_APP_VCODE";
		// The phone number and SMS code are sent as tel and vcode; only these two values go to the
		// reset request.
		String param = "tel="+userName+"&vcode="+vcode;
		
		final String result = HttpUtils.requestByPost(path, param);
		
		runOnUiThread(new Runnable() {
			public void run() {
				if(TextUtils.isEmpty(result)){
					Toast.makeText(mContext, "数据请求失败",Toast.LENGTH_SHORT).show();
				} else {
					try {
						JSONObject object = new JSONObject(result);
						String msg = object.getString("msg");
						// getString also accepts a numeric code and converts it, so 1 and "1" both
						// equal "1".
						String code = object.getString("code");
						Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();	
						// Any other code keeps the screen open, with the server's msg already
						// shown.
						if("1".equals(code)){
							finish();
						}
					} catch (Exception e) {
						e.printStackTrace();
						// Unlike sendVerificationCode, a parse failure here also shows the failure
						// toast.
						Toast.makeText(mContext, "数据请求失败",Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(mContext);		//友盟时长统计
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(mContext);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// count is null if no SMS code was requested; cancelling stops ticks from reaching
		// btn_code after the activity is destroyed.
		if (count != null) {
			count.cancel();
		}
	}
}
