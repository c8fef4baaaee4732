/*
 * Full-screen player for the media path passed in the "path" extra, opened as a URI when the
 * "stream" extra is true or absent and as a file path otherwise. onPlay shows a placeholder image
 * and spinner over the paused video and starts a polling task that checks readyToPlay, which
 * onPrepared sets, first after 50 ms and then every 500 ms. Once the video is ready, the overlays
 * are hidden and playback starts. onPause records position and playing state, onResume restores
 * them, and completion closes the activity.
 */
package cn.gartania.www;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.VideoView;

import cn.garvaBex.www.R;

public class videoView extends Activity implements
		MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnPreparedListener{

	private static final String TAG = "videoView";

	private VideoView mVideoView;
	private ProgressBar probar = null;
	
	private String path = null;
	private boolean stream = false;
	private Handler waitingHandler = new Handler();
	
	protected boolean _playStatus = false;
	protected int _curSeek = 0;
	
	private boolean readyToPlay = false;
	
	private ImageView waittingView = null;
	
	/**
	 * Clears any queued copy of itself before onWaiting, which may queue it again, so only one
	 * poll is pending at a time.
	 */
	private Runnable mWaitingTimeTask = new Runnable() {
		public void run() {			
			waitingHandler.removeCallbacks(mWaitingTimeTask);
			onWaiting();
		}
	};
	
	public final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			
			}
		}
	};

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.videoview);

		probar = (ProgressBar) findViewById(R.id.progress);		
		
		waittingView = (ImageView) findViewById(R.id.waittingView);
		waittingView.setTag(this);
		waittingView.setVisibility(View.INVISIBLE);
		waittingView.setImageResource(R.drawable.ad);

		mVideoView = (VideoView) findViewById(R.id.surface_view);
		mVideoView.setOnCompletionListener(this);
		mVideoView.setOnPreparedListener(this);
	
		probar.setVisibility(View.INVISIBLE);

		path = getIntent().getStringExtra("path");
		stream = getIntent().getBooleanExtra("stream",true);
		onPlay();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		}
		return false;
	}

	protected void onPlay() {
		// An empty or missing path takes this branch.
		if (path == null || "".equals(path)) {
			// Tell the user to provide a media file URL.
			Toast.makeText(
					videoView.this,
					"Please edit VideoViewDemo Activity, "
							+ "and set path"
							+ " variable to your media file URL/path",
					Toast.LENGTH_LONG).show();
		} else {		
			if(stream){
				mVideoView.setVideoURI(Uri.parse(path));
			}else{
				mVideoView.setVideoPath(path);
			}
			mVideoView.setMediaController(new MediaController(this));
			mVideoView.requestFocus();				
			mVideoView.pause();
			waittingView.setVisibility(View.VISIBLE);
			waittingView.bringToFront();
			waittingView.setImageResource(R.drawable.ad);
			waitingHandler.postDelayed(mWaitingTimeTask, 50);
			probar.setVisibility(View.VISIBLE);
			probar.bringToFront();
		}
	}

	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		Log.d(TAG, "onBufferingUpdate");
	}

	@Override
	protected void onPause() {
		_playStatus = mVideoView.isPlaying();
		_curSeek = mVideoView.getCurrentPosition();
		super.onPause();
		Log.d(TAG, "onPause");
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		// This also runs right after onCreate, when _curSeek is 0 and _playStatus false, so the
		// first resume seeks to 0 and stays paused until onWaiting starts playback. Later calls
		// restore what onPause saved.
		mVideoView.seekTo(_curSeek);
		if (_playStatus)
			mVideoView.start();
		else
			mVideoView.pause();		
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the polling task so it cannot run against the released view, and onWaiting also
		// checks for a null view.
		waitingHandler.removeCallbacks(mWaitingTimeTask);
		mVideoView = null;
	}

	public void onCompletion(MediaPlayer mp) {
		finish();//播放结束后退出视频观看界面
	}

	public void onPrepared(MediaPlayer mp) {
		Log.d(TAG, "onPrepared called");
		// Keeps the screen on while the player plays, on top of the window flag set in onCreate.
		mp.setScreenOnWhilePlaying(true);
		readyToPlay = true;
	}
	
	protected void onWaiting()
	{
		if(readyToPlay)
		{
			probar.setVisibility(View.INVISIBLE);
			waittingView.setVisibility(View.INVISIBLE);
			if(mVideoView != null)
				mVideoView.start();
		}
		else
		{
			// Not prepared yet, so poll again in 500 ms. If the path never prepares, polling
			// continues until onDestroy removes the task.
			waitingHandler.postDelayed(mWaitingTimeTask, 500);
		}
	}
}
