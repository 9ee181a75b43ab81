/*
 * Plays a video for an aging case, either a raw clip bundled with the app or a playlist of files
 * from a USB drive, and restarts playback when it stalls. onInitialize builds the views and
 * player, scans the drive into pathList and hashMap, then calls playVideo; onPrepared starts the
 * player and schedules a watchdog comparing positions every 2 s. The error catch in playVideo,
 * onCompletion, the redo button and the watchdog lead back into playVideo, mostly posted to the
 * engine's worker handler, and share pathPos, the playlist and fd.
 */
package com.zallalio.aging.engine.testcase;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.storage.StorageManager;
import android.os.storage.VolumeInfo;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zallalio.aging.FileUtils;
import com.zallalio.aging.engine.BaseCase;
import com.zallalio.aging.engine.NetUtils;
import com.zallalio.aging.engine.TaskUtils;
import com.zallalio.aging.xml.Node;
import com.zallalio.qa.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class CaseVideo extends BaseCase
		implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnBufferingUpdateListener,
		MediaPlayer.OnInfoListener, MediaPlayer.OnSeekCompleteListener,
		MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback {
	private static final String TAG = "DragonAging-CaseVideo";

	private MediaPlayer mMediaPlayer;
	private SurfaceView surfaceView;
	private SurfaceHolder surfaceHolder;

	private TextView httpServer;
	private TextView usb;
	private ProgressBar mProgressBar;
	private Button mRedo;
	private String server;
	private AssetFileDescriptor fd;

	private int lastPosition;

	private Timer mTimer = new Timer();
	private TimerTask mTimerTask;

	private IntentFilter mPlugedFilter;
	private boolean checkHeadset = false;

	// 获取U盘的目录
	private StorageManager mStorageManager;
	private String paths = "/VideoStrong/video/";
	private int pathPos;

	/**
	 * Maps file index to full path; pathList holds the same paths, and its emptiness decides
	 * between playlist and raw clip.
	 */
	private HashMap<Integer, String> hashMap = new HashMap<Integer, String>();
	private List<String> pathList = new ArrayList<String>();

	/**
	 * Uses the first readable public USB volume whose VideoStrong/video folder exists; with files
	 * a.mp4 and b.mp4 it maps 0 and 1 to their paths and returns true, and it returns false with
	 * no drive or no folder.
	 */
	public boolean isUsbPath() {
		boolean udiskExist = NetUtils.isUdiskExist();
		if (udiskExist) {
			Log.i(TAG, "### U盘存在");
			List<VolumeInfo> volumeInfos = NetUtils.getStorageVolumes(mStorageManager);
			for (VolumeInfo volumeInfo : volumeInfos) {
				if (volumeInfo != null && volumeInfo.isMountedReadable() && volumeInfo.getType() == VolumeInfo.TYPE_PUBLIC && volumeInfo.getDisk().isUsb()) {
					String s = volumeInfo.path + paths;
					Log.i(TAG, "获得U盘路径：" + s);
					TaskUtils.handler().post(()->usb.setText("udisk:" + s));
					if (FileUtils.checkFolderExists(s)) {
						File file = new File(s);
						String[] strings = file.list();
						for (int i = 0; i < strings.length; i++) {
							Log.i(TAG, "添加path：" + strings[i]);
							hashMap.put(i, s + strings[i]);
							pathList.add(s + strings[i]);
						}
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Synchronized, so timer, worker and callback paths cannot set up the player at once; the
	 * recursive call in the catch re-enters the lock it already holds.
	 */
	public synchronized void playVideo(AssetFileDescriptor fd) {
		try {
			Log.d(TAG, "playVideo and prepare");
			mMediaPlayer.reset();
			if (pathList.size() == 0) {
				// setDataSource with an AssetFileDescriptor exists only from API 24, so older
				// devices reach prepare with no source set.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					mMediaPlayer.setDataSource(fd);
				}
				mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mMediaPlayer.prepare();
				mMediaPlayer.setLooping(true);
			} else {
				Uri uri = null;
				// With two entries, pathPos 0 plays entry 0 and moves to 1, then entry 1 moves to
				// 2; key 2 is missing, so pathPos returns to 0 and entry 0 plays without
				// advancing, and plays again on the next call. A missing local file leaves uri
				// null.
				if (hashMap.containsKey(pathPos)) {
					String s = hashMap.get(pathPos);
					if (s.startsWith("http://")) {
						uri = Uri.parse(s);
					} else {
						if (FileUtils.checkFileExists(s)) {
							uri = Uri.fromFile(new File(s));
						}
					}
					pathPos++;
				} else {
					pathPos = 0;
					uri = Uri.parse(hashMap.get(0));
				}
				mMediaPlayer.setDataSource(mContext, uri);
				mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mMediaPlayer.prepare();
			}
		} catch (Exception e) {
			// After a failure the USB volume is rescanned. If no folder is found, a playlist is
			// dropped and the retry takes the raw-clip branch; a failed raw clip is not retried. If
			// the folder is there, the next entry is tried 2 s later.
			if (!isUsbPath()) {
				if (pathList.size() > 0) {
					pathList.clear();
					hashMap.clear();
					playVideo(fd);
				}
			} else {
				mEngine.getWorkerHandler().postDelayed(() -> playVideo(fd), 2000);
			}
			e.printStackTrace();
		}
	}

	/** Opens the raw clip again, its old descriptor closed first. */
	private void reopenRawClip() {
		try {
			fd.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		fd = mContext.getResources().openRawResourceFd(R.raw.test);
	}

	@Override
	protected void finalize() throws Throwable {
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
		}
		super.finalize();
	}

	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder) {
		mMediaPlayer.setDisplay(surfaceHolder);
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {

	}

	@Override
	public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {

	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		// The watchdog is stopped while the next clip is being set up.
		if (mTimerTask != null) {
			mTimerTask.cancel();
		}
		if (pathList != null) {
			if (pathList.size() > 0) {
				// For a local playlist the drive is rescanned; if the folder is gone the playlist
				// is dropped and the raw clip starts directly.
				if (!pathList.get(0).startsWith("http://")) {
					if (!isUsbPath()) {
						pathList.clear();
						hashMap.clear();
						playVideo(fd);
					}
				}
			}
		}
		if (pathList.size() != 0) {
			// The thread only posts playVideo to the worker handler, which plays the next playlist
			// entry.
			new Thread(mVideoRunnable).start();
		}
	}

	private Runnable mVideoRunnable = new Runnable() {
		@Override
		public void run() {
			mEngine.getWorkerHandler().post(new Runnable() {
				@Override
				public void run() {
					playVideo(fd);
				}
			});
		}
	};

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		Log.e(TAG, "the media occured an error,but we ignore it!!!");
		Log.d(TAG, "the video play with error code\n" + "what :" + what + "\nextra :" + extra);
		// Returning true marks the error handled, so the player does not call onCompletion; a
		// stalled player is left to the watchdog.
		return true;
	}

	@Override
	public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
		return false;
	}

	@Override
	public void onSeekComplete(MediaPlayer mediaPlayer) {

	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {

	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		mMediaPlayer.start();
		mProgressBar.setMax(mMediaPlayer.getDuration());
		Log.e(TAG, "mMediaPlayer onPrepared");
		if (mTimerTask != null) {
			Log.d(TAG, "onPrepared mTimerTask != null");
			mTimerTask.cancel();
		}
		// A cancelled TimerTask cannot be scheduled again, so each prepare gets a fresh one, first
		// run after 2 s and then every 2 s.
		mTimerTask = new MyTimerTask();
		mTimer.schedule(mTimerTask, 2000, 2000);
	}

	@Override
	protected boolean onCaseStarted() {

		return false;
	}

	@Override
	protected void onInitialize(Node args) {
		if (args != null && args.getAttribute("headset") != null) {
			checkHeadset = true;
		} else {
			checkHeadset = false;
		}
		server = "http://" + NetUtils.server + ":" + NetUtils.port + "/video.xml";
		mStorageManager = (StorageManager) mContext.getSystemService(Context.STORAGE_SERVICE);
		setView(R.layout.case_video);
		mProgressBar = (ProgressBar) getView().findViewById(R.id.video_progress_bar);
		mRedo = (Button) getView().findViewById(R.id.video_redo);
		TextView videoName = (TextView) getView().findViewById(R.id.video_name);
		httpServer = (TextView) getView().findViewById(R.id.server);
		usb = (TextView) getView().findViewById(R.id.usb);
		usb.setText("udisk : //U盘路径//VideoStrong/video/*");
		httpServer.setText(server);
		surfaceView = (SurfaceView) getView().findViewById(R.id.surfaceView1);
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(this);
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		mRedo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Restarts from a freshly opened raw clip with the watchdog stopped; with a
				// playlist, playVideo plays the next entry instead.
				mEngine.getWorkerHandler().post(new Runnable() {
					@Override
					public void run() {
						Log.e(TAG, "###onclick");
						mMediaPlayer.stop();
						mMediaPlayer.reset();
						if (mTimerTask != null) {
							mTimerTask.cancel();
						}

						reopenRawClip();
						playVideo(fd);
					}
				});
			}
		});

		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setOnPreparedListener(this);
		mMediaPlayer.setOnErrorListener(this);
		mMediaPlayer.setOnCompletionListener(this);
		mMediaPlayer.setOnBufferingUpdateListener(this);
		setName(server);

		mPlugedFilter = new IntentFilter(AudioManager.ACTION_HEADSET_PLUG);
		mContext.registerReceiver(mReceiver, mPlugedFilter);
		AudioManager audioManager =
				(AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		if (audioManager.isWiredHeadsetOn()) {
			Log.d(TAG, "wired headset on");
		}

		lastPosition = mMediaPlayer.getCurrentPosition();
		// Fills the playlist before the first playVideo, so a USB folder present at start takes
		// priority over the raw clip.
		isUsbPath();
		fd = mContext.getResources().
				openRawResourceFd(R.raw.test);
		playVideo(fd);
	}

	@Override
	protected void onCaseFinished() {
		mEngine.getWorkerHandler().post(new Runnable() {
			@Override
			public void run() {
				mMediaPlayer.stop();
				mMediaPlayer.reset();
				if (mTimerTask != null) {
					mTimerTask.cancel();
				}
			}
		});
	}

	@Override
	protected void onRelease() {
		onCaseFinished();
		// Cancelling the Timer ends all watchdog runs; release is posted after onCaseFinished's
		// runnable, so the player is stopped and reset first.
		mTimer.cancel();
		mEngine.getWorkerHandler().post(new Runnable() {
			@Override
			public void run() {
				mMediaPlayer.release();
			}
		});
		mContext.unregisterReceiver(mReceiver);
	}

	class MyTimerTask extends TimerTask {

		@Override
		public void run() {
			Log.d("video_position", "lastPosition === " + lastPosition + "\ncurrentPosition === " + mMediaPlayer.getCurrentPosition());
			// For example 4000 ms at one run and still 4000 ms two seconds later counts as a
			// stall.
			if (lastPosition == mMediaPlayer.getCurrentPosition()) {
				Log.d(TAG, "lastPosition == mMediaPlayer.getCurrentPosition");
				mEngine.getWorkerHandler().post(new Runnable() {
					@Override
					public void run() {
						mMediaPlayer.stop();
						mMediaPlayer.reset();
						reopenRawClip();
						playVideo(fd);
					}
				});
			}
			lastPosition = mMediaPlayer.getCurrentPosition();
		}
	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// ACTION_HEADSET_PLUG puts 1 in "state" when a headset is plugged in; -1 stands for a
			// missing extra, and nothing beyond a log line follows.
			int state = intent.getIntExtra("state", -1);
			if (state == 1) {
				if (checkHeadset) {
					Log.d(TAG, "check headset");
				}
			}
		}
	};
}
