package com.zallalio.qa.appkey;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

public class DrawableTextView extends TextView {
    private Drawable mDrawable;
    private int mLeftHeight;
    private int mLeftWidth;

    public DrawableTextView(Context context) {
        this(context, null);
    }

    public DrawableTextView(Context context, AttributeSet attrs) {
        // Chains to the three-argument constructor so drawDrawable runs. The four-argument
        // constructor does not call it.
        this(context, attrs, -1);
    }

    public DrawableTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        drawDrawable();
    }

    public DrawableTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    private void drawDrawable() {
        if (mDrawable != null) {
            setCompoundDrawablesWithIntrinsicBounds(mDrawable, (Drawable) null, (Drawable) null, (Drawable) null);
        }
    }

    /**
     * The start drawable is sized to mLeftWidth by mLeftHeight where they are set, else to its
     * intrinsic size. The other drawables keep whatever bounds they already have, because
     * setCompoundDrawables uses existing bounds.
     */
    @Override
    public void setCompoundDrawablesWithIntrinsicBounds(Drawable start, Drawable top, Drawable end, Drawable bottom) {
        if (start != null) {
            start.setBounds(0, 0, this.mLeftWidth > 0 ? this.mLeftWidth : start.getIntrinsicWidth(),
                    this.mLeftHeight > 0 ? this.mLeftHeight : start.getIntrinsicHeight());
        }

        this.setCompoundDrawables(start, top, end, bottom);
    }
}
