package com.dalraria.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

/** A decorative arc that turns while the animator is enabled. */
public class ArcImageView extends ImageView {
    public ArcImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEnableAnimator(boolean enable) {
        if (enable) {
            RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotate.setDuration(2000);
            rotate.setRepeatCount(Animation.INFINITE);
            rotate.setInterpolator(new LinearInterpolator());
            startAnimation(rotate);
        } else {
            clearAnimation();
        }
    }
}
