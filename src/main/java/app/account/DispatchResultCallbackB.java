package app.account;

import com.dalraria.DispatchActivity;
import com.dalraria.R;

import app.callback.DoneListener;

/** The diagnosis archive is packed: show where it is. */
public class DispatchResultCallbackB implements DoneListener {
    public final DispatchActivity activity;

    public DispatchResultCallbackB(DispatchActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDone() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.resultText.setText(activity.getString(R.string.dispatch_packed,
                        activity.getExternalFilesDir(null) + "/android_local_diagnosis.zip"));
                activity.packButton.setEnabled(true);
            }
        });
    }
}
