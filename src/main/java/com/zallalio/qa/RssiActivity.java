/*
 * Shows a live Wi-Fi scan list and reports whether a test access point's signal lies in the
 * expected band. onCreate reads the band and test SSIDs from system properties and binds
 * RefushService; once connected, Wi-Fi is turned on if needed and the handler schedules a task
 * every 2 seconds. That task calls refush on the timer thread, then on the UI thread puts the list
 * in a new RssiAdapter and sets the activity result to 1 or 0, with curindex echoing the incoming
 * index. onStop cancels the timer and unbinds, and onRestart makes a new timer and binds again.
 */
package com.zallalio.qa;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zallalio.commonutilits.SystemProperties;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class RssiActivity extends BaseActivity {

    /**
     * Set on connection; the timer task calls refush on it, and onServiceConnected stores it
     * before posting the message that starts the task.
     */
    RefushService bindService;
    Intent mIntent;
    private ListView lView;
    /**
     * Copied from the launching intent's index extra, 0 if absent, and sent back as curindex.
     */
    private int mIndex;
    private List<ScanResult> result = null;

	private WifiManager wManger = null;

    Timer tsTimer;

    /**
     * Start values that init replaces from system properties, falling back to TestMainActivity's
     * names; the adapter and isWifiStrong compare against these, while RefushService orders rows
     * by TestMainActivity's fields.
     */
    public static String test_one = "VSWIFI_TEST2.4G";
    public static String test_two = "VSWIFI_TEST5G";
    public ServiceConnection conn = new ServiceConnection() {

        public void onServiceConnected(ComponentName name,
                IBinder service) {

	    bindService = ((RefushService.MyBinder) service).getService();
            // Scanning needs Wi-Fi on; wManger is already set because the connection callback
            // comes after onCreate has returned.
            if (!wManger.isWifiEnabled()) {
               wManger.setWifiEnabled(true);
            }
            handler.sendEmptyMessage(0);
        }

        public void onServiceDisconnected(ComponentName name) {
            Log.v("FirstActivity","unbindservice");
        }
    };

    /**
     * Created on the main thread without a Looper argument, so it handles messages there; each
     * message adds another repeating task to tsTimer.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            // Runs at once and then every 2000 ms on the timer's own thread, which is why all view
            // work is posted with runOnUiThread.
            tsTimer.schedule(new TimerTask() {

                @Override
                public void run() {
                    result = bindService.refush(wManger);
                    // A null list shows a toast and leaves the previous adapter on screen.
                    if (result == null) {
                        runOnUiThread(() -> Toast.makeText(RssiActivity.this,"no rssid found !!", Toast.LENGTH_LONG).show());
                    } else {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                // A new adapter is built on each tick rather than updating the old
                                // one.
                                BaseAdapter adapter = new RssiAdapter(RssiActivity.this, result);
                                adapter.notifyDataSetChanged();
                                lView.setAdapter(adapter);
                                // The result is set on every tick, so the caller receives the
                                // verdict of the last tick before the activity finishes.
                                if(isWifiStrong(result)) {
                                    Intent intent = new Intent();
                                    intent.putExtra("curindex", mIndex);
                                    RssiActivity.this.setResult(1, intent);
                                } else {
                                    Intent intent = new Intent();
                                    intent.putExtra("curindex", mIndex);
                                    RssiActivity.this.setResult(0, intent);
                                }
                            }
                        });
                    }
                }
            }, 0, 2000);
        }
    };

    /** The band a test AP's level must lie strictly inside, as the rows' label shows it. */
    private int mRssiMin;
    private int mRssiMax;

    /**
     * True if any test AP's level is strictly inside the band: with the default -70 and -45, -50
     * passes; -45 and -70 do not.
     */
    public boolean isWifiStrong(List<ScanResult> results) {
        for(ScanResult s: results){
            // Matching is by exact SSID; other networks never count, however strong their signal.
            if((s.SSID.equals(test_one) || s.SSID.equals(test_two))
                    &&  isWifiStrong(s.level)) {
                return true;
            }
        }
        return false;
    }

    protected void onCreate(Bundle savedInstanceState) {
        mIndex = getIntent().getIntExtra("index", 0);
        mIntent = new Intent(RssiActivity.this, RefushService.class);
        tsTimer = new Timer();
        // init runs before binding so the band and SSIDs are in place when the first rows are
        // drawn.
        init();
        Log.d("RssiActivity", "onCreate");
        // bindService returns at once; onServiceConnected runs later on the main thread, after
        // wManger and lView below have been set.
        bindService(mIntent, conn, Context.BIND_AUTO_CREATE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rssi);
        wManger = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        lView = (ListView) findViewById(R.id.listView1);
    }

    public void init() {
        // The property text is parsed as an int; unset properties give -70 and -45.
        mRssiMin = Integer.parseInt(SystemProperties.get("ro.wifi.rssimin", "-70"));
        mRssiMax = Integer.parseInt(SystemProperties.get("ro.wifi.rssimax", "-45"));
        test_one = SystemProperties.get("ro.wifi.2_4g.testap", TestMainActivity.test_one);
        test_two = SystemProperties.get("ro.wifi.5g.testap", TestMainActivity.test_two);
    }

    /**
     * Strict on both ends: with -70 and -45, -69 and -46 pass.
     */
    boolean isWifiStrong(int curRssi){
       return (curRssi > mRssiMin && curRssi < mRssiMax)? true:false;
    }
    @Override
    protected void onStop() {
        tsTimer.cancel();

      unbindService(conn);
        super.onStop();
    }

    /** Coming back after onStop binds again, on a new timer, as onCreate did. */
    @Override
    protected void onRestart() {
        super.onRestart();
        // A cancelled Timer cannot take new tasks, so a fresh one must exist before the next
        // connection schedules on it.
        tsTimer = new Timer();
        bindService(mIntent, conn, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("RssiActivity", "onDestroy");
    }
    /**
     * Rows for the given list, with each row's position used as its id.
     */
    class RssiAdapter extends BaseAdapter {
        private Context mCtx;
        private List<ScanResult> list;

        public RssiAdapter(Context c, List<ScanResult> list) {
            mCtx = c;
            this.list = list;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public ScanResult getItem(int pos) {
            return list.get(pos);
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        @SuppressLint("ResourceAsColor")
        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(mCtx).inflate(R.layout.item_rssi, null);
                holder.ssid = (TextView) convertView.findViewById(R.id.ssid_id);
                holder.imv = (ImageView) convertView.findViewById(R.id.wifi_ok);
                holder.rssi_value = (TextView) convertView.findViewById(R.id.rssi_value);
                holder.com_value = (TextView) convertView.findViewById(R.id.com_value);
                // Reads the properties again, so with the defaults the label shows (-70,-45); the
                // parentheses match the open range isWifiStrong tests.
                holder.com_value.setText("Effective Range:("+SystemProperties.get("ro.wifi.rssimin", "-70")+","+ SystemProperties.get("ro.wifi.rssimax", "-45")+")");
               ScanResult result = getItem(pos);
                // Test AP rows get green text at size 30 and a pass or fail icon; other rows hide
                // the icon and the range label.
                if (result.SSID.equals(test_one) || result.SSID.equals(test_two)) {
                    holder.com_value.setVisibility(View.VISIBLE);
                    holder.com_value.setTextColor(Color.GREEN);
                   if(isWifiStrong(result.level)) {
                      holder.imv.setImageResource(R.drawable.wifi_ok);
                    } else {
                      holder.imv.setImageResource(R.drawable.wifi_unok);
                    }
                   holder.ssid.setTextColor(Color.GREEN);
                   holder.rssi_value.setTextSize(30);
                   holder.ssid.setTextSize(30);
                   holder.rssi_value.setTextColor(Color.GREEN);
              } else {
                holder.imv.setVisibility(View.INVISIBLE);
                holder.com_value.setVisibility(View.INVISIBLE);
              }
             if(result.SSID.equals("")){
                 holder.ssid.setText("Invisible Name");
             }else {
                 holder.ssid.setText(result.SSID);
             }
             holder.rssi_value.setText("" + result.level);
             convertView.setTag(holder);
            } else {
              // The row is filled only when built, so a recycled one would keep another
              // result's texts and icon: a new row is built instead.
              return getView(pos, null, parent);
            }

            return convertView;

        }

    }
    /**
     * Row view references, attached to each built row with setTag.
     */
    private static class ViewHolder {
        TextView ssid;
        TextView rssi_value;
        TextView  com_value;
        ImageView imv;
    }

}
