/*
 * Runs a CPU stress case and shows CPU temperature, load and frequency while it runs. onInitialize
 * inflates the layout, gets the HardwarePropertiesManager, fills the labels, starts a timer, and
 * then starts one worker per index 0–3. Each worker posts its progress to its own seek bar on the
 * UI thread. When a worker ends, it sends message index+4 to myHandler, which updates that label
 * and starts a replacement. The timer thread samples the load into cpuLoading, and the handler
 * then redraws the live labels. Both release and finish call FileUtils.setExcmd0, while initView
 * calls setExcmd1 only when the HDMI fake_plug file exists.
 */
package com.zallalio.aging.engine.testcase;

import android.os.CpuUsageInfo;
import android.os.Handler;
import android.os.HardwarePropertiesManager;
import android.os.Message;
import android.util.Log;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zallalio.aging.FileUtils;
import com.zallalio.aging.engine.ArmFreqUtils;
import com.zallalio.aging.engine.BaseCase;
import com.zallalio.aging.engine.TaskUtils;
import com.zallalio.aging.xml.Node;
import com.zallalio.qa.R;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Aging case that keeps four worker threads busy generating random numbers. Each worker starts a
 * replacement for its own index when it finishes, until the case is released. Temperature, load and
 * current frequency refresh once a second.
 */
public class CaseCpu extends BaseCase {

    private static final String TAG = "CaseCpu";

    private TextView freq;
    private TextView curfreq;
    private TextView temperature;
    private TextView cpu_load;
    private TextView cpu0;
    private TextView cpu1;
    private TextView cpu2;
    private TextView cpu3;
    private TextView cores;
    private TextView hdmi;
    /**
     * Written on the timer thread by the periodic task and read on the handler's thread when
     * message 1000 arrives.
     */
    private String cpuLoading;

    /**
     * Created with the case and cancelled in onRelease, so the sampling task below stops at
     * release.
     */
    private Timer timer = new Timer();

    private SeekBar seekBar0;
    private SeekBar seekBar1;
    private SeekBar seekBar2;
    private SeekBar seekBar3;
    private workThread workThread0;
    private workThread workThread1;
    private workThread workThread2;
    private workThread workThread3;

    /**
     * Completed-run counters, one per worker index. Only the worker for that index increments its
     * counter, on its own thread, and a replacement starts only after its completion message is
     * handled.
     */
    private int cpuRunCount0;
    private int cpuRunCount1;
    private int cpuRunCount2;
    private int cpuRunCount3;

    /**
     * Stays null until onInitialize. While it is null, getCpuCurrentUsage and getCpuTempera return
     * "0".
     */
    private HardwarePropertiesManager mHardwarePropertiesManager = null;

    /**
     * The no-argument Handler binds to the looper of the thread that builds the case. Messages 4–7
     * and 1000 therefore run on that thread, even though worker and timer threads send them.
     */
    private Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Once released, no worker is restarted and no label refreshed.
            if (isReleased()) {
                return;
            }
            // Codes 0–3 set seek bar progress from arg1. Codes 4–7 mean the worker at index what−4
            // has finished, with arg1 as its new run count. Code 1000 refreshes the live labels.
            switch (msg.what) {
                case 0:
                    seekBar0.setProgress(msg.arg1);
                    break;
                case 1:
                    seekBar1.setProgress(msg.arg1);
                    break;
                case 2:
                    seekBar2.setProgress(msg.arg1);
                    break;
                case 3:
                    seekBar3.setProgress(msg.arg1);
                    break;
                case 4:
                    cpu0.setText("cpu0  runs" + msg.arg1);
                    initWorkThread0();
                    break;
                case 5:
                    cpu1.setText("cpu1  runs" + msg.arg1);
                    initWorkThread1();
                    break;
                case 6:
                    cpu2.setText("cpu2  runs" + msg.arg1);
                    initWorkThread2();
                    break;
                case 7:
                    cpu3.setText("cpu3  runs" + msg.arg1);
                    initWorkThread3();
                    break;
                case 1000:
                    temperature.setText(getCpuTempera() + "℃");
                    cpu_load.setText(cpuLoading);
                    // The frequency is divided by 1000 before the "MHZ" suffix, so a reading of
                    // 1800000 is shown as 1800MHZ.
                    curfreq.setText(mContext.getString(R.string.cur_greq)+ ArmFreqUtils.getCpuCurFreq()/1000 + "MHZ");
                    break;
            }
        }
    };

    /**
     * Drops the reference to the previous worker, which has already ended when this is called from
     * the handler, and starts a fresh one for index 0. The other three init methods do the same
     * for their own index.
     */
    private void initWorkThread0(){
        Log.i(TAG, "initWorkThread0()");
        if(workThread0 != null){
            workThread0 = null;
        }
        workThread0 = new workThread(0);
        workThread0.start();
    }

    private void initWorkThread1(){
        Log.i(TAG, "initWorkThread1()");
        if(workThread1 != null){
            workThread1 = null;
        }
        workThread1 = new workThread(1);
        workThread1.start();
    }

    private void initWorkThread2(){
        Log.i(TAG, "initWorkThread2()");
        if(workThread2 != null){
            workThread2 = null;
        }
        workThread2 = new workThread(2);
        workThread2.start();
    }

    private void initWorkThread3(){
        Log.i(TAG, "initWorkThread3()");
        if(workThread3 != null){
            workThread3 = null;
        }
        workThread3 = new workThread(3);
        workThread3.start();
    }

    // define the thread to execute the task
    public class workThread extends Thread {
        private Random random;
        private int cores;

        workThread(int cores) {
            this.cores = cores;
            random = new Random();
        }

        @Override
        public void run() {
            super.run();
            // execute arithmetic operations
            for (int i = 0; i < 1000000; i++) {
                random.nextFloat();
                random.nextFloat();
                random.nextDouble();
                random.nextDouble();

                if (i > 0 && i % 10000 == 0) {
                    // Progress is reported every 10,000 iterations. For example, i=10000 gives
                    // 1000100/1000000 = 1, and i=990000 gives 99. Bars therefore move from 1 to
                    // 99, and the int product stays below 10^8.
                    int progress = (i + 1) * 100 / 1000000;
                    if (progress != 0) {
                        // update the current progress
                        TaskUtils.runOnUiThread(()->{
                            switch (cores) {
                            case 0:
                                seekBar0.setProgress(progress);
                                break;
                            case 1:
                                seekBar1.setProgress(progress);
                                break;
                            case 2:
                                seekBar2.setProgress(progress);
                                break;
                            case 3:
                                seekBar3.setProgress(progress);
                                break;
                        }
                        });
                    }
                }
            }

            // show the result of this running
            Log.i(TAG, cores + "");
            // The run count is bumped before it is sent, so arg1 starts at 1. what = cores+4 sends
            // index 0 to code 4, which restarts that worker.
            switch (cores) {
                case 0:
                    cpuRunCount0 += 1;
                    Message message = new Message();
                    message.what = cores + 4;
                    message.arg1 = cpuRunCount0;
                    myHandler.sendMessage(message);
                    break;
                case 1:
                    cpuRunCount1 += 1;
                    message = new Message();
                    message.what = cores + 4;
                    message.arg1 = cpuRunCount1;
                    myHandler.sendMessage(message);
                    break;
                case 2:
                    cpuRunCount2 += 1;
                    message = new Message();
                    message.what = cores + 4;
                    message.arg1 = cpuRunCount2;
                    myHandler.sendMessage(message);
                    break;
                case 3:
                    cpuRunCount3 += 1;
                    message = new Message();
                    message.what = cores + 4;
                    message.arg1 = cpuRunCount3;
                    myHandler.sendMessage(message);
                    break;
            }
        }
    }

    @Override
    protected boolean onCaseStarted() {
        return false;
    }

    @Override
    protected void onCaseFinished() {
        // Together with onRelease, this makes setExcmd0 run however the case ends. It undoes
        // nothing else.
        FileUtils.setExcmd0();
    }

    @Override
    protected void onRelease() {
        // After cancel the timer schedules no more samples. Any message 1000 still queued is
        // ignored, because the handler checks isReleased first.
        timer.cancel();
        FileUtils.setExcmd0();
    }

    @Override
    protected void onInitialize(Node caseNode) {
        // The order matters. initView looks up views in mView and reads the manager, so setView
        // and getSystemService must come first. The workers write to the seek bars, so they start
        // only after initView.
        setView(R.layout.case_cpu);
        mHardwarePropertiesManager = mContext.getSystemService(HardwarePropertiesManager.class);
        initView();
        initThread();
    }

    private void initThread(){
        initWorkThread0();
        initWorkThread1();
        initWorkThread2();
        initWorkThread3();
    }

    private void initView() {
        freq = (TextView) mView.findViewById(R.id.freq);
        curfreq = (TextView) mView.findViewById(R.id.curfreq);
        temperature = (TextView) mView.findViewById(R.id.temperature);
        cpu_load = (TextView) mView.findViewById(R.id.cpu_load);
        cores = (TextView) mView.findViewById(R.id.cores);
        hdmi = (TextView) mView.findViewById(R.id.hdmi);

        cpu0 = (TextView) mView.findViewById(R.id.cpu0);
        cpu1 = (TextView) mView.findViewById(R.id.cpu1);
        cpu2 = (TextView) mView.findViewById(R.id.cpu2);
        cpu3 = (TextView) mView.findViewById(R.id.cpu3);
        seekBar0 = (SeekBar) mView.findViewById(R.id.seekbar0);
        seekBar1 = (SeekBar) mView.findViewById(R.id.seekbar1);
        seekBar2 = (SeekBar) mView.findViewById(R.id.seekbar2);
        seekBar3 = (SeekBar) mView.findViewById(R.id.seekbar3);

        // These labels are filled once. Only curfreq, temperature and cpu_load are refreshed
        // later.
        curfreq.setText(mContext.getString(R.string.cur_greq)+ ArmFreqUtils.getCpuCurFreq()/1000 + "MHZ");
        freq.setText(mContext.getString(R.string.freq)+ ArmFreqUtils.getMaxFreq()/1000 + "MHZ");
        cores.setText(mContext.getString(R.string.cores)+ ArmFreqUtils.getNumberOfCPUCores());
        temperature.setText(getCpuTempera() + "℃");

        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // This runs on the timer thread, which must not touch views. It only computes the
                // load, then posts message 1000 with a 100 ms delay so the handler can draw it.
                cpuLoading = getCpuCurrentUsage();
                myHandler.sendEmptyMessageDelayed(1000, 100);
            }
        };
        // The task runs at once and then every 1000 ms until timer.cancel.
        timer.schedule(timerTask, 0, 1000);

        // Whether the sysfs file exists decides the HDMI label, and whether setExcmd1 is called.
        if(FileUtils.checkFileExists("/sys/class/amhdmitx/amhdmitx0/fake_plug")){
            hdmi.setText(R.string.hdmiout_true);
            FileUtils.setExcmd1();
        }else{
            hdmi.setText(R.string.hdmiout_false);
        }

        // The returned string is thrown away. The call only stores the current cumulative totals
        // as the baseline for the next delta.
        getCpuCurrentUsage();
    }

    /**
     * Cumulative active and total values from the previous sample, summed over all CPUs. Each call
     * to getCpuCurrentUsage replaces them.
     */
    private long lastCpuActiveMs = 0;
    private long lastCpuTotalMs  = 0;
    /**
     * 读取cpu使用率
     */
    private synchronized String getCpuCurrentUsage() {
        if (mHardwarePropertiesManager == null) {
            return "0";
        }
        CpuUsageInfo[] cpuUsages = mHardwarePropertiesManager.getCpuUsages();
        long activeSum = 0;
        long totalSum  = 0;
        for (int i = 0; i < cpuUsages.length; i++) {
            activeSum += cpuUsages[i].getActive();
            totalSum += cpuUsages[i].getTotal();
        }
        float cpuFreqDiff = (activeSum - lastCpuActiveMs) * 1.f * 100 / (totalSum - lastCpuTotalMs);
        Log.d(TAG, "total cpu cure freq: " + String.format("%.2f", activeSum * 1.f * 100 / totalSum) + ", cpuFreqDiff: " + String.format("%.2f", cpuFreqDiff));
        lastCpuActiveMs = activeSum;
        lastCpuTotalMs  = totalSum;
        return String.format("cpu使用率: %.2f",cpuFreqDiff) + "%";
    }

    private String getCpuTempera() {
        if (mHardwarePropertiesManager == null) {
            return "0";
        }
        // Returns "0" when there are no readings.
        float[] cpuTemperatures = mHardwarePropertiesManager.getDeviceTemperatures(
                HardwarePropertiesManager.DEVICE_TEMPERATURE_CPU, HardwarePropertiesManager.TEMPERATURE_CURRENT);
        // A null or empty sensor array gives "0", just like a missing manager.
        if (cpuTemperatures == null || cpuTemperatures.length < 1) {
            return "0";
        }
        float cpuTemperature = 0.f;
        for (float cpuTemp : cpuTemperatures) {
            cpuTemperature += cpuTemp;
        }
        // This averages every CPU sensor reading. For example, 40.0 and 42.5 are shown as "41.25".
        cpuTemperature = cpuTemperature / cpuTemperatures.length;
        return String.format("%.2f", cpuTemperature);
    }
}
