/*
 * Runs three checks on one screen and records each as pass or fail. The user judges the microphone
 * and recording checks with radio buttons. The recording check records from the microphone while a
 * bundled track plays, then lets the user replay the recorded files, which start playing when
 * their buttons gain focus. The third check asks a local HTTP service for a value and passes when
 * the reply parses as a positive integer. setResultView shows every result and stores it in
 * preferences, and once PreferenceUtils reports all passed the screen closes itself 500 ms later,
 * returning RESULT_OK.
 */
package com.zallalio.qa;

import android.app.Activity;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.zallalio.qa.record.AudioRecorder;
import com.zallalio.qa.record.FileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Executors;

public class KaraokeActivity extends Activity {

    private RadioGroup radiogroup1;
    private RadioGroup radiogroup2;
    private TextView tv_mic_result;
    private TextView tv_record_result;
    private TextView tv_ble_cross;
    private TextView tv_ble_cross_result;
    private TextView tv_record;
    private MediaPlayer mediaPlayer2 = null; // 用于播放录制的文件
    /**
     * Plays the bundled track during recording; created in onCreate and released in onDestroy.
     */
    private MediaPlayer mediaPlayer;
    private Button btn_record_again;
    private Button btn_record_action;
    private View play_container;
    private View btn_play1;
    private View btn_play2;
    /**
     * The shared recorder, whose status decides whether doRecordTest starts or stops a recording.
     */
    private AudioRecorder audioRecorder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_karaoke);
        audioRecorder = AudioRecorder.getInstance();
        mediaPlayer = new MediaPlayer();
        initView();

        // The listeners are set before the failed buttons are checked below, so that checking them
        // runs setResultView and stores fail for both checks at start.
        radiogroup1.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            //重写OnCheckedChangeListener中的onCheckedChanged方法
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // 获取选中的RadioButton的id
                setResultView(tv_mic_result, checkedId == R.id.rb_mic_pass);
            }
        });

        radiogroup2.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // 获取选中的RadioButton的id
                setResultView(tv_record_result, checkedId == R.id.rb_record_pass);

            }
        });

        ((RadioButton)this.findViewById(R.id.rb_mic_failed)).setChecked(true);
        ((RadioButton)this.findViewById(R.id.rb_record_failed)).setChecked(true);

        // Starts the HTTP check in the background as soon as the screen is created.
        doBleCrossTest();

        btn_record_action = (Button)this.findViewById(R.id.btn_record_action);
        // The same button starts and stops a recording; doRecordTest chooses by the recorder's
        // status.
        btn_record_action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doRecordTest();
            }
        });
        
        // 播放第一路录制的文件
        btn_play1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Playback starts on focus, not on click, so moving onto the button plays the
                // first recording.
                if (hasFocus) {
                    playPcm1();
                }
            }
        });

        btn_play2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Likewise for the second recording; focusing this button is also how stopping a
                // recording starts its playback.
                if (hasFocus) {
                    playPcm2();
                }
            }
        });

        // When a child of the first group gains focus while the focused view is neither microphone
        // button, the playback buttons are shown, the recording heading is reset and the recording
        // verdict is hidden.
        for (int i = 0; i < radiogroup1.getChildCount(); i++) {
            radiogroup1.getChildAt(i).setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        if (getCurrentFocus() != null
                           && getCurrentFocus().getId() != R.id.rb_mic_failed
                           && getCurrentFocus().getId() != R.id.rb_mic_pass) {
                            play_container.setVisibility(View.VISIBLE);
                            tv_record.setText("2. 录音测试");
                            radiogroup2.setVisibility(View.GONE);
                        }

                    }
                }
            });
        }
    }

    private void playPcm1() {
        // The WAV path is derived from the name of the recorder's first PCM file; if that file is
        // missing, only a toast is shown.
        String path = FileUtil.getWavFileAbsolutePath(AudioRecorder.getInstance().getPcmfile1().getName());
        File file = new File(path);
        if (file.exists()) {
            playRecordedFile(file.getAbsolutePath());
        } else {
            Toast.makeText(getApplicationContext(), "录制文件1不存在", Toast.LENGTH_LONG).show();
        }
    }

    private void playPcm2() {
        String path = FileUtil.getWavFileAbsolutePath(AudioRecorder.getInstance().getPcmfile2().getName());
        File file = new File(path);
        if (file.exists()) {
            playRecordedFile(file.getAbsolutePath());
        } else {
            Toast.makeText(getApplicationContext(), "录制文件2不存在", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 录音测试
     */
    private void doRecordTest() {
        try {
            // With no recording in progress this starts one, named after the current time, and
            // plays the bundled track alongside; otherwise it stops recording, stops the track and
            // shows the verdict and playback controls.
            if (audioRecorder.getStatus() == AudioRecorder.Status.STATUS_NO_READY) {
                //设置文件名
                SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddhhmmss");
                Date curDate = new Date(System.currentTimeMillis());//获取当前时间
                String fileName = formatter.format(curDate);

                //创建文件
                audioRecorder.createDefaultAudio(getApplicationContext(), fileName);
                AudioRecorder.getInstance().startRecord(null);
                btn_record_action.setText("停止录音");
                tv_record.setText("2. 录音测试(正在录制, 请对麦克风说话...)");
                play_container.setVisibility(View.GONE);
                radiogroup2.setVisibility(View.GONE);
                btn_record_action.setVisibility(View.VISIBLE);
                btn_record_action.requestFocus();
                playSrcFile(); // 边录边播放
            } else {
                audioRecorder.stopRecord();
                if (null != mediaPlayer && mediaPlayer.isPlaying()) {
                    mediaPlayer.reset();
                }
                btn_record_action.setText("开始录音");
                radiogroup2.setVisibility(View.VISIBLE);
                btn_record_action.setVisibility(View.GONE);
                play_container.setVisibility(View.VISIBLE);
                tv_record.setText("2. 录音测试");
                // Focusing the second playback button makes its focus listener play the second
                // recording.
                btn_play2.requestFocus();
            }
        } catch (IllegalStateException e) {
            // Recorder state errors are shown as a short toast instead of being thrown.
            Toast.makeText(this.getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 播放录制的文件
     * @param path
     */
    private void playRecordedFile(String path) {
        final String TAG = "KaraokeActivity";
        try {
            // One player is created lazily and reused for both recordings; reset clears the
            // previous source so a new one can be set, and looping keeps it playing until the next
            // reset.
            if (mediaPlayer2 == null) {
                mediaPlayer2 = new MediaPlayer();
            }
            mediaPlayer2.reset();
            Log.d(TAG, "PLAY........" + path);
            mediaPlayer2.setDataSource(path);
            mediaPlayer2.setLooping(true);
            mediaPlayer2.prepare();
            mediaPlayer2.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void playSrcFile() {
        try {
            // A player that played to the end, or failed, must be reset too.
            mediaPlayer.reset();
            // The bundled track is addressed as an android.resource URI built from the package
            // name and the raw resource id.
            mediaPlayer.setDataSource(getApplicationContext(), Uri.parse("android.resource://com.zallalio.qa/" + R.raw.target));
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void doBleCrossTest() {
        final String TAG = "KaraokeActivity";
        Log.d(TAG, "request ble cross");
        setResultView(tv_ble_cross_result, false);
        tv_ble_cross.setText("3. 蓝牙通信测试(正在通信...)");
        // The request runs on a new single-thread executor, off the main thread, and only the
        // verdict is posted back.
        Executors.newSingleThreadExecutor().execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                String response = null;
                try {
                    URL url = new URL("http://127.0.0.1:9090/karaoke/api/music/level");
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("GET");
                    // Connecting and reading may each take up to 5 seconds.
                    conn.setConnectTimeout(5 * 1000);
                    conn.setReadTimeout(5 * 1000);
                    Log.d(TAG, "code= " + conn.getResponseCode());
                    // Only a 200 reply is read; its lines are joined without separators, so a body
                    // of 1 and 2 on two lines becomes 12.
                    if (conn.getResponseCode() == 200) {
                        //得到输入流
                        InputStream is =  conn.getInputStream();
                        BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                        StringBuffer sb = new StringBuffer();
                        //一行一行的读
                        String tempLine= null;
                        while((tempLine = br.readLine())!=null) {
                            sb.append(tempLine);//将读到的每行的数据拼接到sb中
                        }
                        br.close();
                        is.close();
                        response = sb.toString();
                        Log.d(TAG, response);
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (null != conn) {
                        conn.disconnect();
                    }
                }
                // A reply of "5" passes, while "0", "abc" or no reply give 0 or -1 and fail.
                boolean passed = !TextUtils.isEmpty(response) && stringToInt(response) > 0;
                // The verdict is shown on the main looper one second later.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        tv_ble_cross.setText("3. 蓝牙通信测试");
                        setResultView(tv_ble_cross_result, passed);
                    }
                }, 1000);
            }
        });
    }

    /**
     * Returns the parsed integer, or -1 when the text is empty or not an integer.
     */
    private int stringToInt(String s) {
        if(TextUtils.isEmpty(s)){
            return -1;
        }
        try {
            return Integer.parseInt(s);
        }catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    private void initView() {
        TextView tv_mic = (TextView)this.findViewById(R.id.tv_mic);
        tv_mic_result = (TextView)this.findViewById(R.id.tv_mic_result);
        tv_record = (TextView)this.findViewById(R.id.tv_record);
        tv_record_result = (TextView)this.findViewById(R.id.tv_record_result);
        tv_ble_cross = (TextView)this.findViewById(R.id.tv_ble_cross);
        tv_ble_cross_result = (TextView)this.findViewById(R.id.tv_ble_cross_result);

        radiogroup1 = (RadioGroup)this.findViewById(R.id.radiogroup1);
        radiogroup2 = (RadioGroup)this.findViewById(R.id.radiogroup2);

        play_container = this.findViewById(R.id.play_container);
        btn_play1 = this.findViewById(R.id.btn_play1);
        btn_play2 = this.findViewById(R.id.btn_play2);
        play_container.setVisibility(View.GONE);

        btn_record_again = (Button)this.findViewById(R.id.btn_record_again);
        btn_record_again.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doRecordTest();
            }
        });
    }

    private void setResultView(TextView view, boolean passed) {
        // Shows the pass or fail string in green or red.
        view.setText(passed ? R.string.pass_text : R.string.fail_text);
        view.setTextColor(passed ? Color.GREEN : Color.RED);

        // 对K歌结果进行保存..
        if (view == tv_mic_result) {
            // The microphone result goes to bolReserve1, the recording result to bolReserve2, and
            // any other view, here only the HTTP check, to bolReserve3.
            PreferenceUtils.setParameter(getApplicationContext(), "bolReserve1", passed);
        } else if (view == tv_record_result) {
            PreferenceUtils.setParameter(getApplicationContext(), "bolReserve2", passed);
        } else {
            PreferenceUtils.setParameter(getApplicationContext(), "bolReserve3", passed);
        }

        // 全部测试成功，主动结束当前activity
        if (PreferenceUtils.isKaraokePassed(KaraokeActivity.this)) {
            // Checked after every update, so whichever check completes the set schedules the
            // close.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    KaraokeActivity.this.finish();
                }
            }, 500);
        }
    }


    @Override
    protected void onDestroy() {
        // mediaPlayer always exists from onCreate; mediaPlayer2 exists only once a recording has
        // been played.
        mediaPlayer.release();
        if (mediaPlayer2 != null) {
            mediaPlayer2.release();
        }
        super.onDestroy();
    }

    @Override
    public void finish() {
        // The result is RESULT_OK however the screen closes, back included; the verdicts are kept
        // in preferences, not in the result.
        this.setResult(Activity.RESULT_OK);
        super.finish();
    }
}
