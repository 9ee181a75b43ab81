/*
 * Runs a network aging case that keeps switching Wi-Fi and Bluetooth on and off and counts rounds
 * in which nothing was found. onInitialize builds the views, registers netReceiver, starts the
 * Scanner loop that requests a Wi-Fi scan every 10 s, turns both radios on and schedules the timer
 * task. netReceiver refreshes the Ethernet state and IP on each registered broadcast and rebuilds
 * the SSID list when scan results arrive. The timer task alternates an open step with a
 * check-and-close step, sharing the type flag, the name lists and the counters with those
 * callbacks.
 */
package com.zallalio.aging.engine.testcase;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zallalio.aging.FileUtils;
import com.zallalio.aging.engine.BaseCase;
import com.zallalio.aging.engine.TaskUtils;
import com.zallalio.aging.engine.Utils;
import com.zallalio.aging.engine.testcase.entity.NameAdapter;
import com.zallalio.aging.xml.Node;
import com.zallalio.qa.R;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class CaseNetwork extends BaseCase {

	public List<ScanResult> mWifiList;
	private HashMap<Integer, String> hashMap = new HashMap<Integer, String>();
	private TextView sum;
	private List<String> list = new ArrayList<String>();
	private List<String> listBlue = new ArrayList<String>();
	private TextView state;
	private TextView ip_address;
	private TextView wire_less;
	private TextView bluetooth;
	private ListView listblue;
	private TextView blue_error;
	private TextView wifi_error;
	private NameAdapter blueAdapter;
	private NameAdapter wifiAdapter;
	private ListView listView;

	private BluetoothAdapter bluetoothAdapter;
	private TextView reboot_tip;

	/**
	 * True when the next timer run opens the radios, false when it checks and closes them.
	 */
	private boolean type = true;
	/**
	 * Set only inside openBlue's posted runnable, so it stays false until that runs; false also
	 * means no adapter, and Bluetooth is then left out of every round.
	 */
	private boolean buleEnbale;

	/**
	 * Counts rounds ending with an empty Bluetooth list while Bluetooth was enabled; wifier counts
	 * rounds with no SSIDs and total counts every checked round.
	 */
	private int blueer;
	private int wifier;
	private int total;

	/**
	 * Static because the static Scanner handler calls startScan on it, so it must be set before
	 * the first Scanner message is handled.
	 */
	public static WifiManager mWifiManager;
	private Scanner mScanner;

	private IntentFilter filter;

	/** Each timer run is half a round: the radios stay on, then off, this long. */
	private static final long ROUND_MS = 30000;
	private Timer mTimer = new Timer();

	private TimerTask task = new TimerTask() {
		@Override
		public void run() {
			// With ROUND_MS at 30000: at 30 s the radios are opened again (already on from
			// onInitialize), at 60 s the lists are checked and both radios closed, at 90 s
			// reopened, at 120 s checked, so total rises by one per minute.
			if (type) {
				if (buleEnbale) {
					openBlue();
				}
				openWifi();
				type = false;
			} else {
				if (listBlue.size() == 0) {
					if (buleEnbale) {
						blueer++;
					}
				}
				if (list.size() == 0) {
					wifier++;
				}
				total++;
				TaskUtils.handler().post(() -> {
					wifi_error.setText("wifi_error : " + wifier);
					blue_error.setText("bule_error : " + blueer);
					sum.setText("Total : " + total);
				});
				if (buleEnbale) {
					closeBule();
				}
				closeWifi();
				type = true;
			}
		}
	};

	private BroadcastReceiver netReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			initEth();
			initIpAddress();

			// Every registered action refreshes Ethernet state and IP, and ACTION_TIME_TICK makes
			// that happen at least once a minute, but only a scan-results broadcast rebuilds the
			// SSID list.
			if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
				updateWifiList();
			}
		}
	};

	@Override
	protected void onInitialize(Node args) {
		// The layout must be set before initView looks up views in mView, and mWifiManager before
		// the Scanner message triggers startScan.
		setView(R.layout.case_network);
		mWifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(
				Context.WIFI_SERVICE);
		mScanner = new Scanner(mContext);
		mScanner.sendEmptyMessage(0);

		initView();
		initRec();
		initIpAddress();
		openWifi();
		openBlue();
		mTimer.schedule(task, ROUND_MS, ROUND_MS);
	}

	public void closeWifi() {
		// Clearing the list and pausing the scan loop go through the handler, while Wi-Fi is
		// disabled directly on the calling thread.
		TaskUtils.handler().post(() -> {
			list.clear();
			updateWifiList();
			mScanner.pause();
		});
		mWifiManager.setWifiEnabled(false);
	}

	public void closeBule() {
		TaskUtils.handler().post(() -> {
			listBlue.clear();
			updateBuleListView();
			if (bluetoothAdapter != null) {
				bluetoothAdapter.disable();
			}
		});
	}

	public void openWifi() {
		mWifiManager.setWifiEnabled(true);
	}

	public void openBlue() {
		TaskUtils.handler().post(() -> {
			bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			if (null == bluetoothAdapter) {// 检查手机是否有蓝牙设备，有则获取蓝牙设配器
				bluetooth.setText("NO");
				buleEnbale = false;
				bluetooth.setTextColor(Color.parseColor("#ff0000"));
			} else {
				buleEnbale = true;
				if (!bluetoothAdapter.isEnabled()) {
					bluetoothAdapter.enable();
				}
			}
		});
	}

	private void initIpAddress() {
		if (Utils.isEthernetOn(mContext)) {
			ip_address.setText(Utils.getLocalIpAddress());
			wire_less.setTextColor(Color.parseColor("#00ff00"));
		} else {
			ip_address.setText("");
		}

	}

	private void initRec() {
		filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		filter.addAction(WifiManager.RSSI_CHANGED_ACTION);
		filter.addAction(Intent.ACTION_TIME_TICK);
		filter.addAction(Intent.ACTION_TIME_CHANGED);
		filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
		filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		filter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE);
		filter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE);

		mContext.registerReceiver(netReceiver, filter);
	}

	private void updateWifiList() {
		// One SSID is added per scan result, so duplicate names stay separate; 3 results give a
		// green "3", zero a red "0".
		mWifiList = mWifiManager.getScanResults();
		if (list == null)
			list = new ArrayList<String>();
		else
			list.clear();

		for (ScanResult result : mWifiList) {
			list.add(result.SSID);
		}
		if (list.size() != 0) {
			wire_less.setText(list.size() + "");
			wire_less.setTextColor(Color.parseColor("#00ff00"));
		} else {
			wire_less.setText(list.size() + "");
			wire_less.setTextColor(Color.parseColor("#ff0000"));
		}
		wifiAdapter.update(list);
	}

	private void updateListView() {
		wifiAdapter = new NameAdapter(mContext);
		listView.setAdapter(wifiAdapter);
	}

	private void updateBuleListView() {
		// With an empty list only the label changes to a red 0; the adapter gets new names only
		// when there are some.
		if (listBlue.size() != 0) {
			bluetooth.setText(listBlue.size() + "");
			bluetooth.setTextColor(Color.parseColor("#00ff00"));
			blueAdapter.update(listBlue);
		} else {
			bluetooth.setText(listBlue.size() + "");
			bluetooth.setTextColor(Color.parseColor("#ff0000"));
		}
	}

	private void initView() {
		listView = (ListView) mView.findViewById(R.id.list_view);
		state = (TextView) mView.findViewById(R.id.state);
		ip_address = (TextView) mView.findViewById(R.id.ip_address);
		wire_less = (TextView) mView.findViewById(R.id.wire_less);
		bluetooth = (TextView) mView.findViewById(R.id.bluetooth);
		listblue = (ListView) mView.findViewById(R.id.listblue);
		wifi_error = (TextView) mView.findViewById(R.id.wifi_error);
		blue_error = (TextView) mView.findViewById(R.id.blue_error);
		reboot_tip = (TextView) mView.findViewById(R.id.reboot_tip);
		sum = (TextView) mView.findViewById(R.id.sum);
		reboot_tip.setVisibility(View.GONE);
		initEth();
		updateListView();

		blueAdapter = new NameAdapter(mContext);

		listblue.setAdapter(blueAdapter);

	}

	/**
	 * A trailing newline in the eth0 speed text becomes M, so "100\n" shows as "100M"; after a
	 * read error the speed part stays empty.
	 */
	private void initEth() {
		if (Utils.isEthernetOn(mContext)) {
			String mSpeed = "";
			try {
				mSpeed = FileUtils.readString(new File("/sys/class/net/eth0/speed"));
			} catch (IOException e) {
				e.printStackTrace();
			}
			state.setText(mContext.getString(R.string.connect) + "   " + mSpeed.replace("\n", "M"));
			state.setTextColor(Color.parseColor("#00ff00"));
		} else {
			state.setText(R.string.disconnect);
			state.setTextColor(Color.parseColor("#ff0000"));
		}
	}

	/**
	 * Each message 0 requests a scan and posts the next message 10 s later, so one
	 * sendEmptyMessage(0) starts an endless loop that pause ends by removing the pending message;
	 * the handler uses the looper of the thread that constructs it.
	 */
	public static class Scanner extends Handler {
		private WeakReference<Context> contextWeakReference;

		public Scanner(Context context) {
			contextWeakReference = new WeakReference<>(context);
		}

		void pause() {
			removeMessages(0);
		}

		@Override
		public void handleMessage(Message msg) {
			mWifiManager.startScan();
			sendEmptyMessageDelayed(0, 10000);
		}
	}

	@Override
	protected boolean onCaseStarted() {
		return false;
	}

	@Override
	protected void onCaseFinished() {
		mContext.unregisterReceiver(netReceiver);
	}

	@Override
	protected void onRelease() {
		mTimer.cancel();
		mContext.unregisterReceiver(netReceiver);
	}

}
