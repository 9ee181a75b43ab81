/*
 * Shows launchable apps in a four-column leanback grid and, when one is clicked, stores its
 * package name in Settings.Global under the key passed in the intent, then finishes with
 * RESULT_OK. onCreate builds the views and adapter, then posts a task that loads the app list.
 * That task sends the Handler a message whose code, taken from the intent, chooses which list the
 * grid shows. Selection events keep currentPosition current so the key interceptor can move focus
 * from the first row into the header tiles.
 */
package com.zallalio.qa.appkey;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LauncherApps;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.BaseGridView;
import androidx.leanback.widget.ItemBridgeAdapter;
import androidx.leanback.widget.OnChildViewHolderSelectedListener;
import androidx.leanback.widget.VerticalGridView;
import androidx.recyclerview.widget.RecyclerView;

import com.zallalio.qa.AppInfo;
import com.zallalio.qa.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 打开所有的程序列表
 * 实现列表的点击，焦点状态的设置的功能
 */
public class FavAppSelectActivity extends Activity implements OnItemClickListener, View.OnFocusChangeListener, View.OnClickListener {

    /**
     * Exact package names that filterPackage leaves out of the app list.
     */
    private static final String[] FILTER_PACKAGES = {
            "com.google.android.tv.remote.service",
            "com.google.android.tvlauncher",
            "com.android.tv.settings",
            "com.google.android.tv.axel",
    };
    /**
     * Display mode from the intent, also used as the Handler message code: 1 shows all apps minus
     * favourites, 2 favourites only, 3 all apps (the default), and 4 finishes at once.
     */
    private int currentType;
    /**
     * Adapter position of the selected grid child, written by the selection listener and read by
     * the key interceptor.
     */
    private int currentPosition;
    private List<AppInfo> allApps;
    private ArrayList<AppInfo> favApps;
    //收藏的应用列表
    private ItemBridgeAdapter itemAdapter;
    private ArrayObjectAdapter objectAdapter;
    //GridView适配器
    private RelativeLayout headerRoot;
    private TvRoundRelativeLayout rlGoogle, rlX1;
    /**
     * Settings.Global name under which the clicked package is written; it is also returned in the
     * result intent.
     */
    private String mKey = null;
    /**
     * Bound to the main looper, so the adapter updates run on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message message) {
            super.handleMessage(message);
            switch (message.what) {
                case 1:
                    updateAddFavUI();
                    break;
                case 2:
                    updateFavUI();
                    break;
                case 3:
                    updateAppUI();
                    break;
                case 4:
                    finish();
                    break;
            }

        }
    };

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_appkey_apps);
        currentType = getIntent().getIntExtra("key_FavAppSelectActivity", 3);

        if (getIntent() != null) {
            mKey = getIntent().getStringExtra("key");
        }
        initView();
        // Posting defers the app query until onCreate has returned, by which time objectAdapter
        // below exists; the query itself still runs on the main thread.
        mHandler.post(new Runnable() {
            public void run() {
                allApps = getAppsInfo(FavAppSelectActivity.this);
                Message message = Message.obtain();
                message.what = currentType;
                mHandler.sendMessage(message);
            }
        });
        VerticalGridView gridView = findViewById(R.id.grid_fav);
        gridView.setNumColumns(4);
        int interval_x = getResources().getInteger(R.integer.all_fav_interval);
       // The spacing resource is converted with ScreenUtil.dp2pxInt before use.
       gridView.setHorizontalSpacing(ScreenUtil.dp2pxInt(this, interval_x));

        FavAppSelectPresenter favAppSelectPresenter = new FavAppSelectPresenter();
        objectAdapter = new ArrayObjectAdapter(favAppSelectPresenter);
        itemAdapter = new ItemBridgeAdapter(objectAdapter);
        gridView.setAdapter(itemAdapter);
        favAppSelectPresenter.setOnItemClickListener(this);
        gridView.setOnChildViewHolderSelectedListener(new OnChildViewHolderSelectedListener() {
            public void onChildViewHolderSelected(RecyclerView parent, RecyclerView.ViewHolder child, int position, int subposition) {
                super.onChildViewHolderSelected(parent, child, position, subposition);
                currentPosition = position;
            }
        });
        gridView.setOnKeyInterceptListener(new BaseGridView.OnKeyInterceptListener() {
            public boolean onInterceptKeyEvent(KeyEvent event) {
                // Up from the first row moves focus into the header: columns 0 and 1 go to
                // rlGoogle, columns 2 and 3 go to rlX1. This only applies while the header is
                // shown, and initView hides it.
                if (event.getAction() == KeyEvent.ACTION_DOWN && headerRoot.isShown()) {
                    int keyCode = event.getKeyCode();
                    if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                        if (currentPosition < 2) {
                            rlGoogle.requestFocus();
                            return true;
                        } else if (currentPosition < 4) {
                            rlX1.requestFocus();
                            return true;
                        }
                    }
                }
                return false;
            }
        });
    }

    /**
     * Keeps each app whose package name matches no favourite, comparing names one by one, so the
     * cost grows with apps times favourites; a null favApps lets every app through.
     */
    private void updateAddFavUI() {
        objectAdapter.clear();
        for (AppInfo appInfo : allApps) {
            boolean exist = false;
            if (favApps != null) {
                for (AppInfo fav : favApps) {
                    if (appInfo.appPkgName.equals(fav.appPkgName)) {
                        exist = true;
                        break;
                    }
                }
            }
            if (!exist) {
                objectAdapter.add(appInfo);
            }
        }
    }

    private void updateFavUI() {
        objectAdapter.clear();
        // As in updateAddFavUI, a null favApps holds no favourite.
        if (favApps != null) {
            objectAdapter.addAll(0, favApps);
        }
    }

    private void updateAppUI() {
        objectAdapter.clear();
        objectAdapter.addAll(0, allApps);
    }

    private void initView() {
        headerRoot = findViewById(R.id.rl_select_header_view);
        TextView textView = findViewById(R.id.tv_apps);
        rlX1 = findViewById(R.id.rl_x1_play);
        rlGoogle = findViewById(R.id.rl_google_play);
        headerRoot.setVisibility(View.GONE);
        // Both header tiles share this activity's focus and click handlers.
        rlGoogle.setOnFocusChangeListener(this);
        rlX1.setOnFocusChangeListener(this);
        rlGoogle.setOnClickListener(this);
        rlX1.setOnClickListener(this);
    }

    /**
     * Called by the presenter with the clicked child's adapter position; the posted task looks the
     * package up in allApps by that position, writes it and finishes.
     */
    public void onItemClick(View view, final int position) {
        mHandler.post(() -> {
            Intent mIntent = new Intent();
            mIntent.putExtra("key", mKey);
            Settings.Global.putString(getContentResolver(), mKey, allApps.get(position).appPkgName);
            setResult(RESULT_OK, mIntent);
            finish();
        });
    }

    public void onFocusChange(View v, boolean hasFocus) {
        // A focused header tile gets the item border width from resources and an unfocused one a
        // zero stroke; the cast needs v to be a TvRoundRelativeLayout, which holds for the two
        // tiles registered in initView.
        int strokeWidth = hasFocus ? getResources().getInteger(R.integer.all_app_item_border) : 0;
        ((TvRoundRelativeLayout) v).setStrokeWidth(strokeWidth);
    }

    public void onClick(View v) {
        v.getId();
    }


    /**
     * Queries activities in the leanback launcher category, then those in the ordinary launcher
     * category, and concatenates both results, so an app listed in both yields two entries before
     * the set step.
     */
    public static List<AppInfo> getAppsInfo(Context appContext) {
        Set<AppInfo> listsApp = new HashSet();
        listsApp.clear();
        final LauncherApps launcherApps = (LauncherApps) appContext.getSystemService(Context.LAUNCHER_APPS_SERVICE);
        final ActivityManager manager = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
        launcherApps.getActivityList(null, android.os.Process.myUserHandle());
        manager.getLauncherLargeIconDensity();
        PackageManager packageManager = appContext.getPackageManager();
        Intent mainIntentTv = new Intent(Intent.ACTION_MAIN);
        mainIntentTv.addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
        List<ResolveInfo> resolveInfoList = packageManager
                .queryIntentActivities(mainIntentTv, 0);
        Intent mainIntentPhone = new Intent(Intent.ACTION_MAIN);
        mainIntentPhone.addCategory(Intent.CATEGORY_LAUNCHER);
        resolveInfoList.addAll(packageManager.queryIntentActivities(mainIntentPhone, PackageManager.GET_SIGNATURES));
        // Entries without activity info or with a filtered package are skipped; any exception
        // while building an entry is printed and only that entry is dropped.
        for (ResolveInfo info : resolveInfoList) {
            if (info == null || info.activityInfo == null) {
                continue;
            }
            try {
                String packageName = info.activityInfo.packageName;
                String className = info.activityInfo.name;
                if (filterPackage(packageName)) {
                    continue;
                }
                AppInfo appInfo = new AppInfo();
                ComponentName componentName = new ComponentName(packageName, className);
                CharSequence charSequence = info.loadLabel(packageManager);
                // A missing label becomes an empty name rather than null.
                if (charSequence != null) {
                    appInfo.appName = charSequence.toString();
                } else {
                    appInfo.appName = "";
                }

                // The banner may be null; the presenter then falls back to the icon.
                Drawable banner = info.activityInfo.loadBanner(packageManager);
                Drawable drawable = info.loadIcon(packageManager);
                appInfo.appPkgName = packageName;
                appInfo.banner = banner;
                appInfo.appIcon = drawable;
                listsApp.add(appInfo);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The set is copied into a list and sorted by AppInfo's natural ordering, because the
        // set's own iteration order has no meaning.
        List<AppInfo> appInfos = new ArrayList<>();
        appInfos.addAll(listsApp);
        Collections.sort(appInfos);
        return appInfos;

    }

    /**
     * Linear exact-match scan of FILTER_PACKAGES; a null packageName never matches because equals
     * is called on the filter string.
     */
    private static boolean filterPackage(final String packageName) {
        for (String filter : FILTER_PACKAGES) {
            if (filter.equals(packageName)) {
                return true;
            }
        }
        return false;
    }


}
