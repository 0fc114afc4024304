package com.dalraria.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/** The ring around the connect button. */
public class CircleView extends View {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public int progressRadius;

    public CircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4f);
        paint.setColor(0xFF2F80ED);
    }

    public void setProgressRadius(int radius) {
        progressRadius = radius;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, progressRadius - 2, paint);
    }
}
