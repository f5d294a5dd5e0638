/*
 * Shows a chat room's list of red packets, lets the user check and open one in a full-screen
 * popup, and counts down to the next wave. Each network call runs on a new thread that stores the
 * raw reply in listResult, redResult or redNumberResult, then sends mHandler a message whose what
 * code (1, 2 or 3) tells the main thread which field to parse. sendRequest leads to parseData and
 * then redCountDown. A title tap builds the popup with showPopWindow before its status request
 * starts, and tapping the envelope starts the open request and the flip together.
 */
package com.briritra.wealth.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.briritra.wealth.MyApplication;
import com.briritra.wealth.R;
import com.briritra.wealth.entity.RedJson;
import com.briritra.wealth.entity.ViewHolderOfAdapter;
import com.briritra.wealth.util.HttpUtils;
import com.briritra.wealth.widget.Rotate3dAnimation;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class RedPacket extends Activity implements OnClickListener{
	private final String TAG="RedPacket123";
	private ListView listView;
	private Button btnBack,btnRefresh;
	private String roomId;
	private TextView tvTitle,tvTime;
	private List<Map<String,String>> dataList;
	private String cookie;
	/**
	 * Seconds until the next wave of packets. parseData sets it from the "t" of an entry with an
	 * empty title, and redCountDown decrements it once a second.
	 */
	private long recLen=0;
	private Context mContext=RedPacket.this;
	private String redResult,redNumberResult,listResult;                          //抢红包的结果字符串   开红包的结果字符串    列表内容字符串
	private PopupWindow popupWindow;
	private ImageView ivOpen,ivAd;   //抢红包动画图片
	private TextView tvRedNumber;    //红包钱数
	private Rotate3dAnimation animation;
	/**
	 * bitmap is the decoded button drawable, used only for its width as the rotation centre; both
	 * bitmaps are recycled in onDestroy.
	 */
	private Bitmap bitmap=null,bitmapAd=null;
	private Timer timer=null;      //定时器(红包到来倒计时)
	/**
	 * Read from each parsed list reply before the status check, so they are set before any title
	 * row exists to open the popup that reads them.
	 */
	private String adImgUrl,adUrl;

	/**
	 * Built on the main thread, so every case runs there and may touch views. Code 1 follows
	 * sendRequest, 2 follows a title tap and 3 follows the envelope tap; an empty reply shows the
	 * failure toast and returns false.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
			    parseData();
			    redCountDown();
				break;
			case 2:
				if("".equals(redResult)){
					Toast.makeText(mContext, "请求数据失败", Toast.LENGTH_SHORT).show();
					return false;
				}
				try{
					JSONObject resObj1=new JSONObject(redResult);
					String s=resObj1.getString("s");
					String v=resObj1.getString("v");
					// An s of "1" means the packet can still be opened, so the envelope is shown;
					// any other s means it was already opened, and v carries the amount instead.
					if("1".equals(s)){
						ivOpen.setVisibility(View.VISIBLE);
					}else{
						ivOpen.setVisibility(View.GONE);    //已开过红包
						tvRedNumber.setText(v);             //显示钱数
					}
				}catch(Exception e){
					e.printStackTrace();
				}
				break;
			case 3:
				if("".equals(redNumberResult)){
					Toast.makeText(mContext, "请求数据失败", Toast.LENGTH_SHORT).show();
					return false;
				}
				try{
					JSONObject jsonObj=new JSONObject(redNumberResult);
					String s=jsonObj.getString("s");
					// On success v is the amount. If the 600 ms flip has already ended, the amount
					// shows at once; otherwise the listener shows it when the flip ends, so the
					// number never appears over a still-turning envelope.
					if("1".equals(s)){
						final String red=jsonObj.getString("v");
						if(animation.hasEnded()){    //动画已结束，直接显示钱数
							ivOpen.clearAnimation();
							ivOpen.setVisibility(View.GONE);
							tvRedNumber.setText(red);
						}
						animation.setAnimationListener(new AnimationListener(){
							public void onAnimationStart(Animation animation) {
								tvRedNumber.setText("");
							}
							public void onAnimationEnd(Animation animation) {
								ivOpen.clearAnimation();
								ivOpen.setVisibility(View.GONE);
								tvRedNumber.setText(red);
							}
							public void onAnimationRepeat(Animation animation) {
							}
						});
					}
				}catch(Exception e){
					e.printStackTrace();
				}
				break;
			default:
				break;
			}
			return true;
		}
	});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_redpacket);
		
		initViews();

		PushAgent.getInstance(mContext).onAppStart();          //友盟直接推送
	}
	/**
	 * Reads the room title and id from the launching intent's "title" and "id" extras and the
	 * cookie from the application object; roomId and cookie must be set before sendRequest, whose
	 * thread reads them.
	 */
	private void initViews(){
		btnBack=(Button)findViewById(R.id.redPacket_btnBack);
		tvTitle=(TextView)findViewById(R.id.redPacket_tvTitle);
		tvTime=(TextView)findViewById(R.id.redPacket_tvTime);
		listView=(ListView)findViewById(R.id.redPacket_lv);
		btnRefresh=(Button)findViewById(R.id.redPacket_btnRefresh);
		
		String title=getIntent().getStringExtra("title");
		tvTitle.setText(title);
		roomId=getIntent().getStringExtra("id");
		
		MyApplication app=(MyApplication)RedPacket.this.getApplication();
		cookie=app.getCookie();
		// Created once and refilled in place by parseData; the adapter holds this same list.
		dataList = new ArrayList<>();
		sendRequest();
		
		btnBack.setOnClickListener(this);
		btnRefresh.setOnClickListener(this);
	}
	/**
	 * Clearing the adapter empties the screen while loading. The reply lands in listResult, and
	 * message 1 makes the handler parse it and start the countdown.
	 */
	private void sendRequest(){
		listView.setAdapter(null);
		new Thread(new Runnable(){
			public void run(){
				String path ="http://redpacket.example:8080/appapi/red_chat.php?gid="+roomId;
				listResult= HttpUtils.requestByGet(path, cookie);
				Message message = new Message();        
				message.what = 1;
				mHandler.sendMessage(message);
			}
		}).start();
	}
	/**
	 * Entries with a non-empty title become rows; an entry with an empty title carries no packet,
	 * and its "t" becomes recLen. A missing key or a non-numeric time throws, and the catch shows
	 * the failure toast.
	 */
	public void parseData(){
		try{
			if("".equals(listResult)){
				Toast.makeText(mContext, "请求数据失败", Toast.LENGTH_SHORT).show();
			}else{
				JSONObject jsonObj=new JSONObject(listResult);
				String s=jsonObj.getString("s");
				adImgUrl=jsonObj.getString("img");
				adUrl=jsonObj.getString("url");
				if("1".equals(s)){
					dataList.clear();
					JSONArray jsonArr = jsonObj.getJSONArray("v");
					// One RedJson is reused for every entry, but each row copies its fields into a
					// fresh map, so later entries cannot change earlier rows.
					RedJson redJson = new RedJson();
					int n=jsonArr.length();
					for (int i=0;i<n;i++){
						JSONObject temp=jsonArr.getJSONObject(i);
						redJson.time=temp.getString("t");
						redJson.info=temp.getString("d");
						redJson.title=temp.getString("n");
						redJson.id=temp.getString("id");
						redJson.fastName=temp.getString("cn1");
						redJson.fastMoney=temp.getString("cm1");
						redJson.bestName=temp.getString("cn2");
						redJson.bestMoney=temp.getString("cm2");
						redJson.luckyName=temp.getString("cn3");
						redJson.luckyMoney=temp.getString("cm3");

						if(!("".equals(redJson.title))){
							Map<String, String> map = new HashMap<>();
							map.put("t", redJson.time);
							// Row text is finished here: the title gains a second line and the
							// info gains a fixed prefix, so the adapter shows the stored strings
							// as they are.
							map.put("n", redJson.title + "\n快来领取");
							map.put("d", "掌聚财红包 - " + redJson.info);
							map.put("id", redJson.id);
							map.put("cn1", redJson.fastName);
							map.put("cm1", redJson.fastMoney);
							map.put("cn2", redJson.bestName);
							map.put("cm2", redJson.bestMoney);
							map.put("cn3", redJson.luckyName);
							map.put("cm3", redJson.luckyMoney);
							dataList.add(map);
						}else{
							// For example, a "t" of "3725" gives recLen 3725; after one second the
							// countdown decrements it to 3724 and shows 1 h 2 min 4 s.
							recLen=Long.parseLong(redJson.time);
						}
					}
					RedPacketAdapter adapter=new RedPacketAdapter(mContext,dataList);
					listView.setAdapter(adapter);
					listView.setSelection(adapter.getCount());
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			Toast.makeText(mContext, "请求数据失败", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Binds each map in the shared dataList to a redpacket_item row, caching the row's views in a
	 * ViewHolderOfAdapter kept in the row's tag.
	 */
	public class RedPacketAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private List<Map<String,String>> mList;
		private Context mContext;
		/**
		 * One scratch object shared by every getView call and click listener; each use reloads its
		 * fields from mList first.
		 */
		private RedJson p;
		
		private RedPacketAdapter(Context context,List<Map<String,String>> mapList) {
			this.mInflater = LayoutInflater.from(context);
			p=new RedJson();
			mList=mapList;
			mContext=context;
		}
       
		public int getCount() {
			return mList.size();
		}

		public Object getItem(int position) {
			return mList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reloads the scratch object from this row's map and fills the three texts. Each of the
		 * fastest, best-luck and lucky-star lines shows only when both its name and amount are
		 * non-empty, and the view-more link follows the fastest line.
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolderOfAdapter viewHolder;

			if (convertView==null) {
				convertView = mInflater.inflate(R.layout.redpacket_item, parent, false);
				viewHolder=new ViewHolderOfAdapter();
				viewHolder.tvTime = (TextView)convertView.findViewById(R.id.redPacketItem_tvTime);
				viewHolder.imageView = (ImageView)convertView.findViewById(R.id.redDetailItem_img);
				viewHolder.tvTitle = (TextView)convertView.findViewById(R.id.redPacketItem_info);
				viewHolder.tvInfo = (TextView)convertView.findViewById(R.id.redPacketItem_info2);
				viewHolder.tvFast = (TextView)convertView.findViewById(R.id.redPacketItem_tv1);
				viewHolder.tvBest = (TextView)convertView.findViewById(R.id.redPacketItem_tv2);
				viewHolder.tvLucky = (TextView)convertView.findViewById(R.id.redPacketItem_tv3);
				viewHolder.tvLookMore = (TextView)convertView.findViewById(R.id.redPacketItem_tvLook);
				convertView.setTag(viewHolder);
			}else{
				viewHolder=(ViewHolderOfAdapter)convertView.getTag();
			}
            p.time=mList.get(position).get("t");
            p.title=mList.get(position).get("n");
            p.info=mList.get(position).get("d");
            p.id=mList.get(position).get("id");
            p.fastName=mList.get(position).get("cn1");
            p.fastMoney=mList.get(position).get("cm1");
            p.bestName=mList.get(position).get("cn2");
            p.bestMoney=mList.get(position).get("cm2");
            p.luckyName=mList.get(position).get("cn3");
            p.luckyMoney=mList.get(position).get("cm3");

			viewHolder.tvTime.setText(p.time);
			viewHolder.tvTitle.setText(p.title);   
			viewHolder.tvInfo.setText(p.info);
			
			if(TextUtils.isEmpty(p.fastName)||TextUtils.isEmpty(p.fastMoney)){
				viewHolder.tvFast.setVisibility(View.GONE);
				viewHolder.tvLookMore.setVisibility(View.GONE);
			}else{
				viewHolder.tvFast.setVisibility(View.VISIBLE);
				viewHolder.tvLookMore.setVisibility(View.VISIBLE);
				// The name is blue and the amount red, each span covering its whole string;
				// appending the builders to the fixed text keeps their colours.
				SpannableStringBuilder builder1=new SpannableStringBuilder(p.fastName);
				SpannableStringBuilder builder2=new SpannableStringBuilder(p.fastMoney);
				builder1.setSpan(new ForegroundColorSpan(Color.BLUE), 0,
						p.fastName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				builder2.setSpan(new ForegroundColorSpan(Color.RED), 0,
						p.fastMoney.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				viewHolder.tvFast.setText("手最快\b");
				viewHolder.tvFast.append(builder1);
				viewHolder.tvFast.append("\b领取了红包\b");
				viewHolder.tvFast.append(builder2);
				
			}
			if(TextUtils.isEmpty(p.bestName)||TextUtils.isEmpty(p.bestMoney)){
				viewHolder.tvBest.setVisibility(View.GONE);
			}else{
				viewHolder.tvBest.setVisibility(View.VISIBLE);
				SpannableStringBuilder builder1=new SpannableStringBuilder(p.bestName);
				SpannableStringBuilder builder2=new SpannableStringBuilder(p.bestMoney);
				builder1.setSpan(new ForegroundColorSpan(Color.BLUE), 0,
						p.bestName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				builder2.setSpan(new ForegroundColorSpan(Color.RED), 0,
						p.bestMoney.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				viewHolder.tvBest.setText("手气最佳\b");
				viewHolder.tvBest.append(builder1);
				viewHolder.tvBest.append("\b领取了红包\b");
				viewHolder.tvBest.append(builder2);
			}
			if(TextUtils.isEmpty(p.luckyName)||TextUtils.isEmpty(p.luckyMoney)){
				viewHolder.tvLucky.setVisibility(View.GONE);
			}else{
				viewHolder.tvLucky.setVisibility(View.VISIBLE);
				SpannableStringBuilder builder1=new SpannableStringBuilder(p.luckyName);
				SpannableStringBuilder builder2=new SpannableStringBuilder(p.luckyMoney);
				builder1.setSpan(new ForegroundColorSpan(Color.BLUE), 0,
						p.luckyName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				builder2.setSpan(new ForegroundColorSpan(Color.RED), 0,
						p.luckyMoney.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				viewHolder.tvLucky.setText("幸运星\b");
				viewHolder.tvLucky.append(builder1);
				viewHolder.tvLucky.append("\b领取了红包\b");
				viewHolder.tvLucky.append(builder2);
			}
			
			// Opens the popup for this row's packet, then asks the server on a new thread whether
			// it is still unopened; message 2 then sets the envelope or the amount.
			viewHolder.tvTitle.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					p.id=mList.get(position).get("id");
					// Copied to a final local so the thread keeps this row's id even if another
					// row reloads the shared object meanwhile.
					final String rid=p.id;
					showPopWindow(p.id);
					popupWindow.showAtLocation(v, Gravity.CENTER, 0, 0);
					
					new Thread(){
						public void run(){
							String path="http://redpacket.example:8080/appapi/red_chatget.php?rid="+rid;
							redResult= HttpUtils.requestByGet(path, cookie);
							Message msg=new Message();
							msg.what=2;
							mHandler.sendMessage(msg);
						}
					}.start();
				}
			});
			// Opens RedDetail with this row's id in the "id" extra.
			viewHolder.tvLookMore.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					p.id=mList.get(position).get("id");
					Intent intent=new Intent(mContext,RedDetail.class);
					intent.putExtra("id", p.id);
					mContext.startActivity(intent);
				}			
			});
			return convertView;
		}
	}
	
	@SuppressLint("InflateParams")
	private void showPopWindow(final String id){
		View view = getLayoutInflater().inflate(R.layout.redpacket_popwindow, null);
		popupWindow = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		popupWindow.setFocusable(true);
		// Translucent black dims the screen behind the popup.
		ColorDrawable dw = new ColorDrawable(0x55000000);
		popupWindow.setBackgroundDrawable(dw);    // 很重要的，缺少背景无法响应返回键
		popupWindow.setAnimationStyle(R.style.myPopwindowStyle);    // 加入动画效果
		ivOpen=(ImageView)view.findViewById(R.id.redPacketPop_ivOpen);
		ImageButton ib_delete=(ImageButton)view.findViewById(R.id.redPacketPop_ivDelete);
		tvRedNumber=(TextView)view.findViewById(R.id.redPacketPop_tvNumber);
		ivAd=(ImageView)view.findViewById(R.id.redPacketPop_ivAd);

		// The advert loads on a new thread, and ivAd.post sets the bitmap on the main thread,
		// where views may be touched.
		if(!(adImgUrl.equals(""))){
			ivAd.setVisibility(View.VISIBLE);
			new Thread(new Runnable(){   
				public void run(){
					bitmapAd=HttpUtils.getPicture(adImgUrl);
					ivAd.post(new Runnable(){
						public void run(){
							ivAd.setImageBitmap(bitmapAd);
						}
					});
				}
			}).start();
		}
		
		// Decoded only to measure the button; half its width is the rotation centre.
		bitmap=BitmapFactory.decodeResource(getResources(), R.drawable.red_btn);
		float centerX = bitmap.getWidth()/2f;

		animation = new Rotate3dAnimation(1, 0, 270f, centerX, 0f);

		// Starts the open request and the flip at once; message 3 shows the amount after both the
		// reply and the flip are done, whichever finishes last.
		ivOpen.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				new Thread(){
					public void run(){
						String path="http://redpacket.example:8080/appapi/red_chatget.php?act=1&rid="+id;
						redNumberResult= HttpUtils.requestByGet(path, cookie);
						Message msg=new Message();
						msg.what=3;
						mHandler.sendMessage(msg);
					}
				}.start();
				
				// Keeps the flipped pose until the handler clears the animation.
				animation.setFillAfter(true);
				animation.setDuration(600);
				ivOpen.startAnimation(animation);
			}
		});
		ivAd.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				// An empty adUrl means the advert has no link, so the tap does nothing.
				if(!(adUrl.equals(""))){
					Intent intent=new Intent(mContext,JumpActivity.class);
					intent.putExtra("url",adUrl);
					startActivity(intent);
					overridePendingTransition(R.anim.slide_right, R.anim.slide_left);
				}
			}
		});
		ib_delete.setOnClickListener(new OnClickListener() {          //PopupWindow中关闭按钮的点击事件
			public void onClick(View v) {
				// Nulling the field marks the popup closed; the next title tap builds a new one in
				// any case.
				if (popupWindow!=null && popupWindow.isShowing()) {
					popupWindow.dismiss();
					popupWindow=null;
				}
			}
		});
	}

	/**
	 * Back closes the activity. Refresh stops a running countdown and hides its label, reloads the
	 * list, and blocks the button for three seconds.
	 */
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.redPacket_btnBack:
			finish();
			break;
		case R.id.redPacket_btnRefresh:
			if(timer!=null){
				timer.cancel();
				tvTime.setVisibility(View.GONE);
			}
			sendRequest();
			// A local CountDownTimer, separate from the timer field that holds the wave countdown;
			// onTick fires each second and onFinish after 3000 ms restores the button.
			CountDownTimer timer=new CountDownTimer(3000, 1000){
				public void onTick(long millisUntilFinished) {
					btnRefresh.setClickable(false);
					btnRefresh.setText("请稍等");
				}
				public void onFinish() {
					btnRefresh.setText("刷新");
					btnRefresh.setClickable(true);
				}
			};
			timer.start();
			break;
		}
	}
	/**
	 * Runs only when parseData left recLen positive. A daemon Timer ticks every second after a
	 * one-second delay; each tick moves to the main thread, decrements recLen and splits it into
	 * hours, minutes and seconds. At zero it cancels the timer, hides the label and reloads the
	 * list, which can start the next countdown.
	 */
	private void redCountDown(){
		if(recLen>0){
			tvTime.setVisibility(View.VISIBLE);
			TimerTask task = new TimerTask() {  
				public void run() {  
					runOnUiThread(new Runnable(){  
						public void run(){   
							recLen--;
							long hour=recLen/3600;
							long min=(recLen-hour*3600)/60;
							long sec=recLen-hour*3600-min*60;
							tvTime.setText("下一波红包来袭倒计时:"+hour+"时"+min+"分"+sec+"秒");
							if(recLen<1){
								RedPacket.this.timer.cancel();
								tvTime.setVisibility(View.GONE);
								sendRequest();                
							}
						}  
					});  
				}
			};  
	        // A daemon timer thread does not keep the process alive by itself.
	        timer = new Timer(true);
	        timer.schedule(task, 1000, 1000);     //	1000毫秒之后开始执行  
		}
	}
	
	@Override
	public void onResume(){
		super.onResume();
		MobclickAgent.onResume(mContext);
	}
	@Override
	public void onPause(){
		super.onPause();
		MobclickAgent.onPause(mContext);        //友盟统计
	}

	@Override
	public void onDestroy(){
		// Recycles both bitmaps and stops the countdown so no tick reaches the views after the
		// activity is destroyed.
		if(bitmap!=null&&!(bitmap.isRecycled())){
			bitmap.recycle();
		}
		if(bitmapAd!=null&&!(bitmapAd.isRecycled())){
			bitmapAd.recycle();
		}
		if(timer!=null){
			timer.cancel();
		}
		dataList.clear();
		super.onDestroy();
	}
}
