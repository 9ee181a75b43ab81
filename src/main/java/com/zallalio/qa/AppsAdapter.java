/*
 * Adapts a caller-owned list of AppInfo to grid cells, reusing recycled views; the list is kept by
 * reference, so changes to it appear after notifyDataSetChanged.
 */
package com.zallalio.qa;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * The app grid's cells: the icon and label of each app, in list order.
 */
public class AppsAdapter extends BaseAdapter {
    private final Context mContext;
    private final List<AppInfo> mApps;

    public AppsAdapter(Context context, List<AppInfo> apps) {
        mContext = context;
        mApps = apps;
    }

    @Override
    public int getCount() {
        return mApps.size();
    }

    @Override
    public AppInfo getItem(int position) {
        return mApps.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow list order rather than the app.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated against the parent without attaching, since the adapter view adds the cell
            // itself; a recycled view skips this.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_app, parent, false);
        }
        AppInfo app = getItem(position);
        ((ImageView) convertView.findViewById(R.id.iv_app_icon)).setImageDrawable(app.appIcon);
        ((TextView) convertView.findViewById(R.id.tv_app_name)).setText(app.appName);
        return convertView;
    }
}
