/*
 * ListView that lets a listener hold back D-pad down presses. When canMoveDown returns true, the
 * key-down event is consumed before the list can move its selection; every other event is passed
 * on after the current selection is recorded.
 */
package com.zallalio.qa;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.ListView;

public class ControlListView extends ListView {
    private OnMoveListener mOnMoveListener;
    public static final String TAG = ControlListView.class.getSimpleName();
    /**
     * Selection before each event handed to the list; it is only logged here.
     */
    int lastSelectedPos = 0;

    public ControlListView(Context context) {
        super(context);
    }

    public ControlListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ControlListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        Log.d(TAG, "dispatchKeyEvent");
        Log.d(TAG, "action -> " + event.getAction());
        Log.d(TAG, "lastSelectedPos= " + lastSelectedPos);
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    // A true result consumes the press, so the selection does not move and
                    // lastSelectedPos is not updated.
                    if (mOnMoveListener != null && mOnMoveListener.canMoveDown()) {
                        return true;
                    }
            }
        }
        // Recorded before super runs, so it holds the position from before this event's movement.
        lastSelectedPos = getSelectedItemPosition();
        return super.dispatchKeyEvent(event);
    }

    /**
     * Asked on every D-pad down key-down; returning true blocks that move.
     */
    public interface OnMoveListener {
        boolean canMoveDown();
    }
}
