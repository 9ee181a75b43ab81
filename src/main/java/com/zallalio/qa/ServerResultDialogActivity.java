/*
 * Shows a dialog-sized screen that sends the MAC from the launching intent to a factory HTTP
 * server, lists fields of the first record returned and marks the result OK or NG. onCreate first
 * looks for a USB storage root holding a marker directory, and creatUrl reads the server ip and
 * port from a config file there, falling back to the field defaults. initView then shows the
 * address, the local IP and a background reachability probe, which reports back through the
 * handler as message 13. A connectivity receiver repeats the IP display and the probe on each
 * network broadcast until onDestroy. uploadToVsServer filters the response by the step extra (3 or
 * 4) and by initMap's keys before MyAdapter draws the rows.
 */
package com.zallalio.qa;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.zallalio.commonutilits.ActivityManager;
import com.zallalio.commonutilits.DensityUtil;
import com.zallalio.commonutilits.StorageDeviceUtils;
import com.zallalio.commonutilits.SystemProperties;
import com.zallalio.commonutilits.StorageInfo;
import com.zallalio.commonutilits.http.HttpCallbackStringListener;
import com.zallalio.commonutilits.http.HttpUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerResultDialogActivity extends BaseActivity {

    private static final String TAG = ServerResultDialogActivity.class.getSimpleName();
    private ListView listView;
    private MyAdapter adapter;
    private TextView tv_result;
    private EditText tv_barcode;
    private String usb_root_path;
    private View result_box;
    private TextView tv_ok_ng;
    private TextView tv_ip;
    private TextView tv_port;
    private TextView tv_network;
    private TextView tv_server;
    private int step;
    private String serverUrl;
    /**
     * Created with the no-argument constructor while the activity is constructed, so it is bound
     * to that thread's looper and handleMessage can touch views. It only reacts to what == 13,
     * which setLocalIp's probe sends with arg1 1 for a reachable server and 0 otherwise.
     */
    private  Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what == 13){
                if(msg.arg1 == 1){
                    tv_server.setText("服务器状态：已连接");
                }else{
                    tv_server.setText("服务器状态：未连接");
                }
            }

        }
    };



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_server_result);
        // Stores the USB root in usb_root_path as a side effect; creatUrl below reads that field,
        // so this call must come first.
        canLaunchAuto();
        // Also overwrites the ip and port fields from the USB config, so initView, which prints
        // them, and the probe, which uses them, must run after it.
        serverUrl = creatUrl();
        initView();
        initMap();
        // 根据屏幕宽高设置弹窗大小
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // The window takes 80% of the screen width and 70% of its height; for example, a 1920x1080
        // screen gives a 1536x756 window.
        params.width = (int) (DensityUtil.getScreenWidth(getApplicationContext()) * 0.8);
        params.height = (int) (DensityUtil.getScreenHeigth(getApplicationContext()) * 0.7);
        getWindow().setAttributes(params);
        this.setFinishOnTouchOutside(false);
        closeAndroidPDialog();
        tv_result = findViewById(R.id.tv_result);
        canLaunchAuto();
        tv_barcode = findViewById(R.id.tv_barcode);
        tv_barcode.requestFocus();
        listView = findViewById(R.id.lisview);
        String mac = getIntent().getStringExtra("mac");
        // Defaults to 3 when the intent has no step extra; only 3 and 4 have special handling in
        // the back key and in the response filtering.
        step = getIntent().getIntExtra("step", 3);
        Log.d(TAG, "step= " + step);
        Map<String, Object> map = new HashMap<>();
        map.put("mac", mac);
        // The request body is the JSON form of this map, a single "mac" entry; a null MAC still
        // counts as one entry, so the size check in uploadToVsServer does not stop it.
        uploadToVsServer(map);
        tv_barcode.setText(mac);
        // Registered last, after initView has found tv_network and tv_server, which setLocalIp
        // writes to.
        regisNetworkBraodcast();
    }

    /**
     * Only the keys are read, through containsKey in uploadToVsServer, to drop those fields from
     * the displayed record; the empty values are never used.
     */
    private Map<String, String> initMap;

    private void initMap() {
        initMap = new HashMap<>();
        initMap.put("apkVersion","");
        initMap.put("device","");
        initMap.put("board","");
        initMap.put("firmware","");
        initMap.put("android","");
        initMap.put("fingerprint","");
        initMap.put("ddr","");
        initMap.put("flash","");
        initMap.put("buildtime","");
        initMap.put("resolution","");
        initMap.put("outmode","");
        initMap.put("density","");
        initMap.put("ipaddress","");
    }

    private NetworkReceiver receiver;

    /**
     * The receiver listens for connectivity changes and is unregistered in onDestroy; the null
     * check there keeps a second unregister from happening.
     */
    private void regisNetworkBraodcast() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        receiver = new NetworkReceiver();
        registerReceiver(receiver, filter);
    }

    private class NetworkReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            setLocalIp();
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
    }

    /**
     * Defaults, used when there is no USB config or it lacks these keys. The factory server's
     * address can also be set in persist.sys.factory.server.
     */
    private String ip=SystemProperties.get("persist.sys.factory.server", "172.16.16.36");
    private String port="8181";

    /**
     * The result box starts hidden and the label starts at NG, so the screen shows NG until a
     * response sets it otherwise.
     */
    private void initView() {
        result_box = findViewById(R.id.result_box);
        result_box.setVisibility(View.GONE);
        tv_ok_ng = findViewById(R.id.tv_ok_ng);
        tv_ip = findViewById(R.id.tv_ip);
        tv_port = findViewById(R.id.tv_port);
        tv_network = findViewById(R.id.tv_network);
        tv_server = findViewById(R.id.tv_server);
        tv_ip.setText("服务器IP: "+ip);
        tv_port.setText("端口："+port);
        setLocalIp();
        setPassed(false);
    }

    private void setPassed(boolean isPass) {
        if (isPass) {
            tv_ok_ng.setBackgroundResource(R.drawable.passed_bg);
            tv_ok_ng.setText("OK");
        } else {
            tv_ok_ng.setBackgroundResource(R.drawable.failed_bg);
            tv_ok_ng.setText("NG");
        }
    }

    /**
     * Whatever the argument, the probed address is rebuilt from the ip and port fields, without
     * the request path. Only HTTP status 200 counts as connected; a bad URL, a refused connection
     * or a connect timeout of 5 seconds all give false. This blocks, so it is only called from the
     * probe thread in setLocalIp.
     */
    public boolean isConnectByHttp(String serverUrl) {
        Log.e(TAG, "checked url---->" + serverUrl);
        serverUrl = "http://"+ip+":"+port;
        HttpURLConnection connection = null;
        try {
            URL url = new URL(serverUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(5000);
            Log.e(TAG, "code= " + connection.getResponseCode());
            if (connection.getResponseCode() == 200) {
                return true;
            }
            return false;
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void setLocalIp() {
        // Returns early when the views are not yet bound, because the receiver may call this at
        // any time after registration.
        if (tv_network == null) return;
        if (hasNetwork(getApplicationContext())) {
            String connectType = "";
            // Only mode 1 is labelled wired; mode 2 and any other active type fall into the WIFI
            // label.
            if (getNetMode(getApplicationContext()) == 1) {
                connectType = "有线";
            } else {
                connectType = "WIFI";
            }
            tv_network.setText("本地IP: "+getIpAddress(getApplicationContext()) + "(" + connectType + ")");
            // The probe runs on a fresh single-thread executor because isConnectByHttp does
            // network I/O, which cannot run on the main thread; the result returns through handler
            // as message 13.
            ExecutorService probe = Executors.newFixedThreadPool(1);
            probe.submit(new Runnable() {
                @Override
                public void run() {
                    Message msg = Message.obtain();
                    msg.what=13;
                    msg.arg1=isConnectByHttp(serverUrl)?1:0;
                    handler.sendMessage(msg);
                }
            });
            // Its thread ends once the probe has run.
            probe.shutdown();

        } else {
            tv_network.setText("本地IP: 未连接");
            // Without a network the server label is set directly, with no probe started.
            tv_server.setText("服务器状态：未连接");
        }
    }


    // 0,不可用 1 有线 2 wifi
    public static int getNetMode(Context cxt) {
        // Stays 0 for no active network, an unavailable one, or an active type other than ethernet
        // or Wi-Fi.
        int netstatus = 0;
        ConnectivityManager connectivityManager = (ConnectivityManager)
                cxt.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkINfo = connectivityManager.getActiveNetworkInfo();
        if (networkINfo == null) {
            return netstatus;
        }
        boolean connect = networkINfo.isAvailable();
        Log.d(TAG, "网络连接 ="+connect+"，连接方式：" + networkINfo.getType() + " ," + networkINfo.getTypeName());
        if (!connect) {
            return netstatus;
        } else {
            // Any other type, such as mobile, returns 0.
            if (networkINfo.getType() == ConnectivityManager.TYPE_ETHERNET) {//判断是有线网络连接状态
                netstatus = 1;
            } else if (networkINfo.getType() == ConnectivityManager.TYPE_WIFI) {//判断是wifi连接状态
                netstatus = 2;
            }
        }
        return netstatus;
    }


    /**
     * Walks every interface and address and returns the first address that is neither loopback nor
     * link-local and passes validate, which keeps only dotted IPv4 text. The finded flag stops the
     * outer loop once the inner break has found one. Returns null when nothing matches or the
     * interface listing throws SocketException.
     */
    private static String getLocalIpV4Address() {
        String netip = null;

        Enumeration<NetworkInterface> interfaces = null;
        try {
            interfaces = NetworkInterface.getNetworkInterfaces();
            InetAddress ip = null;
            boolean finded = false;// 是否找到外网IP
            while (interfaces.hasMoreElements() && !finded) {
                NetworkInterface ni = interfaces.nextElement();
                Enumeration<InetAddress> address = ni.getInetAddresses();
                while (address.hasMoreElements()) {
                    ip = address.nextElement();
                    // 跳过回环和链路本地地址
                    if (!ip.isLoopbackAddress() && !ip.isLinkLocalAddress()) {
                        String hostAddress = ip.getHostAddress();
                        if (!"127.0.0.1".equals(hostAddress) && validate(hostAddress)) {
                            netip = hostAddress;
                            finded = true;
                            break;
                        }
                    }
                }
            }
        } catch (SocketException e) {
            Log.e(TAG, "localip exception -> " + e.getMessage());
        }
        return netip;
    }

    /**
     * 验证ip是否合法
     */
    private static final Pattern PATTERN = Pattern.compile("^(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5])$");

    public static boolean validate(String ip) {
        return PATTERN.matcher(ip).matches();
    }

    /**
     * Prefers a connected ethernet network, reading the address from the interfaces; otherwise
     * uses the Wi-Fi connection's integer address. Returns an empty string when neither is
     * connected.
     */
    public static String getIpAddress(Context cxt) {
        String ip = "";
        ConnectivityManager connManager = (ConnectivityManager) cxt.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = connManager.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
        NetworkInfo wifiInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (ni != null && ni.isConnected()) {
            ip = getLocalIpV4Address();
            Log.d(TAG, "本地ip-----> " + ip);
        } else if (wifiInfo != null && wifiInfo.isConnected()) {
            WifiManager wifiManager = (WifiManager) cxt.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wInfo = wifiManager.getConnectionInfo();
            ip = intToIp(wInfo.getIpAddress());
            Log.d(TAG, "wifi_ip地址------> " + ip);
        }
        return ip;
    }

    public static String intToIp(int i) {
        return (i & 0xFF) + "." +
                ((i >> 8) & 0xFF) + "." +
                ((i >> 16) & 0xFF) + "." +
                (i >> 24 & 0xFF);
    }


    /**
     * Checks only that an active network exists and is available, not that the server can be
     * reached; any Throwable is printed and gives false.
     */
    public static boolean hasNetwork(Context context) {
        boolean bisConnFlag = false;
        try {

            ConnectivityManager conManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo network = conManager.getActiveNetworkInfo();
            if (network != null && network.isAvailable()) {
                bisConnFlag = true;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return bisConnFlag;
    }

    @SuppressLint("PrivateApi")
    private void closeAndroidPDialog() {
        try {
            Class<?> aClass = Class.forName("android.content.pm.PackageParser$Package");
            Constructor declaredConstructor = aClass.getDeclaredConstructor(String.class);
            declaredConstructor.setAccessible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            Class<?> cls = Class.forName("android.app.ActivityThread");
            Method declaredMethod = cls.getDeclaredMethod("currentActivityThread");
            declaredMethod.setAccessible(true);
            Object activityThread = declaredMethod.invoke(null);
            Field mHiddenApiWarningShown = cls.getDeclaredField("mHiddenApiWarningShown");
            mHiddenApiWarningShown.setAccessible(true);
            mHiddenApiWarningShown.setBoolean(activityThread, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Only USB devices (deviceType 1) are checked, and the first whose root holds the marker
     * directory wins; its root path becomes usb_root_path. When none qualifies, usb_root_path
     * stays null and creatUrl keeps the default ip and port.
     */
    private boolean canLaunchAuto() {
        List<StorageInfo> list = new StorageDeviceUtils(getApplicationContext()).getAllStorageDevice(getApplicationContext());
        if (list == null || list.size() <= 0) {
            Log.d(TAG, "Undetected usb devices.");
            return false;
        }
        boolean existUSBRoot = false;
        for (StorageInfo info : list) {
            // 只检查USB设备
            if (info.deviceType != 1) continue;
            File usbRootDir = new File(info.path, "VideoStrong");
            if (usbRootDir.exists() && usbRootDir.isDirectory()) {
                existUSBRoot = true;
                usb_root_path = info.path;
                break;
            } else {
                Log.d(TAG, "The dir VideoStrong was not found in usb root path.");
                continue;
            }
        }
        return existUSBRoot;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only at step 4 does back both close this screen and clear every activity through the
        // shared ActivityManager; at other steps the default back handling applies.
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
            if (step == 4) {
                this.finish();
                ActivityManager.getActivityManager().removeAllActivity();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private void uploadToVsServer(Map<String, Object> param) {
        // An empty or null map returns before any request, leaving the label at NG and the result
        // text unchanged.
        if (param == null || param.size() <= 0) {
            Log.d(TAG, "upload params is null or size less than 0");
            return;
        }
        Log.d(TAG, param.toString());
        HttpUtils.doPost(getApplicationContext(), serverUrl, new Gson().toJson(param), new HttpCallbackStringListener() {
            @Override
            public void onSuccess(String response) {
                Log.d(TAG, "===============upload response=============");
                Log.d(TAG, response);
                // An empty body counts as a failure: NG, with the result text and box left
                // unchanged.
                if (TextUtils.isEmpty(response)) {
                    setPassed(false);
                    return;
                }
                try {
                    JSONObject responseByJson = new JSONObject(response);
                    // A "code" other than 1 shows the server's "msg" and hides the box; a missing
                    // "code" or "msg" throws JSONException and lands in the catch below.
                    if (responseByJson.getInt("code") == 1) {
                        // Gson maps the JSON to plain Maps and Lists, with numbers as Double,
                        // which is why the Double case below converts values back to int.
                        Map map = new Gson().fromJson(response, Map.class);
                        Object datas = map.get("data");
                        if (datas != null && datas instanceof List) {
                            final List list = (List) datas;
                            if (list != null && list.size() > 0) {
                                tv_result.setText("");
                                result_box.setVisibility(View.VISIBLE);
                                // When several records match, only the count is shown as text and
                                // only the first record is listed.
                                if (list.size() > 1) {
                                    tv_result.setText("查询到" + list.size() + "条记录");
                                }

                                Map mapData = (Map) list.get(0);
                                Set<Map.Entry<String, Object>> entrys = mapData.entrySet();
                                Iterator<Map.Entry<String, Object>> iterator = entrys.iterator();
                                StringBuilder sb = new StringBuilder();
                                List<String> listData = new ArrayList<>();
                                while (iterator.hasNext()) {
                                    Map.Entry item = iterator.next();
                                    Log.d(TAG, item.getKey() + ": " + item.getValue());

                                    // Fields named in initMap are never listed, whatever the step.
                                    if (initMap.containsKey(item.getKey())) {
                                        continue;
                                    }

                                    // At step 3 the step-4 result fields are hidden; note that
                                    // "resetRes" is not in that list, so it still shows at step 3.
                                    if(step == 3 && doNotShowOnStep3Final((String) item.getKey())){
                                        continue;
                                    }

                                    Object obj = item.getValue();

                                    // Both a JSON null and the literal string "null" show as
                                    // "unknown".
                                    if (obj == null || "null".equals(obj)) {
                                        obj = "unknown";
                                    }

                                    // Truncates toward zero, so 3.0 shows as 3 and 2.7 as 2.
                                    if(obj != null && obj instanceof Double){
                                        obj = ((Double) obj).intValue();
                                    }

                                    if (obj instanceof Boolean) {
                                        boolean o = (boolean) obj;
                                        // At step 3 every boolean is listed. At other steps a
                                        // false value is always listed, and a true value only at
                                        // step 4 for keys in isStep4Data. For example, at step 4
                                        // "checkMac":true and "wifi":false are listed, while
                                        // "wifi":true is not.
                                        if((step == 3 ) || !o || (step == 4 && isStep4Data((String) item.getKey()))) {
                                            String app = item.getKey() + ":" + obj;
                                            sb.append(app + "\n");
                                            listData.add(app);
                                        }
                                    } else {
                                        String app = item.getKey() + ":" + obj;
                                        sb.append(app + "\n");
                                        listData.add(app);
                                    }
                                }
                                adapter = new MyAdapter(listData);
                                listView.setAdapter(adapter);
                                // The verdict comes from step3Res first: missing, null or false
                                // gives NG. When it is true, step 3 uses resetRes (NG if null, OK
                                // if absent, otherwise its value), and other steps use step4Res
                                // (NG if null, otherwise its value).
                                if(mapData.containsKey("step3Res")){
                                    Object step3Res = mapData.get("step3Res");
                                    if (step3Res == null) {
                                        setPassed(false);
                                    } else {
                                        if ((Boolean) step3Res) {
                                            if (step == 3) {
                                                if(mapData.containsKey("resetRes")){
                                                    Object resetResObj = mapData.get("resetRes");
                                                    Log.d("yw", "resetResObj---> "+resetResObj);
                                                    if (resetResObj == null) {
                                                        Log.d("yw", "resetResObj....null");
                                                        setPassed(false);
                                                    } else {
                                                        Log.d("yw", "resetResObj....check value");

                                                        boolean res = (boolean) resetResObj;
                                                        setPassed(res);
                                                    }
                                                } else {
                                                    setPassed(true);
                                                }
                                            } else {
                                                // If step4Res is absent, the label is left as it
                                                // was, which is NG from initView for the single
                                                // request this screen makes.
                                                if(mapData.containsKey("step4Res")){
                                                    Object step4Res = mapData.get("step4Res");
                                                    if (step4Res == null) {
                                                        setPassed(false);
                                                    } else {
                                                        boolean res = (boolean) step4Res;
                                                        setPassed(res);
                                                    }
                                                }
                                            }
                                        } else {
                                            setPassed(false);
                                        }
                                    }
                                }else {
                                    setPassed(false);
                                }
                            } else {
                                setPassed(false);
                                tv_result.setText("未查询到相关记录");
                                // Setting null data makes getCount return 0, so notifying the
                                // adapter clears any rows still shown.
                                if (adapter != null) {
                                    adapter.setDatas(null);
                                    adapter.notifyDataSetChanged();
                                }
                                result_box.setVisibility(View.VISIBLE);
                            }
                        } else {
                            setPassed(false);
                            tv_result.setText("未查询到相关记录");
                            result_box.setVisibility(View.VISIBLE);
                        }
                    } else {
                        setPassed(false);
                        tv_result.setText("数据获取失败(" + responseByJson.getString("msg") + ")");
                        result_box.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    setPassed(false);
                    tv_result.setText("数据获取失败(" + e.getMessage() + ")");
                    result_box.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(Exception e) {
                setPassed(false);
                Log.e(TAG, "upload fail " + e.getMessage());
                tv_result.setText("数据获取失败(" + e.getMessage() + ")");
            }
        });
    }

    /**
     * Same list as doNotShowOnStep3Final plus "resetRes"; at step 4 these are the only keys whose
     * true values are listed.
     */
    private boolean isStep4Data(String key) {
        return "checkSn".equals(key) || "checkMac".equals(key) || "drmHdcp".equals(key)
                || "drmHdcp22".equals(key) || "drmWidewine".equals(key) || "drmPlayready".equals(key)
                || "step4Res".equals(key) || "resetRes".equals(key);
    }

    private boolean doNotShowOnStep3Final(String key){
        return "checkSn".equals(key) || "checkMac".equals(key) || "drmHdcp".equals(key)
                || "drmHdcp22".equals(key) || "drmWidewine".equals(key) || "drmPlayready".equals(key)
                || "step4Res".equals(key);
    }

    /**
     * Each row is a "key:value" string built in uploadToVsServer. getItem and getItemId return
     * fixed placeholders, so nothing may rely on them.
     */
    static class MyAdapter extends BaseAdapter {

        private List<String> datas;

        public void setDatas(List<String> datas) {
            this.datas = datas;
        }

        public MyAdapter(List<String> datas) {
            this.datas = datas;
        }

        @Override
        public int getCount() {
            return datas == null ? 0 : datas.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A new TextView is built on every call instead of reusing the recycled view, which is
            // acceptable for the short lists this screen shows.
            TextView tv = new TextView(viewGroup.getContext());
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
            tv.setTextColor(Color.parseColor("#000000"));
            String content = datas.get(i);
            String[] arr = new String[2];
            // Splits at the first colon, so a value that itself contains colons stays whole. For
            // example, "checkMac:true" gives key "checkMac" and value "true". Every row from
            // uploadToVsServer contains a colon, which this step needs.
            arr[0] = content.substring(0, content.indexOf(":"));
            arr[1] = content.substring(content.indexOf(":") + 1);
            // Rows with an empty key or empty value are shown as the raw string. Otherwise
            // "false", "true" and all other values each get their own fixed font color.
            if (!TextUtils.isEmpty(arr[0]) && !TextUtils.isEmpty(arr[1])) {
                if (arr[1].equals("false")) {
                    tv.setText(Html.fromHtml(arr[0] + ": <font color='-65536'>" + arr[1] + "</font>"));
                } else if (arr[1].equals("true")) {
                    tv.setText(Html.fromHtml(arr[0] + ": <font color='-16711936'>" + arr[1] + "</font>"));
                } else {
                    tv.setText(Html.fromHtml(arr[0] + ": <font color='-16777216'>" + arr[1] + "</font>"));
                }
            } else {
                tv.setText(content);
            }
            tv.setPadding(0, dip2px(viewGroup.getContext(), 1), 0, dip2px(viewGroup.getContext(), 1));
            return tv;
        }

        public static int dip2px(Context context, float dpValue) {
            // Adds 0.5 before truncating to round to the nearest pixel; for example, 1 dp at
            // density 1.5 gives 1.5 + 0.5 = 2.0, so 2 px.
            final float scale = context.getResources().getDisplayMetrics().density;
            return (int) (dpValue * scale + 0.5f);
        }
    }

    private String creatUrl(){
        // With no USB root found, the ip and port fields keep their defaults and only the URL is
        // built.
        if(!TextUtils.isEmpty(usb_root_path)){
            StringBuffer configPath = new StringBuffer(usb_root_path);
            configPath.append(File.separator).append("VideoStrong").append(File.separator).append("VsFactoryTest");
            File configFile = new File(configPath.toString(), "vs_serverconfig.txt");
            if(configFile.exists()){
                InputStream is = null;
                BufferedReader br = null;
                try{
                    is = new FileInputStream(configFile);
                    // The config file is read as GB2312 text, so the file must be saved in that
                    // encoding for non-ASCII comments to decode.
                    String charset = "GB2312";
                    br = new BufferedReader(new InputStreamReader(is, charset), 1024);
                    String line = null;
                    while((line = br.readLine()) != null){
                        if(!TextUtils.isEmpty(line)){
                            // Blank lines and lines beginning with "#" or "//" are skipped.
                            if(line.startsWith("#") || line.startsWith("//")){
                                Log.d(TAG, "line start with # or //, " + line);
                            }else{
                                // The key and value are split at the first '=' and trimmed, and
                                // keys match case-insensitively. For example, "Port = 9000" sets
                                // port to "9000". A later line for the same key overwrites an
                                // earlier one. A non-comment line without '=' makes substring
                                // throw; the catch below then ends the read, keeping values
                                // already taken.
                                int i = line.indexOf('=');
                                String key = line.substring(0,i).trim();
                                if(!TextUtils.isEmpty(key) && key.toLowerCase().equals("ip")){
                                    ip = line.substring(i + 1, line.length()).trim();
                                }else if(!TextUtils.isEmpty(key) && key.toLowerCase().equals("port")){
                                    port = line.substring(i + 1, line.length()).trim();
                                }
                            }
                            continue;
                        }
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if(br != null){
                        try{
                            br.close();
                        }catch(IOException e){
                            e.printStackTrace();
                        }
                    }
                    if(is != null){
                        try{
                            is.close();
                        }catch(Exception e){
                        }
                    }
                }
            }
        }
        return "http://"+ip+":"+port+"/factoryServer/getBoxMessage";
    }

}
