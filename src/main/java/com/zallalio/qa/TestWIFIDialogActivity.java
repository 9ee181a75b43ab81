/*
 * Shows a dialog-sized window that lists a fixed set of test SSIDs with the signal level each had
 * in the latest Wi-Fi scan, and refreshes that list every second. onCreate sizes the window to 75%
 * of the screen width and 70% of its height, attaches the adapter and posts message 34. The
 * handler answers message 34 by calling scanWifiInfo and posting itself again 1000 ms later, until
 * onDestroy removes it. Each scan rebuilds testwifiMap with "-" for every name, fills in the level
 * of each matching scan result, and passes the entries to the adapter as WifiModel rows.
 */
package com.zallalio.qa;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zallalio.commonutilits.DensityUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

public class TestWIFIDialogActivity extends BaseActivity{
	public static final String TAG=TestWIFIDialogActivity.class.getSimpleName();
	private TextView count;
	private Handler handler=new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 34:
				// rescan every second while the dialog is shown
				scanWifiInfo();
				sendEmptyMessageDelayed(34, 1000);
				break;

			default:
				break;
			}
		}

	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_test_wifidialog);
		Window window=getWindow();
		WindowManager.LayoutParams params=window.getAttributes();
		params.width=(int)(DensityUtil.getScreenWidth(getApplicationContext())*0.75);
		params.height=(int)(DensityUtil.getScreenHeigth(getApplicationContext())*0.7);
		getWindow().setAttributes(params);
		listView=(ListView)findViewById(R.id.listview);
		adapter=new MyAdapter();
		listView.setAdapter(adapter);
		// The handler was created on the main thread, so this message is handled on a later loop
		// pass, after count below has been looked up.
		handler.sendEmptyMessage(34);
		count=(TextView)findViewById(R.id.count);
	}

	private Map<String,String> testwifiMap;
	/**
	 * The map is rebuilt on every scan, so a name missing from this scan shows "-" again instead
	 * of a stale level. TreeMap orders the rows by key, e.g. "VSWIFI_TEST2.4G" before
	 * "VSWIFI_TEST2.4G_01" before "VSWIFI_TEST5G".
	 */
	private void initMap(){
		testwifiMap=new TreeMap<String, String>();
		testwifiMap.put("VSWIFI_TEST2.4G","-");
		testwifiMap.put("VSWIFI_TEST2.4G_01","-");
		testwifiMap.put("VSWIFI_TEST2.4G_02","-");
		testwifiMap.put("VSWIFI_TEST2.4G_03","-");
		testwifiMap.put("VSWIFI_TEST5G","-");
		testwifiMap.put("VSWIFI_TEST5G_01","-");
		testwifiMap.put("VSWIFI_TEST5G_02","-");
		testwifiMap.put("VSWIFI_TEST5G_03","-");
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		handler.removeMessages(34);
	}

	List<ScanResult> mWifiList=new ArrayList<ScanResult>();

	private void scanWifiInfo(){
		initMap();
		Log.d(TAG,"======scanWifiInfo=====");
		WifiManager wifiManager=(WifiManager) getSystemService(Context.WIFI_SERVICE);
		// startScan only requests a scan, and getScanResults returns the newest results the
		// manager has, so one pass may show levels from an earlier scan.
		wifiManager.setWifiEnabled(true);
		wifiManager.startScan();
		if(mWifiList.size()>0){
			mWifiList.clear();
		}
		mWifiList=wifiManager.getScanResults();
		// On a null or empty result, the count label and the rows keep their values from the
		// previous pass.
		if(mWifiList!=null&&mWifiList.size()>0){
			count.setText("热点统计: "+mWifiList.size());
			List<WifiModel> datas=new ArrayList<WifiModel>();
			Iterator<ScanResult> it=mWifiList.iterator();
			while(it.hasNext()){
				ScanResult scanResult = (ScanResult)it.next();
				Log.d(TAG,"ssid for scan -> " + scanResult.SSID);
				String SSID = scanResult.SSID;
				if(!TextUtils.isEmpty(SSID)){
					// Quote characters are stripped so that a quoted SSID still matches its plain
					// key.
					String trimmedSsid = SSID.replace("\"", "");
					Log.d(TAG, "SSID= "+trimmedSsid);
					if(testwifiMap.containsKey(trimmedSsid)){
						// The level is stored as text, e.g. -45 becomes "-45". If several access
						// points share an SSID, the last one iterated wins.
						testwifiMap.put(trimmedSsid, scanResult.level+"");
					}
				}
			}
			Iterator<Entry<String, String>> iter=testwifiMap.entrySet().iterator();
			while(iter.hasNext()){
				Entry<String, String> entry=(Entry<String, String>)iter.next();
				datas.add(new WifiModel(entry.getKey(), entry.getValue()));
			}
			if(datas.size()>0){
				adapter.setDatas(datas);
			}
		}
	}

	private MyAdapter adapter;
	private ListView listView;


	/**
	 * Binds WifiModel rows to list items. It keeps the list reference passed to setDatas and
	 * redraws on each call.
	 */
	public class MyAdapter extends BaseAdapter{
		private List<WifiModel> datas;

		public void setDatas(List<WifiModel> datas) {
			this.datas = datas;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			// Shows zero rows until the first successful scan calls setDatas.
			return datas==null?0:datas.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(null==convertView){
				// A new row view is inflated only when there is none to recycle; recycled views
				// are just re-bound below.
				convertView=getLayoutInflater().inflate(R.layout.activity_wifi_tested_list_item,null);
			}
			TextView name=(TextView)convertView.findViewById(R.id.tv_name);
			TextView value=(TextView)convertView.findViewById(R.id.tv_value);

			name.setText(datas.get(position).name);
			value.setText(""+datas.get(position).value);
			return convertView;
		}
	}
	/**
	 * One list row: the SSID, and either its level as text or "-" when it was not seen.
	 */
	private class WifiModel {
		public String name;
		public String value;
		public WifiModel(String name,String value){
			this.name=name;
			this.value=value;
		}
	}

}
