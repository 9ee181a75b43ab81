/*
 * Shows four hotkey slots on screen. Each slot is tied to a Settings.Global key whose string value
 * is read as a package name, and the slot shows that app's label and its banner or icon, or a
 * placeholder. onViewCreated must run initView, then initData, then updateView for each slot,
 * because initData writes into the AppIconGroup objects that initView creates, and updateView
 * reads the value that initData stored. Clicking a slot opens FavAppSelectActivity with the slot's
 * key. A result with request code 100 and RESULT_OK makes the fragment read that key again and
 * redraw only the matching slot.
 */
package com.zallalio.qa.appkey;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.zallalio.qa.AppInfo;
import com.zallalio.qa.R;

public class HomeFragment extends Fragment implements View.OnClickListener{

    private HomeViewModel mViewModel;

    /**
     * One group per corner slot, paired with settings keys in initData: left-up 1, right-up 2,
     * left-down 3, right-down 4.
     */
    private AppIconGroup mLeftUpAppIcon = null;
    private AppIconGroup mLeftDownAppIcon = null;
    private AppIconGroup mRightUpAppIcon = null;
    private AppIconGroup mRightDownAppIcon = null;

    /**
     * Assigned in onViewCreated; updateView dereferences it, so updateView must not run before
     * that.
     */
    private PackageManager pm = null;

    /**
     * Holds the views of one slot together with its settings key and the package value last read
     * for that key.
     */
    static class AppIconGroup {
        public String appKey = null;
        public String appKeyValue = null;
        public View appKeyView = null;
        public ImageView appIcon = null;
        public View appIconLayout = null;
        public TextView appName = null;
        public View arrowIcon = null;

        /**
         * refs must hold at least five ids in this fixed order: click target, image, image
         * container, name text, arrow. An id missing from root leaves that field null.
         */
        public AppIconGroup(View root, int [] refs) {
            appKeyView = root.findViewById(refs[0]);
            appIcon = root.findViewById(refs[1]);
            appIconLayout = root.findViewById(refs[2]);
            appName = root.findViewById(refs[3]);
            arrowIcon = root.findViewById(refs[4]);
        }
    }

    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Scoped to the hosting activity rather than to this fragment, so the instance outlives
        // the fragment's view.
        mViewModel = new ViewModelProvider(this.getActivity())
                .get(HomeViewModel.class);
        pm = this.getContext().getPackageManager();
        // initView must come first, because initData dereferences the groups it creates.
        initView(view);
        initData();

        updateView(mLeftUpAppIcon);
        updateView(mRightUpAppIcon);
        updateView(mLeftDownAppIcon);
        updateView(mRightDownAppIcon);

        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Settings.Global.getString returns null for an absent key, which updateView shows as "not
     * configured". The key is also stored as the clickable view's tag so that onClick can tell
     * which slot was pressed.
     */
    private void initData() {
        mLeftUpAppIcon.appKey = "custom_app_hotkey_package_1";
        mLeftUpAppIcon.appKeyValue = Settings.Global.getString(getContext().getContentResolver(), "custom_app_hotkey_package_1");
        mLeftUpAppIcon.appKeyView.setTag("custom_app_hotkey_package_1");
        mRightUpAppIcon.appKey = "custom_app_hotkey_package_2";
        mRightUpAppIcon.appKeyValue = Settings.Global.getString(getContext().getContentResolver(), "custom_app_hotkey_package_2");
        mRightUpAppIcon.appKeyView.setTag("custom_app_hotkey_package_2");
        mLeftDownAppIcon.appKey = "custom_app_hotkey_package_3";
        mLeftDownAppIcon.appKeyValue = Settings.Global.getString(getContext().getContentResolver(), "custom_app_hotkey_package_3");
        mLeftDownAppIcon.appKeyView.setTag("custom_app_hotkey_package_3");
        mRightDownAppIcon.appKey = "custom_app_hotkey_package_4";
        mRightDownAppIcon.appKeyValue = Settings.Global.getString(getContext().getContentResolver(), "custom_app_hotkey_package_4");
        mRightDownAppIcon.appKeyView.setTag("custom_app_hotkey_package_4");
    }

    /**
     * Ends in one of three states. With a null value it shows the not-configured text. If
     * resolving the package throws, it shows the expired text. Otherwise it shows the package's
     * label and its banner or icon.
     */
    private void updateView(AppIconGroup appIconGroup) {
        if (appIconGroup.appKeyValue != null) {
            try {
                PackageItemInfo info = null;
                // The leanback launcher intent is preferred, and the standard launcher intent is
                // the fallback for packages without one.
                Intent intent = pm.getLeanbackLaunchIntentForPackage(appIconGroup.appKeyValue);

                if (intent == null) {
                    intent = pm.getLaunchIntentForPackage(appIconGroup.appKeyValue);
                }

                // With a launcher activity, that activity's own label, banner and icon are used.
                // Otherwise the whole application's info is used, and getPackageInfo throws
                // NameNotFoundException for a package that is not installed.
                if (intent != null && intent.getComponent() != null) {
                    info = pm.getActivityInfo(intent.getComponent(), 0);
                } else {
                    PackageInfo packageInfo = pm.getPackageInfo(appIconGroup.appKeyValue, 0);
                    info = packageInfo.applicationInfo;
                }

                CharSequence name = info.loadLabel(pm);
                AppInfo appInfo = new AppInfo();
                if (name != null) {
                    appInfo.appName = name.toString();
                } else {
                    appInfo.appName = "";
                }
                // loadBanner returns null when no banner is declared, which selects the icon
                // branch below.
                Drawable bannerIcon = info.loadBanner(pm);
                Drawable appIcon = info.loadIcon(pm);

                appInfo.banner = bannerIcon;
                appInfo.appIcon = appIcon;

                // A banner fills the slot on a transparent background, while a plain icon is drawn
                // on opaque white.
                if (appInfo.banner != null) {
                    appIconGroup.appIcon.setImageDrawable(appInfo.banner);
                    appIconGroup.appIconLayout.setBackgroundColor(Color.TRANSPARENT);
                } else {
                    appIconGroup.appIcon.setImageDrawable(appInfo.appIcon);
                    appIconGroup.appIconLayout.setBackgroundColor(Color.WHITE);
                }

                appIconGroup.appName.setText(appInfo.appName);
            } catch (Exception e) {
                appIconGroup.appName.setText(R.string.app_key_expired);
                appIconGroup.appIcon.setImageDrawable(getResources().getDrawable(R.drawable.default_app_icon));
                appIconGroup.appIconLayout.setBackgroundColor(Color.TRANSPARENT);
            }
        } else {
            appIconGroup.appName.setText(R.string.app_key_not_config);
            appIconGroup.appIcon.setImageDrawable(getResources().getDrawable(R.drawable.default_app_icon));
            appIconGroup.appIconLayout.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * Each int array must list ids in the order AppIconGroup's constructor reads them. All four
     * slots share this fragment as click listener.
     */
    private void initView(View view) {
        mLeftUpAppIcon = new AppIconGroup(view, new int[]{
                R.id.app_key_1,
                R.id.app_key_iv_left_up,
                R.id.app_key_iv_layout_left_up,
                R.id.app_key_name_left_up,
                R.id.app_key_arrow_left_up,
        });
        mLeftUpAppIcon.appKeyView.setOnClickListener(this);
        // On focus the slot gets the selected background and its corner-specific highlighted
        // arrow, and on blur both return to their defaults. Each lambda references its own group
        // field, which is already assigned when the listener fires.
        mLeftUpAppIcon.appKeyView.setOnFocusChangeListener((v, hasFoucs) -> {
            if (hasFoucs) {
                v.setBackground(view.getContext().getDrawable(R.drawable.app_key_selected_bg));
                mLeftUpAppIcon.arrowIcon.setBackground(v.getContext().getDrawable(R.drawable.arrow_selected_left_up));
            } else {
                v.setBackground(view.getContext().getDrawable(R.drawable.app_key_defalut_bg));
                mLeftUpAppIcon.arrowIcon.setBackground(v.getContext().getDrawable(R.drawable.arrow_left_up));
            }
        });
        // Gives the left-up slot initial focus, so D-pad navigation starts there.
        mLeftUpAppIcon.appKeyView.requestFocus();
        mLeftDownAppIcon = new AppIconGroup(view, new int[]{
                R.id.app_key_3,
                R.id.app_key_iv_left_down,
                R.id.app_key_iv_layout_left_down,
                R.id.app_key_name_left_down,
                R.id.app_key_arrow_left_down,
        });
        mLeftDownAppIcon.appKeyView.setOnClickListener(this);
        mLeftDownAppIcon.appKeyView.setOnFocusChangeListener((v, hasFoucs) -> {
            if (hasFoucs) {
                v.setBackground(view.getContext().getDrawable(R.drawable.app_key_selected_bg));
                mLeftDownAppIcon.arrowIcon.setBackground(v.getContext().getDrawable(R.drawable.arrow_selected_left_down));
            } else {
                v.setBackground(view.getContext().getDrawable(R.drawable.app_key_defalut_bg));
                mLeftDownAppIcon.arrowIcon.setBackground(v.getContext().getDrawable(R.drawable.arrow_left_down));
            }
        });
        mRightUpAppIcon = new AppIconGroup(view, new int[]{
                R.id.app_key_2,
                R.id.app_key_iv_right_up,
                R.id.app_key_iv_layout_right_up,
                R.id.app_key_name_right_up,
                R.id.app_key_arrow_right_up,
        });
        mRightUpAppIcon.appKeyView.setOnClickListener(this);
        mRightUpAppIcon.appKeyView.setOnFocusChangeListener((v, hasFoucs) -> {
            if (hasFoucs) {
                v.setBackground(view.getContext().getDrawable(R.drawable.app_key_selected_bg));
                mRightUpAppIcon.arrowIcon.setBackground(v.getContext().getDrawable(R.drawable.arrow_selected_right_up));
            } else {
                v.setBackground(view.getContext().getDrawable(R.drawable.app_key_defalut_bg));
                mRightUpAppIcon.arrowIcon.setBackground(v.getContext().getDrawable(R.drawable.arrow_right_up));
            }
        });
        mRightDownAppIcon = new AppIconGroup(view, new int[]{
                R.id.app_key_4,
                R.id.app_key_iv_right_down,
                R.id.app_key_iv_layout_right_down,
                R.id.app_key_name_right_down,
                R.id.app_key_arrow_right_down,
        });
        mRightDownAppIcon.appKeyView.setOnClickListener(this);
        mRightDownAppIcon.appKeyView.setOnFocusChangeListener((v, hasFoucs) -> {
            if (hasFoucs) {
                v.setBackground(view.getContext().getDrawable(R.drawable.app_key_selected_bg));
                mRightDownAppIcon.arrowIcon.setBackground(v.getContext().getDrawable(R.drawable.arrow_selected_right_down));
            } else {
                v.setBackground(view.getContext().getDrawable(R.drawable.app_key_defalut_bg));
                mRightDownAppIcon.arrowIcon.setBackground(v.getContext().getDrawable(R.drawable.arrow_right_down));
            }
        });
    }

    @Override
    public void onClick(View v) {
        // The view's tag, set in initData, is the only thing that tells the four slots apart, and
        // it is passed on as the "key" extra.
        Intent intent = new Intent(getContext(), FavAppSelectActivity.class);
        intent.putExtra("key", (String)v.getTag());
        // Request code 100 is the value onActivityResult checks before acting.
        startActivityForResult(intent, 100);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A null data intent, such as from a picker that finished without a result intent, is
        // ignored along with any other request code.
        if (requestCode == 100 && data != null) {
            if (resultCode == Activity.RESULT_OK) {
                String key = data.getStringExtra("key");
                // The new package is read back from Settings.Global for the returned key, not
                // taken from the result intent.
                String appKeyValue = Settings.Global.getString(getContext().getContentResolver(), key);
                // TextUtils.equals handles a null key. A key that matches no slot leaves every
                // slot unchanged.
                if (TextUtils.equals(key, mLeftUpAppIcon.appKey)) {
                    mLeftUpAppIcon.appKeyValue = appKeyValue;
                    updateView(mLeftUpAppIcon);
                } else if (TextUtils.equals(key, mRightUpAppIcon.appKey)) {
                    mRightUpAppIcon.appKeyValue = appKeyValue;
                    updateView(mRightUpAppIcon);
                } else if (TextUtils.equals(key, mLeftDownAppIcon.appKey)) {
                    mLeftDownAppIcon.appKeyValue = appKeyValue;
                    updateView(mLeftDownAppIcon);
                } else if (TextUtils.equals(key, mRightDownAppIcon.appKey)) {
                    mRightDownAppIcon.appKeyValue = appKeyValue;
                    updateView(mRightDownAppIcon);
                }
            }
        }
    }
}
