/*
 * Loading dialog with a centred, half-dimmed window that shows a spinning image and a status text.
 * The constructor inflates the layout and looks up both views, so they exist before the dialog is
 * shown. Each show makes the image visible, restarts its animation and resets the text to the
 * default message in white. stopImageViewAnima stops and hides the image while leaving the dialog
 * open.
 */
package com.zallalio.qa;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

public class CustomLoadingDialog extends Dialog {
    private TextView tvLoadingTx;
    private ImageView ivLoading;

    public CustomLoadingDialog(Context context) {
        // Uses the loading_dialog style and the default "command executing" message.
        this(context, R.style.loading_dialog, "命令执行中...");
    }

    protected CustomLoadingDialog(Context context, int themeResId, String textMsg) {
        super(context, themeResId);
        setCanceledOnTouchOutside(true);
        // Setting the content view in the constructor lets findViewById return the views at once,
        // so getTextView works before show.
        setContentView(R.layout.loading_dialog);
        tvLoadingTx = findViewById(R.id.tv_loading_tx);
        tvLoadingTx.setText(textMsg);
        ivLoading = findViewById(R.id.iv_loading);
        // Window attributes are changed in place; Gravity.CENTER centres the dialog and a
        // dimAmount of 0.5 half-darkens the content behind it.
        getWindow().getAttributes().gravity = Gravity.CENTER;
        getWindow().getAttributes().dimAmount = 0.5f;
    }

    /**
     * Lets callers change the message, for example to report a result; show overwrites it again.
     */
    public TextView getTextView() {
        return tvLoadingTx;
    }

    public void startImageViewAnima() {
        if (ivLoading != null) {
            //加载动画
            Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.loading_animation);
            //使用ImageView显示动画
            ivLoading.startAnimation(hyperspaceJumpAnimation);
        }
    }

    public void stopImageViewAnima() {
        if (ivLoading != null) {
            ivLoading.clearAnimation();
            // The image stays GONE after stopping, which is why show sets it visible again.
            ivLoading.setVisibility(View.GONE);
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }
    @Override
    public void show() {
        super.show();
        // Runs after super.show; the text passed to the protected constructor is replaced here on
        // every show.
        ivLoading.setVisibility(View.VISIBLE);
        startImageViewAnima();
        tvLoadingTx.setText("命令执行中...");
        tvLoadingTx.setTextColor(Color.WHITE);
    }
}
