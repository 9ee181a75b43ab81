/*
 * Binds each AppInfo to an item_all_fav card in the app grid and shows its banner or icon. The
 * card's name shows and the card zooms only while it has focus, and clicks go to the listener with
 * the card's adapter position.
 */
package com.zallalio.qa.appkey;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.VerticalGridView;

import com.zallalio.qa.AppInfo;
import com.zallalio.qa.R;

public class FavAppSelectPresenter extends BasePresenter {

    private OnItemClickListener onItemClickListener;
    private VerticalGridView vgv;

    @Override
    protected void initView(ViewGroup parent) {
        // Each new view holder stores its parent here. The cast requires the presenter to be used
        // inside a VerticalGridView, which later turns a clicked view into its adapter position.
        vgv=(VerticalGridView)parent;
    }

    @Override
    protected boolean bindViewHolder(Presenter.ViewHolder viewHolder, Object tvApp) {
        final TvRoundRelativeLayout rlFavAll = viewHolder.view.findViewById(R.id.rlv_fav_all);
        final ImageView ivFavAll = viewHolder.view.findViewById(R.id.iv_fav_all);
        final TextView tvFavAll = viewHolder.view.findViewById(R.id.tv_fav_all);
        AppInfo appInfo = (AppInfo) tvApp;
        tvFavAll.setText(appInfo.appName);
        // Shows the banner if there is one. Otherwise it shows the icon on white, or plain white
        // if there is no icon.
        if (appInfo.banner != null) {
            rlFavAll.setBackground(appInfo.banner);
            ivFavAll.setBackgroundColor(Color.TRANSPARENT);
        } else if (appInfo.appIcon != null) {
            rlFavAll.setBackgroundColor(Color.WHITE);
            ivFavAll.setBackground(appInfo.appIcon);
        } else {
            ivFavAll.setBackgroundColor(Color.TRANSPARENT);
            rlFavAll.setBackgroundColor(Color.WHITE);
        }
        // Listeners are set again on each bind, replacing those left from the card's previous
        // item; type 2 in FocusUtils selects the medium zoom factor.
        viewHolder.view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View view, boolean hasFocus) {
                FocusUtils.onViewFocused(2, view, hasFocus);
                tvFavAll.setVisibility(hasFocus ? View.VISIBLE : View.INVISIBLE);
                int strokeWidth = hasFocus ? mContext.getResources().getInteger(R.integer.all_app_item_border) : 0;
                rlFavAll.setStrokeWidth(strokeWidth);
            }
        });
        viewHolder.view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // onItemClickListener must be set before the first click, as the activity does
                // right after creating the presenter.
                onItemClickListener.onItemClick(v, vgv.getChildAdapterPosition(v));
            }
        });
        return true;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    protected int getResId() {
        return  R.layout.item_all_fav;
    }
}
