/*
 * Runs an iperf client against NetUtils.server and NetUtils.port over and over, and shows what it
 * prints. startIperf runs a TestRunnable on a new thread. That thread launches the binary through
 * Exec, waits for it to exit, and reads one chunk of output into arrLines. It then posts message
 * 0, which redraws the window. In its finally block it posts message 1, which starts the next run
 * unless the case is released. The worker and myHandler share arrLines, mRefresh and number.
 */
package com.zallalio.aging.engine.testcase;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zallalio.aging.Exec;
import com.zallalio.aging.engine.BaseCase;
import com.zallalio.aging.engine.NetUtils;
import com.zallalio.aging.engine.http.FileUtils;
import com.zallalio.aging.xml.Node;
import com.zallalio.qa.R;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class CaseIperf extends BaseCase{
    public static final String TAG = "CaseIperf";

    String cmd;
    String receiver;

    private TextView sum;
    private TextView result;
    /**
     * Counts attempts that reached the try block. It is incremented on the worker thread after the
     * next run has been requested, and it is shown only once it is nonzero.
     */
    private int number;              //测试次数

    private TextView output_window;
    private ScrollView svMeminfo;
    private FileDescriptor mTermFd;
    private FileInputStream mTermIn;

    StringBuilder sb = new StringBuilder();

    /**
     * Set by the worker after the process exits. refeshOutputWindow rebuilds the text only while
     * the flag is set, and clears it under the same lock.
     */
    private boolean mRefresh = false;

    /**
     * Grows by one output chunk per successful read and is never cleared here, so the window keeps
     * the output of every run.
     */
    ArrayList<String> arrLines = new ArrayList<String>(24);

    private Handler myHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // 循环读取
                case 0:
                    refeshOutputWindow();
                    break;
                case 1:
                    // A released case starts no further run.
                    if (!isReleased()) {
                        startIperf();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Rebuilds the whole window text from arrLines on each refresh. The result label and the
     * scroll-to-bottom are updated even when there is nothing new.
     */
    private void refeshOutputWindow() {
        sb.setLength(0);

        if (mRefresh) {
            synchronized (this) {
                for (int i = 0; i < arrLines.size(); i++) {
                    sb.append(arrLines.get(i));
                    Log.w(TAG, "Line" + i + ": " + arrLines.get(i));
                }
                mRefresh = false;
            }
            output_window.setText(sb.toString());
            //统计并显示执行次数
            if (number != 0){
                sum.setText("执行次数："+number);
            }
        }
        result.setText(receiver);
        //刷新ScrollView到最底端
        svMeminfo.fullScroll(ScrollView.FOCUS_DOWN);
    }

    @Override
    protected void onInitialize(Node caseNode) {
        setView(R.layout.case_iperftest);
        initView();
    }

    private void initView(){
        output_window = (TextView) mView.findViewById(R.id.output_window);
        sum = (TextView) mView.findViewById(R.id.sum);
        result = (TextView) mView.findViewById(R.id.result);
        svMeminfo = (ScrollView) mView.findViewById(R.id.sv_meminfo);

        startIperf();
    }

    class TestRunnable implements Runnable {
        @Override
        public void run() {
            // This one-element array takes the child pid from createSubprocessV, and pid[0] is
            // then passed to Exec.waitFor.
            int[] pid = new int[1];
            //判断文件是否存在
            if(!FileUtils.checkFileExists("/system/bin/iperf")){
                return;
            }

            try {
                //拼接命令
                cmd = "/system/bin/iperf iperf -c "
                        + NetUtils.server
                        +" -p "
                        +NetUtils.port;

                mTermFd = Exec.createSubprocessV(cmd, pid);
                mTermIn = new FileInputStream(mTermFd);

                // The process is waited for before any read, so only output that is already
                // buffered is read.
                int ret = Exec.waitFor(pid[0]);
                Log.i(TAG, "  " + ret);
                mRefresh = true;

                try {
                    int len = 0;
                    byte[] buffer = new byte[512];
                    // This is a single read of at most 512 bytes. End of stream (-1) makes the
                    // String constructor throw, the outer catch handles it, and the next run is
                    // still posted.
                    len = mTermIn.read(buffer);
                    String s = new String(buffer, 0, len);
                    if (s.contains("connect failed")) {
                        Process ip = null;
                        ip.destroy();
                    } else {
                        // Output without "connect failed" is kept as one line and shown through
                        // message 0.
                        arrLines.add(new String(buffer, 0, len) + "\n");
                        myHandler.sendEmptyMessage(0);
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // The descriptor is closed whether or not the read succeeded.
                    Exec.close(mTermFd);
                }
            } catch (Exception e) {
                Log.d(TAG, "test readLine........IOException");
                e.printStackTrace();
            } finally {
                Log.d(TAG, "test readLine........finally");
                // Runs after both success and failure, so every attempt that reaches the try is
                // counted and followed by another run until the case is released.
                myHandler.sendEmptyMessage(1);

                cmd = null;
                number ++ ;
            }
        }
    }

    @Override
    protected boolean onCaseStarted() {
        return false;
    }

    @Override
    protected void onCaseFinished() {

    }

    @Override
    protected void onRelease() {

    }

    private void startIperf() {
        // Each call makes a new runnable and thread. The field holds only the most recent one.
        testRunnable = new TestRunnable();
        new Thread(testRunnable).start();
    }

    private TestRunnable testRunnable;

}
