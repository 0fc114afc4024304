package app.account.util;

import android.app.Activity;

import app.account.BindResultTask;
import app.account.DeviceBindDialog;

/** Applies for binding this device, then shows the result on the dialog's screen. */
public class BindRequestTask implements Runnable {
    public final ApiClient client;
    public final String customerId;
    public final String username;
    public final String deviceId;
    public final String bindUrl;
    public final String token;
    public final DeviceBindDialog dialog;

    public BindRequestTask(ApiClient client, String customerId, String username, String deviceId, String bindUrl, String token,
                           DeviceBindDialog dialog) {
        this.client = client;
        this.customerId = customerId;
        this.username = username;
        this.deviceId = deviceId;
        this.bindUrl = bindUrl;
        this.token = token;
        this.dialog = dialog;
    }

    @Override
    public void run() {
        Activity activity = (Activity) dialog.context;
        activity.runOnUiThread(new BindResultTask(dialog, client.applyBinding(bindUrl, customerId, username, deviceId, token), activity));
    }
}
