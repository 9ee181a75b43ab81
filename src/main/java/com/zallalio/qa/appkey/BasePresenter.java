/*
 * Base leanback Presenter that inflates the layout named by getResId into a view not attached to
 * the parent, lets the subclass run initView, and wraps the view in a plain ViewHolder. Binding is
 * handed to bindViewHolder, and its boolean result is ignored.
 */
package com.zallalio.qa.appkey;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.leanback.widget.Presenter;

/**
 * 自定义的Presenter基类，避免还要每个adapter都要继承ViewHolder
 *
 * 在设置View后，调用 bindViewHolder ， 绑定数据
 */

public abstract class BasePresenter extends Presenter {

    /**
     * mContext and mRootView are overwritten on every onCreateViewHolder, so they hold the context
     * and the row inflated most recently, not any particular bound row.
     */
    protected Context mContext;
    protected View mRootView;


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        mContext = parent.getContext();
        mRootView = getViewFromXml(parent, getResId());
        initView(parent);
        return new ViewHolder(mRootView);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        //调用 bindViewHolder 绑定数据
        bindViewHolder(viewHolder, item);
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {

    }

    /**
     * 初始化界面的控件
     * @param parent
     */
    protected abstract void initView(ViewGroup parent);

    protected abstract int getResId();

    protected abstract boolean bindViewHolder(ViewHolder viewHolder, Object object);

    protected View getViewFromXml(ViewGroup parent, int resId) {
        return LayoutInflater.from(mContext).inflate(resId, parent, false);
    }
}
