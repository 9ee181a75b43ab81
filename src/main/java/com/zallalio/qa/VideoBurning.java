/*
 * Burn-in screen that loops a bundled video, blinks an LED and counts the accumulated burn-in
 * time. onStart creates two Timers. One adds 1000 ms to time each second, saves the highest value
 * as "burn_video_time" and asks the handler to redraw the HH:MM:SS label. The other calls
 * greenHarry every 2 s when persist.sys.function.led is true. onResume starts the message 23 loop,
 * which toggles the LED at most once per 500 ms, and starts the video. onStop stops the video,
 * both timers and the loop, then picks an LED breath pattern depending on network availability.
 */
package com.zallalio.qa;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.TextView;
import android.widget.VideoView;

import com.zallalio.commonutilits.ActivityManager;
import com.zallalio.commonutilits.CommonUtilits;
import com.zallalio.commonutilits.Ledpwm;
import com.zallalio.commonutilits.SharePreferenceUtils;
import com.zallalio.commonutilits.SystemProperties;

import java.util.Timer;
import java.util.TimerTask;

public class VideoBurning extends BaseActivity {

	private TextView tx_timer = null;

	/**
	 * Highest burn time saved in preferences, in ms; only ever raised by the timer task.
	 */
	private long maxBurnTime = 0;
	/**
	 * Burn time in ms. The timer thread writes it, and the handler reads it for the label.
	 */
	private long time = 0;
	private Timer timer;
	private Timer timer2;
	
	String mUri;
	VideoView mVideoState;

	/**
	 * Time of the last LED toggle, used to keep toggles at least 500 ms apart.
	 */
	private long lastExecTime = 0;
	
	private Handler handler = new Handler(){
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
            case 1:
            	tx_timer.setText(showTimeCount(time));
                break;
            case 23:
            	if (msg.what == 23) {
            		// Dropping queued copies first keeps a single LED loop running.
            		removeMessages(23);
    				long interval = System.currentTimeMillis() - lastExecTime;
    				Log.d("yyy", "interval= " + interval);
    				// For example, 320 ms after the last toggle the message is re-sent with a
    				// delay of 500 - 320 = 180 ms.
    				if (interval >= 500) {
    					toggleLed();
    				} else {
    					// wait until 500 ms have passed since the last toggle
    					long delay = 500 - interval;
    					Log.d("yyy", "delay " + delay + " update led");
    					sendEmptyMessageDelayed(23, delay);
    				}
    			}
            	break;
            }
        }

		// Toggles, records the time and schedules the next message 23, which keeps the blink loop
		// going.
		private void toggleLed() {
			CommonUtilits.toggleLed();
			lastExecTime = System.currentTimeMillis();
			removeMessages(23);
			this.
			sendEmptyMessageDelayed(23, 500);
		}
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        CommonUtilits.initLed();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.videoview);

        // Registered with the shared ActivityManager here and removed again in onDestroy.
        ActivityManager.getActivityManager().addActivity(this);
    }


    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if (KeyEvent.KEYCODE_BACK == keyCode) {
				// Only the down event is handled; playback is stopped before finish, and true
				// keeps super from handling Back.
				if(mVideoState.isPlaying()){
					mVideoState.stopPlayback();
				}
				finish();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
    protected void onStart() {
        Log.d("Factory.VideoBurning","onStart");
        super.onStart();
        // A cancelled Timer cannot be scheduled again, so each onStart creates a fresh pair and
        // onStop cancels them.
        setTimerTask();
    }
    @Override
    protected void onStop() {
        Log.d("Factory.VideoBurning","onStop");
        if(mVideoState.isPlaying()){
            mVideoState.stopPlayback();
        }
        
        timer.cancel();
        timer2.cancel();
        if(null != handler){
        	handler.removeMessages(23);
        }
        CommonUtilits.stopLed();
        // Blocks for 2000 ms after stopping the LED, before the breath pattern is set.
        SystemClock.sleep(2000);
        if (CommonUtilits.isNetAvailable(this)) {
			if(SystemProperties.getBoolean("persist.sys.function.led", false)){
				Ledpwm ledpwm = new Ledpwm();
				ledpwm.blueLightBreath();
			}
		}else {
			if(SystemProperties.getBoolean("persist.sys.function.led", false)){
				Ledpwm ledpwm = new Ledpwm();
				ledpwm.qinseBreath();
			}
			
		}
        
        
        super.onStop();
    }

	@Override
	protected void onResume() {
		// Clearing pending message 23 keeps repeated resumes from starting a second LED loop.
		if (handler.hasMessages(23)) {
			Log.d("yyy", "onResume, handler has update led msg, remove it first befor send.");
			handler.removeMessages(23);
		}
		handler.sendEmptyMessageDelayed(23, 500);
		mVideoState = (VideoView) findViewById(R.id.vidoView);
		// Points to the raw burn_in resource in this package.
		mUri = "android.resource://" + this.getPackageName() + "/" + R.raw.burn_in;

		mVideoState.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				// Playback starts once prepared and loops, so the video runs until stopped.
				mp.start();
				mp.setLooping(true);// 设置为循环播放
			}
		});
		mVideoState.setVideoURI(Uri.parse(mUri));
		mVideoState.start();
		super.onResume();
	}
	
    

	/**
	 * Splits milliseconds into hours, minutes and seconds, each shown with at least two digits.
	 * For example, 3725000 gives hour 1 ("01"), then 125000 leaves minute 2 ("02"), then 5000
	 * leaves second 5 ("05"): "01:02:05". At 100 hours or more the hour is printed in full, e.g.
	 * "100".
	 */
	public String showTimeCount(long time) {
		String strtime = "";
		long hour = time / 3600000;
		if(hour < 100){
			strtime = "0"+hour;
			strtime = strtime.substring(strtime.length() - 2, strtime.length());
		}else{
			strtime = Long.toString(hour);
		}
		time = time-3600000*hour;
		long minute = time / 60000;
		String strminute="0"+minute;
		strminute = strminute.substring(strminute.length() - 2, strminute.length());
		time = time - minute*60000 ;
		long second = time / 1000;
		String strsecond="0"+second;
		strsecond = strsecond.substring(strsecond.length() - 2, strsecond.length());
		return strtime+":"+strminute+":"+strsecond;
	}
    
    @Override
    protected void onDestroy() {
		super.onDestroy();
		CommonUtilits.stopLed();
		ActivityManager.getActivityManager().removeActivity(this);
	}
    
    private void setTimerTask() {
    	// Counting resumes from persist.sys.burntime, read as ms, while the saved maximum is read
    	// separately.
    	time = Long.valueOf(SystemProperties.get("persist.sys.burntime", "0"));
		maxBurnTime = SharePreferenceUtils.getInstance(this)
				.get()
				.getLong("burn_video_time", 0);
		Log.d("Factory.VideoBurning", "maxBurnTime: " + maxBurnTime);
    	if (tx_timer == null) {
			tx_timer = (TextView) findViewById(R.id.timer);
		}
    	tx_timer.setText(showTimeCount(time));
    	timer = new Timer();
    	timer2 = new Timer();
    	timer.schedule(new TimerTask() {
    		public void run() {
    			time = time+1000;
    			// Preferences are written only when time passes the saved maximum, so the stored
    			// value never goes down here.
    			if(maxBurnTime < time) {
					maxBurnTime = time;
					SharePreferenceUtils
							.getInstance(VideoBurning.this)
							.getEditor()
							.putLong("burn_video_time",
									maxBurnTime).commit();
				}
    			// The timer runs on its own thread, so the label is updated through the handler.
    			handler.sendEmptyMessage(1);
    		}
    	}, 0, 1000);// 启动timer
    	timer2.schedule(new TimerTask() {
    		public void run() {
    			if(SystemProperties.getBoolean("persist.sys.function.led", false)){
					Ledpwm ledpwm = new Ledpwm();
					ledpwm.greenHarry();
				}
    		}
    	}, 0, 2000);
    }

}
