/*
 * Shows a themed wait dialog whose image spins endlessly while it is on screen. Only the
 * one-argument constructor inflates the layout and builds the animator. The other constructors
 * leave both fields null, which is why show and dismiss check for null. show starts the spin
 * before the window appears, and dismiss cancels it after the window is gone.
 */
package sj.im.iron.widget;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;

import sj.im.iron.R;

/**
 * Loading dialog with a rotating image.
 */

public class WaitDialog extends Dialog {

    View root = null;
    ObjectAnimator rotation;

    public WaitDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
    }

    protected WaitDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    /**
     * 初始化布局体
     */
    public WaitDialog(@NonNull Context context) {
        // this(...) must come first, so the WaitStyle theme is set before the layout becomes the
        // content; the layout is inflated without a parent.
        this(context, R.style.WaitStyle);
        root = LayoutInflater.from(context).inflate(R.layout.dialog_waitting, null);
        ImageView iv = root.findViewById(R.id.iv);
        rotation = ObjectAnimator.ofFloat(iv, "rotation", 0.0F, 360.0F).setDuration(700);
        // The image keeps turning until cancelled.
        rotation.setRepeatCount(ValueAnimator.INFINITE);

        rotation.setDuration(800);
        // Easing in and out makes each full turn slow near 0 and 360 degrees.
        rotation.setInterpolator(new AccelerateDecelerateInterpolator());
        setContentView(root);
        setCancelable(true);
    }

    @Override
    public void show() {
        if (rotation != null) {
            rotation.start();
        }
        super.show();
    }


    @Override
    public void dismiss() {
        super.dismiss();

        // This also stops the spin on a back-press cancel, because Dialog.cancel ends in dismiss.
        if (rotation != null && rotation.isRunning()) {
            rotation.cancel();
        }
    }

}
