/*
 * List adapter that shows APK entries (icon, name, path, status) and highlights one selected row.
 * The owner supplies the list through setDatas and moves the highlight with setSelectIndex, and
 * both refresh the list. Each row's status text depends on the entry's state and on whether its
 * action is install ("+") or uninstall. The selected row is drawn in light blue.
 */
package com.zallalio.qa;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallalio.qa.constants.ApkInfo;

import java.util.List;

public class InstallApkAdapter extends BaseAdapter {

    /**
     * Null until setDatas; getCount then reports 0, so getView is not called.
     */
    private List<ApkInfo> datas;
    /**
     * Starts at the first row and is not checked against the list size; an index past the end
     * highlights no row.
     */
    private int selectIndex = 0;

    public void setSelectIndex(int selectIndex) {
        this.selectIndex = selectIndex;
        // Redrawing all rows clears the old highlight and draws the new one.
        notifyDataSetChanged();
    }

    public void setDatas(List<ApkInfo> datas) {
        // Only the reference is stored, so later changes to the entries show after the next
        // refresh, such as a setSelectIndex call.
        this.datas = datas;
        notifyDataSetChanged();
    }

    public List<ApkInfo> getDatas() {
        return datas;
    }


    @Override
    public int getCount() {
        return datas == null ? 0 : datas.size();
    }

    @Override
    public Object getItem(int position) {
        // Every row gives null here and 0 as its id, so entries must be read through getDatas.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled and inflated only when convertView is null; every field is set again
        // below, so nothing carries over from the entry the view showed before.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.install_apk_list_item, parent, false);
        }
        ImageView ivIcon = convertView.findViewById(R.id.icon);
        TextView tvName = convertView.findViewById(R.id.tv_name);
        TextView tvPath = convertView.findViewById(R.id.tv_path);
        TextView tvStatus = convertView.findViewById(R.id.tv_status);
        ivIcon.setImageDrawable(datas.get(position).getIcon_local());
        tvName.setText(datas.get(position).getApkName());
        tvPath.setText(datas.get(position).getApk_path());

        int state = datas.get(position).getState();
        String action = datas.get(position).getAction();
        // State 2 is success, 3 failure, 4 in progress, and any other value pending; for example,
        // state 3 with action "-" shows uninstall_fail.
        if (state == 2) {
            tvStatus.setText(isInstall(action) ? getString(parent.getContext(), R.string.install_success) : getString(parent.getContext(), R.string.uninstall_success));
        } else if (state == 3) {
            tvStatus.setText(isInstall(action) ? getString(parent.getContext(), R.string.install_fail) : getString(parent.getContext(), R.string.uninstall_fail));
        } else if (state == 4) {
            tvStatus.setText(isInstall(action) ? getString(parent.getContext(), R.string.installing) : getString(parent.getContext(), R.string.uninstalling));
        } else {
            tvStatus.setText(isInstall(action) ? getString(parent.getContext(), R.string.to_install) : getString(parent.getContext(), R.string.to_uninstall));
        }

        // Both branches set all three colours because a recycled view keeps the colour of the row
        // it showed before.
        if (position == selectIndex) {
            tvName.setTextColor(parent.getResources().getColor(R.color.light_blue));
            tvPath.setTextColor(parent.getResources().getColor(R.color.light_blue));
            tvStatus.setTextColor(parent.getResources().getColor(R.color.light_blue));
        } else {
            tvName.setTextColor(parent.getResources().getColor(R.color.text_color));
            tvPath.setTextColor(parent.getResources().getColor(R.color.text_color));
            tvStatus.setTextColor(parent.getResources().getColor(R.color.text_color));
        }
        return convertView;
    }


    private String getString(Context context, int resId) {
        return context.getResources().getString(resId);
    }

    private boolean isInstall(String action) {
        // Only exactly "+" counts as install; any other action, including null, shows the
        // uninstall texts.
        return "+".equals(action);
    }
}
