/*
 * Shows the three first-run guide pictures in a swipeable pager, and shows a start button only on
 * the last page; that button opens Login and closes the guide. The pager adapter builds one
 * centre-cropped ImageView per page on demand and removes it when the pager drops that page.
 */
package com.briritra.wealth.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import com.briritra.wealth.R;

/**
 * 第一次进入应用的引导页
 */
public class Welcome_ViewPager extends Activity {
	private Context mContext = this;
	/**
	 * The page order and count come from this array. getCount, instantiateItem and the last-page
	 * check all read it, so adding a picture needs no other change.
	 */
	private final int[] pictures = { R.drawable.guide1, R.drawable.guide2, R.drawable.guide3 };

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_guide);

		ViewPager viewPager = (ViewPager) findViewById(R.id.guide_viewPager);
		final Button start = (Button) findViewById(R.id.guide_btnStart);

		viewPager.setAdapter(new PagerAdapter() {
			public int getCount() {
				return pictures.length;
			}

			public boolean isViewFromObject(View view, Object object) {
				// instantiateItem returns the ImageView itself as the page key, so an identity
				// comparison is enough.
				return view == object;
			}

			public Object instantiateItem(ViewGroup container, int position) {
				ImageView imageView = new ImageView(mContext);
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imageView.setImageResource(pictures[position]);
				container.addView(imageView);
				return imageView;
			}

			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			// With three pictures only position 2 shows the button, and swiping back from it hides
			// the button again.
			public void onPageSelected(int position) {
				// 最后一页显示进入按钮
				start.setVisibility(position == pictures.length - 1 ? View.VISIBLE : View.GONE);
			}
		});

		start.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(mContext, Login.class));
				overridePendingTransition(R.anim.slide_right, R.anim.slide_left);
				// Finishing removes the guide from the back stack, so Back from Login does not
				// return to it.
				finish();
			}
		});
	}
}
