/*
 * Clips the layout's background and children to a rounded rectangle, or to a circle whose radius
 * is half the shorter side, then strokes a border on top while the stroke width is above zero. The
 * constructor reads the radius, the circle mode and the colour once from attributes. Only the
 * width changes later, through setStrokeWidth, which triggers a redraw.
 */
package com.zallalio.qa.appkey;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.zallalio.qa.R;

/**
 * A RelativeLayout clipped to round corners (or to a circle) that draws a border, the focus
 * frame, as wide as setStrokeWidth asks (0 draws none).
 */
public class TvRoundRelativeLayout extends RelativeLayout {
    private final Path mClip = new Path();
    private final Paint mStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mCornerRadius;
    private final float mStrokeRadius;
    private final boolean mCircle;
    private int mStrokeWidth;

    public TvRoundRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundCorner);
        mCornerRadius = a.getDimension(R.styleable.RoundCorner_corner_radius, 0);
        mCircle = a.getBoolean(R.styleable.RoundCorner_is_circle, false);
        mStroke.setColor(a.getColor(R.styleable.RoundCorner_stoke_color, Color.WHITE));
        // With no stoke_radius attribute, the border follows the clip's corner radius.
        mStrokeRadius = a.getDimension(R.styleable.RoundCorner_stoke_radius, mCornerRadius);
        mStrokeWidth = a.getDimensionPixelSize(R.styleable.RoundCorner_stoke_width, 0);
        a.recycle();
        mStroke.setStyle(Paint.Style.STROKE);
        // A ViewGroup may otherwise skip draw and only dispatch to its children, so neither the
        // clip nor the border would appear.
        setWillNotDraw(false);
    }

    public void setStrokeWidth(int strokeWidth) {
        mStrokeWidth = strokeWidth;
        invalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        // In circle mode a 100x60 view gets radius 30, which rounds both short sides fully.
        float radius = mCircle ? Math.min(getWidth(), getHeight()) / 2f : mCornerRadius;
        mClip.reset();
        mClip.addRoundRect(0, 0, getWidth(), getHeight(), radius, radius, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(mClip);
        super.draw(canvas);
        canvas.restore();
        // The border is drawn after restore, so it is outside the clip. The rectangle is inset by
        // half the width because a stroke straddles its path: width 4 on a 100x60 view strokes
        // 2..98 by 2..58, filling the outer 4 pixels.
        if (mStrokeWidth > 0) {
            float half = mStrokeWidth / 2f;
            float strokeRadius = mCircle ? radius : mStrokeRadius;
            mStroke.setStrokeWidth(mStrokeWidth);
            canvas.drawRoundRect(half, half, getWidth() - half, getHeight() - half, strokeRadius, strokeRadius, mStroke);
        }
    }
}
