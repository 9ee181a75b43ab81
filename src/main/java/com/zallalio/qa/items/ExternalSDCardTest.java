/*
 * Checks that an SD card is mounted and reports pass or fail through setTestResult. Each handled
 * message, and each media eject, unmount or mount broadcast, rescans the storage volumes.
 * setReceiver creates and registers that receiver against mContext, so it must run before any
 * broadcast can reach the test, and mContext must already be set by then. The test is offered only
 * when ro.platform.has.tfcard is true.
 */
package com.zallalio.qa.items;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.storage.VolumeInfo;
import android.util.Log;

import com.zallalio.PlatformUtils;
import com.zallalio.commonutilits.ToolsUtil;
import com.zallalio.qa.R;
import com.zallalio.qa.TestApp;

public class ExternalSDCardTest extends BaseTest {
	private static final String TAG = "SDCardTest";
	private IntentFilter mediaFilter;
	
    /** 消息 Handler */
    @Override
    public void onHandleMessage(int msg) {
        if (isSdcardExist()) {
		    setTestResult(1, 20);
			this.setPassed(true);

		} else {
		    setTestResult(0, 20);
		}
    }
    
    @Override
    public void setReceiver(int index) {
		Log.d(TAG, "setReceiver");
	    super.setReceiver(index);
		// Both branches rescan, so an eject and a mount are handled alike. The result follows the
		// volumes' state after the event, not the action's name.
		this.mReceiver = new BroadcastReceiver(){

			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (action == null)
					return;
				
				if(Intent.ACTION_MEDIA_EJECT.equals(action) || Intent.ACTION_MEDIA_UNMOUNTED.equals(action)) {
                    getSDStatus();
                } else if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
                    getSDStatus();
                }
			}	
		};
		
		this.mediaFilter = new IntentFilter();
		mediaFilter.addAction(Intent.ACTION_MEDIA_EJECT);
		mediaFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		mediaFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		// Media broadcasts carry a file URI, so without this data scheme the filter would match
		// none of them.
		mediaFilter.addDataScheme("file");
		mContext.registerReceiver(mReceiver, mediaFilter);
	}
    
    public void getSDStatus() {
		if (this.isSdcardExist()) {
		    setTestResult(1, 2);
			this.setPassed(true);
		} else {
		    setTestResult(0, 2);
		}
	}

	@Override
	public String getTestName() {
		return TestApp.getInstances().getResources().getString(R.string.str_sd_title);
	}

	@Override
	public boolean isNeedTest(Context context) {
		return ToolsUtil.checkPropBooleanValue("ro.platform.has.tfcard");
	}

	/**
	 * Returns true at the first volume that is a mounted, readable public volume on an SD disk.
	 * Null entries are skipped, and an empty list gives false.
	 */
	private boolean isSdcardExist() {
		for (VolumeInfo vol : PlatformUtils.getStorageVolumes()) {
			Log.d(TAG, "vol= " + vol);
			if (vol != null && vol.isMountedReadable() && vol.getType() == VolumeInfo.TYPE_PUBLIC
					&& vol.getDisk().isSd()) {
				return true;
			}
		}
		return false;
	}

}
