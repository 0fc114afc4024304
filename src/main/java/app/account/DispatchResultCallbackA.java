package app.account;

import com.dalraria.DispatchActivity;
import com.dalraria.R;

import app.callback.DoneListener;

/** The capture has started: the start button may be pressed again. */
public class DispatchResultCallbackA implements DoneListener {
    public final DispatchActivity activity;

    public DispatchResultCallbackA(DispatchActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDone() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.resultText.setText(R.string.dispatch_started);
                activity.startCaptureButton.setEnabled(true);
            }
        });
    }
}
