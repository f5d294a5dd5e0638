/*
 * Shows who received a red packet, one row per recipient, for the packet id passed in the
 * launching intent. onCreate builds the request path and initViews starts a background thread
 * running getData. getData parses the JSON response on the UI thread, adds a header image and
 * attaches a RedDetailAdapter. The adapter loads avatars right away when the list is still, but
 * during a scroll or fling it parks the URL and user id in the image's tag. onScrollStateChanged
 * starts those parked downloads once scrolling stops. Avatars are cached as "<userid>.jpg" in the
 * external cache "head" folder.
 */
package com.briritra.wealth.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.briritra.wealth.MyApplication;
import com.briritra.wealth.R;
import com.briritra.wealth.entity.RedJson;
import com.briritra.wealth.entity.ViewHolderOfAdapter;
import com.briritra.wealth.util.HttpUtils;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 红包详情界面
 *
 */
public class RedDetail extends Activity implements OnScrollListener {

	private final String TAG = "RedDetail123";
	private Context mContext = this;
	private MyApplication app;
	private ListView listView;
	/**
	 * Each map holds the keys title, info, icon, red and id, filled in JSON order. The adapter
	 * keeps this same list object rather than a copy.
	 */
	private List<Map<String,String>> dataList;
	private RedDetailAdapter adapter;
	/**
	 * Set in onCreate before initViews starts the thread, so getData always sees it.
	 */
	private String path;

	//图片下载部分
	private boolean pathDirectoryCreated;
	/**
	 * Avatar cache folder; downLoadPicture only writes here while pathDirectoryCreated is true.
	 */
	private File fileDir;

	/**
	 * Kept by onScroll so the idle pass knows whether child 0 is the header image rather than a
	 * row.
	 */
	private boolean headerVisible = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reddetail);
		
		Intent intent = getIntent();
		String id = intent.getStringExtra("id");
		// The id extra is appended as-is as the rid query value.
		path = "http://redpacket.example:8080/appapi/red_list.php?rid=" + id;
		initViews();
		
		PushAgent.getInstance(mContext).onAppStart();
	}

	private void initViews() {
		app = (MyApplication) getApplication();

		Button back = (Button) findViewById(R.id.redDetail_btnBack);//返回键
		listView = (ListView) findViewById(R.id.redDetail_lv);//列表数据
		
		dataList = new ArrayList<Map<String, String>>();
		
		String path = mContext.getExternalCacheDir() + "/head/";
		fileDir = new File(path);
		// mkdir creates only the last folder level; if it fails, the flag stays false and every
		// row shows the placeholder avatar.
		pathDirectoryCreated = fileDir.exists();
		if(!pathDirectoryCreated){
			pathDirectoryCreated = fileDir.mkdir();
		}
		
		// The HTTP request runs off the UI thread; getData then switches back with runOnUiThread.
		new Thread(new Runnable() {
			public void run() {
				getData();
			}
		}).start();
		
		/** 返回按钮单击处理 */
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		listView.setOnScrollListener(this);
	}
	
	private void getData(){
		final String result = HttpUtils.requestByGet(path,app.getCookie());
		runOnUiThread(new Runnable() {//更新UI界面
			public void run() {
				// An empty string from requestByGet is treated as a failed request.
				if("".equals(result)){
					Toast.makeText(mContext, "请求数据失败", Toast.LENGTH_SHORT).show();
				}else{
					try {
						JSONObject jsonObject = new JSONObject(result);
						String s = jsonObject.getString("s");
						// Any status other than "1" leaves the list empty and shows no message.
						if("1".equals(s)){
							JSONArray jsonArray = jsonObject.getJSONArray("v");
							int length = jsonArray.length();
							dataList.clear();
							
							for (int i = 0; i < length; i++) {
								Map<String,String> map = new HashMap<String, String>();
								JSONObject tempObject = jsonArray.getJSONObject(i);
								map.put("title", tempObject.getString("n"));//标题
								map.put("info", tempObject.getString("t"));//时间
								map.put("icon", tempObject.getString("f"));//头像
								map.put("red", tempObject.getString("m"));//红包额度
								map.put("id", tempObject.getString("id"));//用户ID
								dataList.add(map);
							}
							
							// The header gets the tag "1", the same "no pending download" marker
							// the rows use.
							ImageView iv = new ImageView(mContext);
							iv.setTag("1");
							iv.setImageResource(R.drawable.red_listbg);
							iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
							listView.addHeaderView(iv);
							
							// The adapter exists only after this succeeds; the scroll callbacks
							// call it through this field.
							adapter = new RedDetailAdapter(mContext, dataList, app.getUid());
							listView.setAdapter(adapter);
							listView.setHeaderDividersEnabled(false);	
						}
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(mContext, "请求数据失败", Toast.LENGTH_SHORT).show();
					}
				}	
			}
		});
	}
	
	private class RedDetailAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private List<Map<String,String>> mList;
		private boolean scrollState = false;
		/**
		 * One scratch object shared by all rows; getView overwrites its fields on each call, and
		 * downLoadPicture gets copies of the string values.
		 */
		private RedJson redJson;
		private String uid;

		private RedDetailAdapter(Context context,
				List<Map<String, String>> dataList, String uid) {
			super();
			this.mInflater = LayoutInflater.from(context);
			this.mList = dataList;
			this.redJson = new RedJson();
			this.uid = uid;
		}

		/**
		 * True while the list is touch-scrolling or flinging; getView then skips downloads.
		 */
		private void setScrollState(boolean scrollState) {
			this.scrollState = scrollState;
		}

		public int getCount() {
			return mList != null ? mList.size() : 0;
		}

		public Object getItem(int position) {
			return mList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolderOfAdapter vh;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.reddetail_item, parent, false);
				vh = new ViewHolderOfAdapter();
				vh.imageView = (ImageView) convertView.findViewById(R.id.redDetailItem_img);
				vh.tvTitle = (TextView) convertView.findViewById(R.id.redDetailItem_title);
				vh.tvTime = (TextView) convertView.findViewById(R.id.redDetailItem_info);
				vh.tvRedNumber = (TextView) convertView.findViewById(R.id.redDetailItem_red);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolderOfAdapter) convertView.getTag();
			}
			
			redJson.icon = mList.get(position).get("icon");
			redJson.title = mList.get(position).get("title");
			redJson.info = mList.get(position).get("info");
			redJson.red = mList.get(position).get("red");
			redJson.id = mList.get(position).get("id");
			// The keyed tag records which user the row shows now, so a late download can tell
			// whether the row was reused.
			vh.imageView.setTag(R.id.redDetailItem_img, redJson.id);//该行当前的用户

			vh.tvTitle.setText(redJson.title);
			vh.tvTitle.setTag(null);
			vh.tvTime.setText(redJson.info);
			vh.tvTime.setTag(null);
			vh.tvRedNumber.setText(redJson.red);
			vh.tvRedNumber.setTag(null);
			//自己为红色，别人为黑色
			if(uid.equals(redJson.id)){
				vh.tvRedNumber.setTextColor(0xffff0000);
			}else{
				vh.tvRedNumber.setTextColor(0xff000000);
			}

			// The default tag "1" means the download has started; "url|id", for example
			// "a.jpg|42", means it waits for the list to go idle.
			if (!scrollState) {
				downLoadPicture(vh.imageView, redJson.icon,redJson.id);
				vh.imageView.setTag("1");
			} else {
				vh.imageView.setTag(redJson.icon+"|"+redJson.id);
				vh.imageView.setImageResource(R.drawable.red_user);
			}

			return convertView;
		}
	}
	
	/**
	 * 下载用户头像
	 * @param imageView 图片控件
	 * @param imgurl 用户头像URL
	 * @param userid 用户ID
	 */
	private void downLoadPicture(final ImageView imageView, final String imgurl, final String userid) {
		new Thread(new Runnable() {
			public void run() {
				// Downloads only with the network flag set, an icon value that is neither "" nor
				// "0", and a usable cache folder; otherwise the placeholder is shown.
				if (MyApplication.networkState && !"".equals(imgurl) && !"0".equals(imgurl)&& pathDirectoryCreated) {
					String fileName = userid + ".jpg";//后缀组成已下载的文件名
					final File file = new File(fileDir,fileName);
					// The user id comes from the server and forms the file name, so names that
					// resolve outside fileDir, such as "../x", are refused.
					if (!isInsideDir(fileDir, file)) {
						imageView.post(new Runnable() {
							public void run() {
								imageView.setImageResource(R.drawable.red_user);
							}
						});
						return;
					}
					final Uri uri = Uri.fromFile(file);//file转化为URI
					if (!file.exists()) {// 如果文件不存在则先下载
						try {
							// createNewFile returns false if another thread made the file first;
							// the download is then skipped and the existing file's URI is used.
							if (file.createNewFile()) {// 创建文件,
								URL url = new URL(imgurl);
								HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
								urlConnection.setRequestMethod("GET");
								urlConnection.connect();
								if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
									InputStream inputStream = urlConnection.getInputStream();
									FileOutputStream outputStream = new FileOutputStream(file);
									int len;
									byte[] buffer = new byte[1024];
									while ((len = inputStream.read(buffer)) != -1) {
										outputStream.write(buffer, 0, len);
									}
									inputStream.close();
									outputStream.flush();
									outputStream.close();
								} else {
									// Deleting on a non-200 reply or an exception means the next
									// bind tries the download again instead of loading an empty
									// file.
									file.delete();// 下载失败，不留空文件
								}
								urlConnection.disconnect();
							}
						} catch (Exception e) {
							e.printStackTrace();
							file.delete();
						}
					}
					imageView.post(new Runnable() {
						public void run() {
							// A reused row now holds another user id in its keyed tag, so this
							// stale image is dropped.
							if (userid.equals(imageView.getTag(R.id.redDetailItem_img))) {// 行已复用给其他用户时不再设置
								imageView.setImageURI(uri);
							}
						}
					});
				}else{
					imageView.post(new Runnable() {
						
						@Override
						public void run() {
							imageView.setImageResource(R.drawable.red_user);
						}
					});
					
				}
			}
		}).start();
	}
	
	private boolean isInsideDir(File dir, File file) {
		try {
			// A trailing separator is added so a sibling such as "head2/x.jpg" does not match the
			// prefix "head".
			String base = dir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * 滚动状态
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		case OnScrollListener.SCROLL_STATE_FLING:
			adapter.setScrollState(true);
			break;
		case OnScrollListener.SCROLL_STATE_IDLE:
			adapter.setScrollState(false);
			int itemNum = view.getChildCount();
			int index;
			// When the header is at position 0 it is child 0 and has no row image view, so the
			// scan starts at child 1.
			if(headerVisible){
				index = 1;
			}else{
				index = 0;
			}
			for(int i = index;i<itemNum;i++){
				View tempView = view.getChildAt(i);
				ImageView imageView = (ImageView) tempView.findViewById(R.id.redDetailItem_img);
				// Only rows with a parked "url|id" tag are downloaded; the pipe is escaped because
				// split takes a regular expression.
				if(!imageView.getTag().equals("1")){
					String[] str = imageView.getTag().toString().split("\\|");
					String imgurl = str[0];
					String userid = str[1];
					downLoadPicture(imageView, imgurl,userid);
					imageView.setTag("1");
				}
			}
			break;
		case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			adapter.setScrollState(true);
			break;
		}

	}

	/**
	 * 滚动条位置
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Position 0 is the header view added in getData.
		if(firstVisibleItem==0){
			headerVisible = true;
		}else{
			headerVisible = false;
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
		// Clears the list the adapter shares.
		dataList.clear();
		super.onDestroy();
	}
}
