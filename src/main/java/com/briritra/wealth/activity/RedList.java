/*
 * Lists red-packet groups and lets a logged-in user join one. MyTask fetches the groups. Its
 * onPostExecute fills three parallel lists (picture, ids, titles) in row order, binds titles and
 * descriptions through MyAdapter, and loads an optional bottom ad image. A row tap starts enterRed
 * on a new thread, which calls the join endpoint with the session cookie. On success it opens
 * RedPacket with the group's title and id; on failure it shows the server's message. onClick
 * handles the back button and the ad image, which opens JumpActivity with adUrl.
 */
package com.briritra.wealth.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.briritra.wealth.MyApplication;
import com.briritra.wealth.R;
import com.briritra.wealth.util.HttpUtils;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 红包分组界面
 *
 */
public class RedList extends Activity implements View.OnClickListener {

	private final String TAG = "RedList123";
	private Context mContext = this;
	/**
	 * picture, ids and titles are indexed by list position and must stay aligned; the list has no
	 * header, so the tapped position indexes them directly.
	 */
	private List<String> picture;
	private List<String> ids;
	private List<String> titles;//分组名
	private ListView listView;
	/**
	 * Set from the group response in onPostExecute; the ad click passes it to JumpActivity.
	 */
	private String adUrl;
	private MyApplication app;
	private ImageView ivBottom;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_redlist);
		
		app = (MyApplication) getApplication();
		initViews();

		PushAgent.getInstance(mContext).onAppStart();
	}
	
	private void initViews() {
		Button back = (Button) findViewById(R.id.redList_btnBack);//返回键
		listView = (ListView) findViewById(R.id.redList_lv);//列表数据
		ivBottom = (ImageView) findViewById(R.id.redList_ivBottom);//底部广告图

		picture = new ArrayList<String>();
		ids = new ArrayList<String>();
		titles = new ArrayList<String>();
		
		// Fetched without a cookie; the join request in enterRed does send one.
		String path = "http://redpacket.example/appapi/red_group.php";//URL
		
		new MyTask().execute(path);//异步任务
		
		/** 返回按钮单击处理  */
		back.setOnClickListener(this);
		/** 底部广告 */
		ivBottom.setOnClickListener(this);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				// Taps do nothing while the stored uid is empty.
				if (!"".equals(app.getUid())) {
					new Thread(new Runnable() {
						public void run() {
							enterRed(position);
						}
					}).start();
				}
			}
		});
	}
	
	/** 
	 * 	加入某个分组
	 * @param position 分组位置 
	 */
	private void enterRed(final int position) {
		String path = "http://redpacket.example:8080/appapi/red_enter.php?gid="+ids.get(position);
		String cookie = app.getCookie();
		final String result = HttpUtils.requestByGet(path, cookie);
		runOnUiThread(new Runnable() {//更新UI界面
			public void run() {
				if("".equals(result)){
					Toast.makeText(mContext, "请求数据失败", Toast.LENGTH_SHORT).show();
				}else{
					try {
						JSONObject jsonObject = new JSONObject(result);
						String s = jsonObject.getString("s");
						String v = jsonObject.getString("v");
						// On "1" the join succeeded; any other status shows the server's "v" text
						// as a toast.
						if("1".equals(s)){
							Intent intent = new Intent(mContext, RedPacket.class);
							intent.putExtra("title", titles.get(position));//分组标题
							intent.putExtra("id", ids.get(position));//分组ID
							startActivity(intent);
							overridePendingTransition(R.anim.slide_right,R.anim.slide_left);
						}else{
							Toast.makeText(mContext, v, Toast.LENGTH_SHORT).show();
						}
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(mContext, "请求数据失败", Toast.LENGTH_SHORT).show();
					}
				}	
			}
		});
	}
	
	/** 
	 * 按钮点击事件
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		/** 返回按钮单击处理 */
		case R.id.redList_btnBack:
			finish();
			break;
		case R.id.redList_ivBottom:
			// An empty URL disables the ad tap.
			if(!"".equals(adUrl)){
				Intent intent = new Intent(mContext, JumpActivity.class);
				intent.putExtra("url", adUrl);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_right,R.anim.slide_left);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 自定义listView适配器
	 *
	 */
	private class MyAdapter extends SimpleAdapter {
		private MyAdapter(Context context,
				List<? extends Map<String, ?>> data, int resource,
				String[] from, int[] to) {
			super(context, data, resource, from, to);
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			final ImageView iv = (ImageView) view.findViewById(R.id.listRedItem_img);
			// Stores the boxed position so the download callback can tell whether the row was
			// reused.
			iv.setTag(position);

			/**  下载图片并刷新界面 */
			new Thread(new Runnable() {
				public void run() {
					final Bitmap bitmap = HttpUtils.getPicture(picture.get(position));
					iv.post(new Runnable() {
						public void run() {
							// Each getView starts a new download with no cache; the image is set
							// only if this row still shows the same position.
							if (Integer.valueOf(position).equals(iv.getTag())) {// 行已复用给其他分组时不再设置
								iv.setImageBitmap(bitmap);
							}
						}
					});
				}
			}).start();
			return view;
		}
	}
	
	/**
	 *  异步任务 
	 *
	 */
	class MyTask extends AsyncTask<String, Void, String>{

		protected String doInBackground(String... params) {//后台执行，比较耗时的操作都可以放在这里。注意这里不能直接操作UI
			String result = HttpUtils.requestByGet(params[0],"");
			return result;
		}

		protected void onPostExecute(String result) {//这里的result是从doInBackground()方法中获取到的返回值，UI操作都在这里进行
			super.onPostExecute(result);
			if("".equals(result)){
				Toast.makeText(mContext, "请求数据失败", Toast.LENGTH_SHORT).show();
			}else{
				try {
					JSONObject jsonObject = new JSONObject(result);
					String s = jsonObject.getString("s");
					final String adImg = jsonObject.getString("img");
					// "img" and "url" are read before the status check, so they are stored even
					// when s is not "1"; a missing key throws and shows the failure toast.
					adUrl = jsonObject.getString("url");
					
					if("1".equals(s)){
						JSONArray jsonArray = jsonObject.getJSONArray("v");
						List<Map<String,Object>> dataList = new ArrayList<Map<String,Object>>();
						int length = jsonArray.length();
						
						for (int i = 0; i < length; i++) {
							JSONObject tempObject = jsonArray.getJSONObject(i);
					
							String id = tempObject.getString("id");
							String title = tempObject.getString("n");
							String info = tempObject.getString("d");
							String pic = tempObject.getString("i");
							
							Map<String,Object> map = new HashMap<String, Object>();
							map.put("title", title);
							map.put("info", info);
							dataList.add(map);
					
							// Added in the same order as dataList, which keeps the parallel lists
							// aligned with row positions.
							picture.add(pic);
							ids.add(id);
							titles.add(title);
						}
						
						MyAdapter adapter = new MyAdapter(
								mContext, dataList, R.layout.redlist_item,
								new String[] { "title", "info" }, 
								new int[] { R.id.listRedItem_title, R.id.listRedItem_info });
						listView.setAdapter(adapter);
					}
					
					// The ad image view is shown only when the response names an image; its
					// download runs on its own thread.
					if(!adImg.equals("")){
						ivBottom.setVisibility(View.VISIBLE);
						new Thread(new Runnable() {
							public void run() {
								final Bitmap bitmap = HttpUtils.getPicture(adImg);
								ivBottom.post(new Runnable() {
									public void run() {
										ivBottom.setImageBitmap(bitmap);
									}
								});
							}
						}).start();
					}
					
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(mContext, "请求数据失败", Toast.LENGTH_SHORT).show();
				}
			}
		}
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
	
	@Override
	public void onDestroy() {
		// Empties the parallel lists used by the adapter and the tap handler.
		picture.clear();
		titles.clear();
		ids.clear();
		super.onDestroy();
	}
}
