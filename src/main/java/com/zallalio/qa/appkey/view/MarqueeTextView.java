/*
 * Makes a TextView that always reports itself as focused and, two seconds after it is attached to
 * a window, marks itself selected. TextView's marquee scrolling runs only for a focused or
 * selected view, so the text can scroll without the view ever taking real focus.
 */
package com.zallalio.qa.appkey.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class MarqueeTextView extends TextView {

    public MarqueeTextView(Context context) {
        super(context);
    }

    public MarqueeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MarqueeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MarqueeTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public boolean isFocused() {
        // This returns true whatever the real focus state is, so any TextView logic that checks
        // isFocused treats this view as focused.
        return true;
    }


    @Override
    protected void onAttachedToWindow() {
        // The selection is posted to the view's own queue, so it runs on the UI thread after the
        // delay, not during attach.
        super.onAttachedToWindow();
        // 强制获得焦点，使跑马灯开始运行
        postDelayed(() -> setSelected(true), 2000); // 延迟2000毫秒后设置选中状态
    }
}
