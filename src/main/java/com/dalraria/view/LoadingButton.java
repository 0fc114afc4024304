package com.dalraria.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/** A button that shows it is busy while a request runs; its click handlers check {@link #loading}. */
public class LoadingButton extends Button {
    public boolean loading = false;

    public LoadingButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startLoading() {
        loading = true;
        setAlpha(0.5f);
    }

    public void stopLoading() {
        loading = false;
        setAlpha(1f);
    }
}
