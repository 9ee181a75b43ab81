/*
 * Runs the commands listed in config/command.txt under a given base path and reports a pass only
 * if every one succeeds. exeCmdTest shows a loading dialog on the caller's activity. On a single
 * background thread it then reads the file line by line, applies settings put commands through
 * Settings, runs the rest through DeviceUtils and sends the outcome to mHandler. mHandler updates
 * the pass state, the result and the dialog. The same executor then runs config/shell_command.sh
 * if that file exists, so the script always starts after the command list has finished.
 */
package com.zallalio.qa.items;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.zallalio.commonutilits.DeviceUtils;
import com.zallalio.commonutilits.ToolsUtil;
import com.zallalio.qa.CommandResult;
import com.zallalio.qa.CustomLoadingDialog;
import com.zallalio.qa.R;
import com.zallalio.qa.TestApp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shell命令测试项目
 **/
public class ShellCommandTest extends BaseTest {
	private static final String TAG = "ShellCommandTest";
	/**
	 * A single worker thread, so the command list and the script run one after the other and never
	 * together; mResultMap is written only from that thread.
	 */
	private ExecutorService executorService = Executors.newSingleThreadExecutor();
	private CustomLoadingDialog mCustomLoadingDialog = null;
	/**
	 * Holds the output of each command from the last run, keyed by command text. It is cleared at
	 * the start of each run, so a duplicated line keeps only its last output.
	 */
	private Map<String, String> mResultMap = new HashMap<>();
	/**
	 * Uses the looper of the thread that built the test. what 1 carries a map of the successful
	 * commands; what 0 carries the set of failed ones, or null when reading the file threw.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {

			boolean isPassed = (msg.what == 1);
            Log.d(TAG, "isPassed: " + isPassed);
            if (!isPassed) {
                setPassed(isPassed);
                Set<String> set = (Set<String>) msg.obj;
                setTestResult(0, 20);

                if (mCustomLoadingDialog != null){
					mCustomLoadingDialog.stopImageViewAnima();
					// sendEmptyMessage(0) from the catch leaves obj null, so this text appears for
					// any exception raised while reading or running the commands.
					if (set != null){
						mCustomLoadingDialog.getTextView().setText(set.toString());
					}else{
						mCustomLoadingDialog.getTextView().setText("Shell命令执行失败, 命令文件不存在!");
					}
					mCustomLoadingDialog.getTextView().setTextColor(Color.RED);
				}
            } else {
				Map<String, String> map = (Map<String, String>) msg.obj;
                setPassed(isPassed);
                setTestResult(1, 20);
				if (mCustomLoadingDialog != null){
					// The dialog update is posted, and the dismiss runs three seconds later;
					// onDestroy removes both if they are still pending.
					mHandler.post(() ->{
						mCustomLoadingDialog.stopImageViewAnima();
						mCustomLoadingDialog.getTextView().setText("Shell命令执行完成!");
						mCustomLoadingDialog.getTextView().setTextColor(
								TestApp.getInstances().getColor(R.color.Green));
						mHandler.postDelayed(() -> {
							mCustomLoadingDialog.dismiss();
						}, 3*1000);
					});
				}

            }
		}
	};
	/** 获取测试项目名称 */
	@Override
	public String getTestName()
	{
		return TestApp.getInstances().getResources()
				.getString(R.string.shell_command_test);
	}

	/** 判断工程选项是否支持该测试, 不支持退出 */
	@Override
	public boolean isNeedTest(Context context)
	{
	    Log.d(TAG, "isNeedTest, ------> " + ToolsUtil.USE_COMMAND);
		return ToolsUtil.USE_COMMAND;
	}

	@Override
	public void onHandleMessage(int what) {
	    Log.d(TAG, "onHandleMessage, ------> " + what);
	}
	
	public void exeCmdTest(Context context, String mCommandBasePath) {
	    // An existing mContext is kept; checkAndFilterCmd needs it for the content resolver.
	    if (mContext == null) {
	        mContext = context;
        }
	    Log.d(TAG, "exeCmdTest, ------> " + mCommandBasePath
						+ ", mCustomLoadingDialog is null: " + (mCustomLoadingDialog == null));

		if (!ToolsUtil.USE_COMMAND){
			return;
		}

		// context must be an Activity. The dialog is shown only while that activity is not
		// finishing, and one dialog instance is reused across runs.
		Activity activity = ((Activity)context);
		if (!activity.isFinishing()){
			// 创建并弹出弹框
			if (mCustomLoadingDialog == null){
				mCustomLoadingDialog = new CustomLoadingDialog(activity);
			}
			mCustomLoadingDialog.show();
		}

		executorService.execute(() -> {
			mResultMap.clear();
			BufferedReader commandReader = null;
			FileInputStream fs = null;
			try{
				// A missing file throws here and is reported as a failure with no command set.
				File commandFile = new File(mCommandBasePath + "/config/command.txt");
				fs = new FileInputStream(commandFile);
				// The file is read as GB2312 text with a 4096-character buffer; blank lines and
				// lines that start with # are skipped.
				commandReader = new BufferedReader(new InputStreamReader(fs, "GB2312"), 4096);

				String command = null;
				Set<String> failedCmd = new HashSet<>();
				Map<String, String> successCmd = new HashMap<>();
				while ((command = commandReader.readLine()) != null) {
					if (!TextUtils.isEmpty(command)
							&& !command.startsWith("#")){
						// A null result means the command was not applied in-process, so it is run
						// as a shell command instead.
						CommandResult result = checkAndFilterCmd(command);
						if (result == null){
							result = DeviceUtils.executeCmd(command);
						}
						if (!result.isSuccess){
							failedCmd.add(command);
						} else {
							successCmd.put(command, result.result);
						}
						mResultMap.put(command, result.result);
					}
				}

				// Any failure decides the outcome. For example, three commands with one failing
				// send what 0 with just that one command.
				Message msg = new Message();
				if (failedCmd.size() > 0){
					msg.what = 0;
					msg.obj = failedCmd;
				}else{
					msg.what = 1;
					msg.obj = successCmd;
				}
                mHandler.sendMessage(msg);
			} catch (Exception e){
				mHandler.sendEmptyMessage(0);
			}finally {
                if (commandReader != null){
                    try {
                        commandReader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (fs != null){
                    try {
						fs.close();
                    }catch (Exception e){

                    }
                }
            }
        });

		testExecuteShell(mCommandBasePath);
	}

    /**
     * Returns a success result only for "settings put <system|global|secure> <name> <value>", and
     * words after the value are ignored. Any other command, a put with fewer words, an unknown
     * table or a thrown exception returns null, so the caller runs the line through the shell.
     */
    private CommandResult checkAndFilterCmd(String command) {
	    if (TextUtils.isEmpty(command)) {
            return null;
        }
        // Only the words of the command ignore case: a setting's name and value keep theirs.
        String[] split = command.split(" ");
        CommandResult result = null;
        switch (split[0].toLowerCase()) {
            case "settings":
                // settings with any first argument other than put falls through as null. A bare
                // "settings" passes this check but fails the length test below.
                if (split.length > 1 && !"put".equalsIgnoreCase(split[1])) { // settings get global xxx
                    break;
                }

                if (split.length >= 5) { // settings put global xxx 0|1
                    String type = split[2].toLowerCase();
                    String action = split[3];
                    String value = split[4];
                    try {
                        if ("system".equals(type)) {
                            Settings.System.putString(mContext.getContentResolver(), action, value);
                            result = new CommandResult(true, "");
                        }else if ("global".equals(type)) {
                            Settings.Global.putString(mContext.getContentResolver(), action, value);
                            result = new CommandResult(true, "");

                        }else if ("secure".equals(type)) {
                            Settings.Secure.putString(mContext.getContentResolver(), action, value);
                            result = new CommandResult(true, "");
                        }
                    } catch (Exception e) {
                    }
                }
                break;
		}
		return result;
	}

	private void testExecuteShell(String dirPath){
		executorService.execute(() -> {
			// Queued behind the command list on the same executor; its outcome is not reported.
			File file = new File(dirPath + "/config/shell_command.sh");
			if (file.exists()){
				DeviceUtils.executeCmd("sh " + dirPath + "/config/shell_command.sh");
			}
		});
	}
	
	@Override
	public void onDestroy() { // 销毁时调用，资源回收

        // mContext is cleared as well, so the next exeCmdTest takes the context it is given.
        if (mCustomLoadingDialog != null && mCustomLoadingDialog.isShowing()) {
            mCustomLoadingDialog.dismiss();
        }
        mCustomLoadingDialog = null;
        this.mHandler.removeCallbacksAndMessages(null);
        mContext = null;
    }
    
}
