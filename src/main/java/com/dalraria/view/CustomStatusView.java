package com.dalraria.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

/** The connecting spinner, which ends in a full ring once the tunnel is up. */
public class CustomStatusView extends CircleView {
    public boolean loading;
    public float sweep;

    public CustomStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startLoading() {
        loading = true;
        invalidate();
    }

    public void loadSuccess() {
        loading = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float r = progressRadius - 2;
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        if (loading) {
            sweep = (sweep + 12) % 360;
            canvas.drawArc(cx - r, cy - r, cx + r, cy + r, sweep, 90, false, paint);
            postInvalidateDelayed(40);
        } else {
            super.onDraw(canvas);
        }
    }
}
