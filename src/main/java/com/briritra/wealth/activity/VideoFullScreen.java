/*
 * Plays the video at the "url" extra full screen with standard playback controls, and closes
 * itself when playback ends.
 */
package com.briritra.wealth.activity;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

import com.briritra.wealth.R;

/**
 * 全屏播放视频，播放完毕后关闭
 */
public class VideoFullScreen extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_videofull);

		VideoView videoView = (VideoView) findViewById(R.id.video_videoView);
		videoView.setMediaController(new MediaController(this));
		videoView.setVideoURI(Uri.parse(getIntent().getStringExtra("url")));
		// Finishing on completion returns the user to the screen that started the video without an
		// extra tap.
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				finish();
			}
		});
		videoView.start();
	}
}
