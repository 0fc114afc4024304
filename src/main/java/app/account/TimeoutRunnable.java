package app.account;

import com.dalraria.BaseLoginActivity;
import com.dalraria.R;

import app.account.util.ToastHelper;

/** The login got no answer in time: release the buttons. */
public class TimeoutRunnable implements Runnable {
    public final BaseLoginActivity activity;

    public TimeoutRunnable(BaseLoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.setButtonEnabled("timeout", true);
        ToastHelper.showToast(activity, R.string.connect_timeout);
    }
}
